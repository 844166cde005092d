package com.ibm.jsse2;

/**
 * The handshake state of the client side.
 */
abstract class ab extends aa implements ClientHandshaker
{
  ab(bf context, bb configContext)
    throws java.io.IOException
  {
    super(context, configContext);
  }
}
