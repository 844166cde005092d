package com.ibm.jsse2;

/**
 * System property look-ups.
 */
final class bc
{
  static boolean a(String name, boolean defaultValue)
  {
    return Boolean.parseBoolean(System.getProperty(name, String.valueOf(defaultValue)));
  }
}
