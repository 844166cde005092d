package com.ibm.crypto.provider;

/**
 * Receives the records that the native key ring library returns to RACF.putRecords.
 */
public class RACFResults
{
}
