package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import java.security.spec.ECParameterSpec;
import java.util.Collection;

/**
 * The named elliptic-curve groups of the supported_groups extension.
 */
final class NamedCurves {
    private NamedCurves() {
    }

    /**
     * A named group: its TLS id, the OID of its curve and its name.
     */
    static final class NamedGroup {
        /**
         * Ids are the TLS supported_groups code points; curves are matched by these dotted OIDs.
         */
        static final NamedGroup SECP256R1 = new NamedGroup(23, "1.2.840.10045.3.1.7", "secp256r1");
        static final NamedGroup SECP384R1 = new NamedGroup(24, "1.3.132.0.34", "secp384r1");
        static final NamedGroup SECP521R1 = new NamedGroup(25, "1.3.132.0.35", "secp521r1");
        private static final NamedGroup[] ALL = { SECP256R1, SECP384R1, SECP521R1 };

        final int id;
        final String oid;
        final String name;

        private NamedGroup(int id, String oid, String name) {
            this.id = id;
            this.oid = oid;
            this.name = name;
        }

        /**
         * A match only when getCurveName yields one of these OIDs; null for any other curve.
         */
        static NamedGroup forParameters(ECParameterSpec params) {
            String oid = ECParameters.getCurveName(params);
            for (NamedGroup group : ALL) {
                if (group.oid.equals(oid)) {
                    return group;
                }
            }
            return null;
        }

        /**
         * Null for an unknown id.
         */
        static NamedGroup forId(int id) {
            for (NamedGroup group : ALL) {
                if (group.id == id) {
                    return group;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The group of a curve, under the name that certificate checks use.
     */
    static final class NamedCurve {
        private NamedCurve() {
        }

        static NamedGroup of(ECParameterSpec params) {
            return NamedGroup.forParameters(params);
        }
    }

    /**
     * Which groups can be used here.
     */
    static final class NamedGroupPolicy {
        private NamedGroupPolicy() {
        }

        /** A group is supported when the platform has its curve. */
        static boolean isSupported(NamedGroup group) {
            // A null group is unsupported.
            return group != null && ECUtil.getECParameterSpec(group.oid) != null;
        }
    }

    /** Whether the group is supported and, when there are constraints, among the allowed group ids. */
    static boolean isSupported(int id, Collection<Integer> allowedIds) {
        // Null allowedIds means no constraint; an empty collection rejects every id.
        return NamedGroupPolicy.isSupported(NamedGroup.forId(id)) && (allowedIds == null || allowedIds.contains(id));
    }

    /** Whether an issuer's group is at least as strong as the first certificate's group. */
    static boolean isCompatible(int id, int firstId) {
        NamedGroup group = NamedGroup.forId(id);
        NamedGroup first = NamedGroup.forId(firstId);
        // Compares field sizes: a secp384r1 issuer (384) over a secp256r1 first certificate (256)
        // passes, the reverse fails. Unknown ids fail.
        return group != null && first != null && fieldSize(group) >= fieldSize(first);
    }

    private static int fieldSize(NamedGroup group) {
        ECParameterSpec params = ECUtil.getECParameterSpec(group.oid);
        // A curve the platform lacks counts as size 0, so two such groups compare as equal.
        return params == null ? 0 : params.getCurve().getField().getFieldSize();
    }
}
