package com.ibm.jsse2;

import java.security.spec.ECParameterSpec;

/**
 * The named curves of the supported_groups extension, as the key exchange uses them.
 */
final class SupportedGroupsExtension {
    private SupportedGroupsExtension() {
    }

    /** A named curve: TLS id, curve OID and name. */
    static final class NamedCurve {
        final int id;
        final String oid;
        final String name;

        private NamedCurve(NamedCurves.NamedGroup group) {
            this.id = group.id;
            this.oid = group.oid;
            this.name = group.name;
        }

        static NamedCurve fromParams(ECParameterSpec params) {
            return of(NamedCurves.NamedGroup.forParameters(params));
        }

        static NamedCurve fromId(int id) {
            return of(NamedCurves.NamedGroup.forId(id));
        }

        /**
         * Null when the parameters or id match no known group, so fromParams and fromId return
         * null then.
         */
        private static NamedCurve of(NamedCurves.NamedGroup group) {
            return group == null ? null : new NamedCurve(group);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Which curves can be used here. */
    static final class NamedCurveChecks {
        private NamedCurveChecks() {
        }

        /**
         * The curve must not be null. The group is looked up again by its id.
         */
        static boolean isSupported(NamedCurve curve) {
            return NamedCurves.NamedGroupPolicy.isSupported(NamedCurves.NamedGroup.forId(curve.id));
        }
    }
}
