package com.ibm.jsse2;

import java.io.IOException;

/**
 * Produces the data of a hello extension.
 */
interface af
{
  byte[] a(I context, p.a message)
    throws IOException;
}
