package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Describes the data of a hello extension.
 */
interface ExtensionStringizer
{
  /**
   * Renders the given extension data as readable text.
   */
  String describe(ByteBuffer data);
}
