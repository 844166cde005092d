package com.ibm.jsse2;

/**
 * What the client side has gathered from the server's handshake messages.
 */
interface ServerCredential {
}
