/*
 * An unset property gives the default; any value other than "true", case ignored, gives false.
 */
package com.ibm.jsse2;

/**
 * System property look-ups.
 */
final class BooleanProperty
{
  static boolean get(String name, boolean defaultValue)
  {
    return Boolean.parseBoolean(System.getProperty(name, String.valueOf(defaultValue)));
  }
}
