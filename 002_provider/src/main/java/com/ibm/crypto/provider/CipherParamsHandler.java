package com.ibm.crypto.provider;

/**
 * Marks a block cipher engine that takes algorithm parameters beyond the key.
 */
interface CipherParamsHandler
{
}
