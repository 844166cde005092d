/*
 * Declares native methods that fetch, store and check records through a native library, and
 * records whether that library loaded. The static block sets IsAvailable once, at class load.
 * Callers should test IsAvailable before calling any native method, because those methods have no
 * Java body. A new instance starts with empty tables, no current certificate or key, and debug
 * off.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF {
    /**
     * Key-type codes; the values 5, 8, 10 and 12 are not assigned here.
     */
    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;
    /**
     * Certificate-usage codes, kept apart from the key-type codes above; RACF_CERTAUTH and
     * RACF_ICSF_KEY share the value 2.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;
    private Hashtable certentries;
    private Hashtable keyentries;
    private Hashtable RACFentries;
    private byte[] mycert;
    private byte[] mykey;
    private int mykeytype;
    public boolean debug;
    public static boolean IsAvailable;
    
    public native void TestLibrary();
    
    public native int getRecords(final String p0, final String p1, final String p2);
    
    public native int putRecords(final RACFResults p0, final byte[] p1, final byte[] p2, final int p3, final int p4, final byte[] p5);
    
    public native boolean isTrusted(final String p0, final String p1, final byte[] p2);
    
    public RACF() {
        this.mycert = null;
        this.mykey = null;
        this.mykeytype = 0;
        this.certentries = new Hashtable();
        this.keyentries = new Hashtable();
        this.RACFentries = new Hashtable();
        this.debug = false;
    }
    
    public Hashtable getRACFHashtable() {
        // Returns the live table rather than a copy, so entries a caller adds or removes change
        // this instance's state.
        return this.RACFentries;
    }
    
    public void setDebug(final boolean b) {
        this.debug = b;
    }
    
    static {
        // Catching Throwable turns a load failure such as UnsatisfiedLinkError into IsAvailable =
        // false instead of failing class initialization.
        try {
            System.loadLibrary("");
            RACF.IsAvailable = true;
        }
        catch (Throwable t) {
            RACF.IsAvailable = false;
        }
    }
}
