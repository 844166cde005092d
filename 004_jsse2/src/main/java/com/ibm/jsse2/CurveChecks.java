package com.ibm.jsse2;

/**
 * Certificate curve checks: curveMode for each certificate's curve, chainCurveMode for the chain's curves
 * (0 off, 1 or 2 on).
 */
final class CurveChecks
{
  /**
   * Static, so one mode applies to every connection in the process.
   */
  static int curveMode;
  static int chainCurveMode;
}
