package com.ibm.jsse2;

/**
 * Key exchange support.
 */
final class a9
{
  /** A key exchange. */
  static class d
  {
  }
}
