package com.ibm.jsse2;

/**
 * What the server side has gathered for its handshake messages.
 */
interface ServerExtensionItem {
}
