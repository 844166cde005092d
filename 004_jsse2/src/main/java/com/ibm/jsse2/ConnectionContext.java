package com.ibm.jsse2;

/**
 * The context that handshake consumers and producers are handed.
 */
interface ConnectionContext {
}
