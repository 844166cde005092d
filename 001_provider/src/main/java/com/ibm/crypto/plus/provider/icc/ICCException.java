package com.ibm.crypto.plus.provider.icc;

/**
 * An error reported by the native cryptographic library.
 */
public class ICCException extends Exception
{
    static final long serialVersionUID = 1L;

    /**
     * Carries only the native library's message, never a cause.
     */
    public ICCException(String message)
    {
        super(message);
    }
}
