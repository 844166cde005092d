package com.ibm.jsse2;

/**
 * What the server side holds for its handshake messages.
 */
interface ClientCredential {
}
