package com.ibm.jsse2;

/**
 * Certificate curve checks: k for each certificate's curve, o for the chain's curves
 * (0 off, 1 or 2 on).
 */
final class W
{
  static int k;
  static int o;
}
