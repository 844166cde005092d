package com.ibm.jsse2;

/**
 * Session support.
 */
final class z
{
  /** A session: f tells whether it uses the extended master secret. */
  static class b
  {
    boolean f;
  }
}
