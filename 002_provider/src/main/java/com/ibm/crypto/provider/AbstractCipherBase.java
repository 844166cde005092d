package com.ibm.crypto.provider;

/**
 * The block cipher engine base under the name that the AES engines use.
 */
abstract class AbstractCipherBase extends AbstractCipherCore
{
}
