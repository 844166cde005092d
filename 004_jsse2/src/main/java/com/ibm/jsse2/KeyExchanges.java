package com.ibm.jsse2;

/**
 * Key exchange support.
 */
final class KeyExchanges
{
  /** A key exchange. */
  static class Exchange
  {
  }
}
