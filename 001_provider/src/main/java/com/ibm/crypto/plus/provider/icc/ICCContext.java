package com.ibm.crypto.plus.provider.icc;

public final class ICCContext
{
    private long id;
    private boolean fips;
    private String version = UNSET;
    private String installPath = UNSET;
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
        NativeInterface.a(retval);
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
        try
        {
            if (version == UNSET)
            {
                loadVersion();
            }
        }
        catch (ICCException ex)
        {
            throw ex;
        }
        return version;
    }

    public String getICCInstallPath()
        throws ICCException
    {
        try
        {
            if (installPath == UNSET)
            {
                loadInstallPath();
            }
        }
        catch (ICCException ex)
        {
            throw ex;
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
        try
        {
            if (version == UNSET)
            {
                version = this.getValue(KEY_VERSION);
            }
        }
        catch (ICCException ex)
        {
            throw ex;
        }
    }

    private synchronized void loadInstallPath()
        throws ICCException
    {
        try
        {
            if (installPath == UNSET)
            {
                installPath = this.getValue(KEY_INSTALL_PATH);
            }
        }
        catch (ICCException ex)
        {
            throw ex;
        }
    }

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
        String value = NativeInterface.CTX_getValue(id, key);

        return value;
    }

    @Override
    public String toString()
    {
        return sb[1] + fips + sb[0] + id + "";
    }

    private static final String[] sb =
    {"", ""};
}
