/*
 * Wraps a native context handle from NativeInterface.initializeICC with the FIPS flag it was
 * created with. The version and install path are fetched from native code on first request and
 * cached per instance, while the library build date is cached once for the class. Each getter
 * checks the UNSET sentinel, then a synchronized loader checks again before calling native code.
 */
package com.ibm.crypto.plus.provider.icc;

public final class ICCContext
{
    private long id;
    private boolean fips;
    private String version = UNSET;
    private String installPath = UNSET;
    /**
     * UNSET is a distinct String instance compared with ==, so a string returned by native code is
     * never mistaken for "not loaded yet", even if it is equal.
     */
    final static String UNSET = new String();
    private static String buildDate = UNSET;
    private static final int KEY_NONE = 0;
    private static final int KEY_INSTALL_PATH = 1;
    private static final int KEY_VERSION = 2;
    private static final boolean TRUE_FLAG = true;
    private static final boolean FALSE_FLAG = false;

    public static ICCContext createContext(boolean fips)
        throws ICCException
    {
        long id = NativeInterface.initializeICC(fips);

        ICCContext retval = new ICCContext(id, fips);
        // The new context goes through NativeInterface.checkContext before it is returned, and an
        // ICCException from either native call propagates to the caller.
        NativeInterface.checkContext(retval);
        return retval;
    }

    private ICCContext(long id,
                       boolean fips)
    {
        this.id = id;
        this.fips = fips;
    }

    public long getId()
    {
        return id;
    }

    public boolean isFIPS()
    {
        return fips;
    }

    public String getICCVersion()
        throws ICCException
    {
        if (version == UNSET)
        {
            loadVersion();
        }
        return version;
    }

    public String getICCInstallPath()
        throws ICCException
    {
        if (installPath == UNSET)
        {
            loadInstallPath();
        }
        return installPath;
    }

    public static String getLibraryBuildDate()
    {
        if (buildDate == UNSET)
        {
            ICCContext.loadLibraryBuildDate();
        }
        return buildDate;
    }

    private synchronized void loadVersion()
        throws ICCException
    {
        // The check is repeated under the instance lock, so concurrent first callers make only one
        // native call.
        if (version == UNSET)
        {
            version = this.getValue(KEY_VERSION);
        }
    }

    private synchronized void loadInstallPath()
        throws ICCException
    {
        if (installPath == UNSET)
        {
            installPath = this.getValue(KEY_INSTALL_PATH);
        }
    }

    /**
     * Being static synchronized, this locks the class rather than an instance.
     */
    private synchronized static void loadLibraryBuildDate()
    {
        if (buildDate == UNSET)
        {
            buildDate = NativeInterface.getLibraryBuildDate();
        }
    }

    private String getValue(int key)
        throws ICCException
    {
        // The key picks the value that native code returns for this context's id.
        return NativeInterface.CTX_getValue(id, key);
    }

    @Override
    public String toString()
    {
        return strings[1] + fips + strings[0] + id;
    }

    private static final String[] strings =
    {"", ""};
}
