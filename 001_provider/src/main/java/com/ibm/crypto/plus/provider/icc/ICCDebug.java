/*
 * Holds only a private character array built from a string constant.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCDebug
{
    private static final char[] reportingChars = "".toCharArray();
}
