package com.ibm.jsse2;

import java.io.IOException;

/**
 * Reacts to a hello extension that a message lacks.
 */
interface Y
{
  void a(I context, p.a message)
    throws IOException;
}
