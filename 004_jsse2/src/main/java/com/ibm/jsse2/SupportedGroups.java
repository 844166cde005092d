/*
 * Lets key managers map EC parameters to a named group through NamedCurves, which gives null for
 * curves outside its three groups.
 */
package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/**
 * Named-group look-ups for the key managers.
 */
final class SupportedGroups {
    private SupportedGroups() {
    }

    static final class NamedGroup {
        private NamedGroup() {
        }

        static NamedCurves.NamedGroup fromParameterSpec(ECParameterSpec params) {
            return NamedCurves.NamedGroup.forParameters(params);
        }
    }
}
