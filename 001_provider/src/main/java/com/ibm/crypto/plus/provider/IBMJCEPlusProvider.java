package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.crypto.plus.provider.icc.ICCException;
import java.security.Provider;

/**
 * The provider whose services are computed by the native cryptographic library.
 */
public final class IBMJCEPlusProvider extends Provider
{
    static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized provider starts with no context and creates a fresh one on
     * first use.
     */
    private transient ICCContext context;

    public IBMJCEPlusProvider()
    {
        super("NativeCryptoProvider", "1.0", "JCA provider backed by the native cryptographic library");
    }

    /**
     * The native context, created on first use.
     */
    synchronized ICCContext getICCContext() throws ICCException
    {
        // Synchronized, so concurrent first callers share one context rather than each creating
        // its own.
        if (context == null)
            context = ICCContext.createContext(false);
        return context;
    }
}
