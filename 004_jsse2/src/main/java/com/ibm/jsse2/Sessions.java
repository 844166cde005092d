package com.ibm.jsse2;

/**
 * Session support.
 */
final class Sessions
{
  /** A session, and whether it uses the extended master secret. */
  static class Session
  {
    /**
     * False until set.
     */
    boolean useExtendedMasterSecret;
  }
}
