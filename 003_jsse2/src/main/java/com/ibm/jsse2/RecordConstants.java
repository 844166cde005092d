package com.ibm.jsse2;

/**
 * Fixed records.
 */
interface RecordConstants {
    /** A warning alert record, no_renegotiation, in the clear: the answer to a renegotiation that is not done. */
    byte[] FIXED_RECORD = { 21, 3, 1, 0, 2, 1, 100 };
}
