package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;

/**
 * Splits the algorithm names that the legacy constraints check.
 */
final class SslAlgorithmDecomposer extends AlgorithmDecomposer
{
}
