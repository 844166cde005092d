/*
 * Forwards EC parameter look-ups to NamedCurves.NamedGroup.forParameters and returns its result
 * unchanged. The class holds no state.
 */
package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/**
 * Named-curve look-ups for the key managers.
 */
final class EllipticCurves {
    private EllipticCurves() {
    }

    static final class NamedCurve {
        private NamedCurve() {
        }

        static NamedCurves.NamedGroup forParameters(ECParameterSpec params) {
            return NamedCurves.NamedGroup.forParameters(params);
        }
    }
}
