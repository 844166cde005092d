/*
 * Builds, writes, parses and verifies the ECDHE ServerKeyExchange message: a curve-type byte, a
 * two-byte group id, a one-byte-length EC point, then optionally a two-byte scheme id and a
 * two-byte-length signature. EcdheProducer builds the message from the produce context's key-share
 * and signing-key extensions, signs it, and writes it out. EcdheConsumer parses it through the
 * second constructor, which rebuilds the public key and checks the signature. It then checks the
 * key against the algorithm constraints and stores it as a key-share entry. Both sides feed bytes
 * through updateSignature, so signer and verifier hash the same layout.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

final class EcdheKeyExchange {

    /**
     * Neither handler has instance fields, so one shared instance of each serves every call; each
     * call makes its own message object.
     */
    static final ConsumerHandler consumer = new EcdheConsumer();
    static final ProducerHandler producer = new EcdheProducer();

    private static final class ServerEcdheKeyExchange extends HandshakeType.HandshakeMessage {
        /**
         * Only this curve-type value is accepted when parsing; send writes it first and
         * updateSignature hashes it.
         */
        private static final byte NAMED_CURVE_TYPE = 3;

        /**
         * True only when a signing or verifying key holder was found and the negotiated protocol
         * supports signature schemes. It decides whether a two-byte scheme id is read, written,
         * counted in messageLength and shown by toString.
         */
        private final boolean usesSignatureScheme;
        /**
         * Kept as encoded bytes so the signature covers exactly what goes on the wire or came off
         * it, with no re-encoding.
         */
        private final byte[] publicPoint;
        private final NamedCurves.NamedGroup namedGroup;
        /**
         * Null marks an unsigned message; send then stops right after the point.
         */
        private final byte[] signature;
        private final SignatureScheme signatureScheme;
        private final ECPublicKey publicKey;

        /**
         * Messages are taken by fixed index, so entries must keep their positions.
         */
        private static final String[] strings;

        static {
            // Unpacks the length-prefixed, XOR-masked string table, which is split over two packed strings.
            String[] decoded = new String[39];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            // First part's length; each later part's length is the char that follows the part
            // before it.
            int partLength = 50;
            // Starts at -1 so the increment at the loop top lands on 0 for the first part and
            // steps past the length char for later ones. With length 50, the part spans 0..49,
            // offset becomes 50, char 50 gives the next length, and the loop moves to 51.
            int offset = -1;
            // Combined with the per-position mask below; the second packed string uses its own
            // base.
            int base = 121;
            boolean lastPart = false;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + partLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The mask cycles with period 7 by position inside the current part,
                    // restarting at each part.
                    switch (index % 7) {
                        case 0:
                            mask = 62;
                            break;
                        case 1:
                            mask = 32;
                            break;
                        case 2:
                            mask = 76;
                            break;
                        case 3:
                            mask = 57;
                            break;
                        case 4:
                            mask = 84;
                            break;
                        case 5:
                            mask = 19;
                            break;
                        default:
                            mask = 122;
                            break;
                    }
                    // XOR with the same value twice restores the input, so this one step both
                    // masks and unmasks.
                    chars[index] ^= base ^ mask;
                }
                // Interning lets equal entries share one instance; the array must have room for
                // every part, or this store overflows it.
                decoded[count++] = new String(chars).intern();
                // While chars remain, the next char is read as the following part's length and the
                // loop continues.
                if ((offset += partLength) < packedLength) {
                    partLength = packed.charAt(offset);
                    continue;
                }
                // The first time the first string runs out, the state is reset for the second
                // string with its own starting length and base; running out again ends the loop.
                if (lastPart) {
                    break;
                }
                lastPart = true;
                packed = "";
                packedLength = packed.length();
                partLength = 222;
                offset = -1;
                base = 21;
            }
            strings = decoded;
        }

        /**
         * Scans the server extensions for the key-share and signing-key holders, stopping as soon
         * as both kinds have been seen. A later extension of a kind overwrites an earlier one
         * until then.
         */
        ServerEcdheKeyExchange(HandshakeContext context) throws IOException {
            super(context);
            ServerProduceContext scntx = (ServerProduceContext) context;
            KeyShareExtensions.EcPublicKeyExtension keyExtension = null;
            SignatureExtensions.SignatureKeyHolder skh = null;
            for (ServerExtensionItem r : scntx.serverExtensions) {
                if (r instanceof KeyShareExtensions.EcPublicKeyExtension) {
                    keyExtension = (KeyShareExtensions.EcPublicKeyExtension) r;
                    if (skh != null)
                        break;
                } else if (r instanceof SignatureExtensions.SignatureKeyHolder) {
                    skh = (SignatureExtensions.SignatureKeyHolder) r;
                    if (keyExtension != null)
                        break;
                }
            }
            // A key share is required; a signing key is optional and decides whether the message
            // is signed.
            if (keyExtension == null){
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[19]);
            }
            publicKey = keyExtension.publicKey;
            ECParameterSpec params = publicKey.getParams();
            ECPoint point = publicKey.getW();
            publicPoint = ECUtil.encodePoint(point, params.getCurve());
            namedGroup = NamedCurves.NamedGroup.forParameters(params);
            // The group must map back from the key's parameters and carry an oid; the parsing
            // constructor rebuilds parameters from that oid.
            if (namedGroup == null || namedGroup.oid == null) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[26] + params);
            }
            // Unsigned case: every final field still has to be set before the early return.
            if (skh == null) {
                signature = null;
                signatureScheme = null;
                usesSignatureScheme = false;
                return;
            }
            usesSignatureScheme = scntx.negotiatedProtocol.supportsSignatureSchemes();
            Signature s = null;
            if (usesSignatureScheme) {
                // Returns the chosen scheme paired with a signer ready to use, or null when no
                // offered scheme fits the key, constraints and protocol. Null becomes an
                // internal_error alert.
                Map.Entry schemeAndSigner = SignatureScheme.selectSigner(
                                    scntx.algorithmConstraints,
                                    scntx.signatureSchemes, 
                                    skh,
                                    scntx.negotiatedProtocol);
                if (schemeAndSigner == null){
                    throw scntx.alertFactory.fatal(
                        Alert.INTERNAL_ERROR,
                        strings[17] + skh.privateKey.getAlgorithm() + strings[34]
                    );
                }
                signatureScheme = (SignatureScheme) schemeAndSigner.getKey();
                s = (Signature) schemeAndSigner.getValue();
            } else {
                // Without schemes the signer follows only from the private key's algorithm through
                // signatureFor.
                signatureScheme = null;
                try {
                    s = signatureFor(skh.privateKey.getAlgorithm(), skh.privateKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException exc) {
                    throw scntx.alertFactory.fatalWithCause(
                        Alert.INTERNAL_ERROR, 
                        strings[21] + skh.privateKey.getAlgorithm(), 
                        exc);
                }
            }
            byte[] sig = null;
            try {
                // Hashes both randoms, then curve type, group and point, in the same order the
                // parsing constructor verifies; a different order would fail on the peer.
                updateSignature(s, 
                                scntx.clientRandom.randomBytes, 
                                scntx.serverRandom.randomBytes, 
                                namedGroup.id, 
                                publicPoint);
                sig = s.sign();
            } catch (SignatureException exc) {
                throw scntx.alertFactory.fatalWithCause(
                    Alert.INTERNAL_ERROR, 
                    strings[25] + skh.privateKey.getAlgorithm(), 
                    exc);
            }
            signature = sig;
        }

        /**
         * Reads fields in wire order and checks each before reading the next, so a bad prefix is
         * rejected without touching the rest of the buffer.
         */
        ServerEcdheKeyExchange(HandshakeContext context, ByteBuffer b) throws IOException {
            super(context);
            ServerHandshakeContext scntx = (ServerHandshakeContext) context;
            byte nct = (byte) HandshakeReader.getInt8(b);
            if (nct != NAMED_CURVE_TYPE) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[4] + nct );
            }
            int grpid = HandshakeReader.getInt16(b);
            NamedCurves.NamedGroup ng = NamedCurves.NamedGroup.forId(grpid);
            if (ng == null) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[15] + grpid);
            }
            // A group that is known but refused by local policy is rejected as illegal_parameter,
            // just like an unknown id.
            if (!NamedCurves.NamedGroupPolicy.isSupported(ng)) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[30]+ ng);
            }
            if (ng.oid == null) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[20]+ ng);
            }
            // Null means the group's curve parameters are not available from its oid.
            ECParameterSpec pms = ECUtil.getECParameterSpec(ng.oid);
            if (pms == null) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[31]+ ng);
            }
            namedGroup = ng;
            // The one-byte length prefix caps the point at 255 bytes; an empty point is rejected
            // before decoding.
            byte[] pnt = HandshakeReader.getBytes8(b);
            if (pnt.length == 0) {
                throw scntx.alertFactory.fatal(Alert.ILLEGAL_PARAMETER, strings[14]+ ng);
            }
            publicPoint = pnt;
            ECPublicKey pk = null;
            // Point decoding, key factory and key spec failures all become illegal_parameter
            // alerts carrying the cause.
            try {
                ECPoint ecpnt = ECUtil.decodePoint(pnt, pms.getCurve());
                KeyFactory kf = ECUtil.getKeyFactory(strings[2]);
                ECPublicKeySpec kspec = new ECPublicKeySpec(ecpnt, pms);
                pk = (ECPublicKey) kf.generatePublic(kspec);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException exc) {
                throw scntx.alertFactory.fatalWithCause(Alert.ILLEGAL_PARAMETER, strings[1]+ ng, exc);
            }
            publicKey = pk;
            // A signature is expected only if the context holds a PublicKeyHolder; the first one
            // found is used.
            SignatureExtensions.PublicKeyHolder skh = null;
            for (ClientExtensionItem r : scntx.extensions) {
                if (r instanceof SignatureExtensions.PublicKeyHolder) {
                    skh = (SignatureExtensions.PublicKeyHolder) r;
                    break;
                }
            }
            if (skh == null){
                // With no key to verify against, the message must end after the point; any
                // leftover bytes cause handshake_failure.
                if (b.hasRemaining()) {
                    throw scntx.alertFactory.fatal(Alert.HANDSHAKE_FAILURE, strings[27]);
                }
                signature = null;
                signatureScheme = null;
                usesSignatureScheme = false;
                return;
            }
            usesSignatureScheme = scntx.negotiatedProtocol.supportsSignatureSchemes();
            if (usesSignatureScheme) {
                // The scheme id must be known and also locally supported; either failure is
                // handshake_failure, naming the id or scheme.
                int sigid = HandshakeReader.getInt16(b);
                SignatureScheme ss = SignatureScheme.forId(sigid);
                if (ss == null){
                    throw scntx.alertFactory.fatal(Alert.HANDSHAKE_FAILURE, strings[36] + sigid + strings[0]);
                }
                if (!scntx.localSupportedSignatureSchemes.contains(ss)){
                    throw scntx.alertFactory.fatal(Alert.HANDSHAKE_FAILURE, strings[28]
                                    + ss.name + strings[6]);
                }
                signatureScheme = ss;
            } else {
                signatureScheme = null;
            }
            // The signature is read before a verifier exists, so the full message is consumed even
            // if building the verifier then fails.
            byte[] sig = HandshakeReader.getBytes16(b);
            signature = sig;
            Signature s = null;
            // Builds the verifier the same two ways the producing constructor builds a signer:
            // from the scheme, or from the key algorithm alone.
            if (usesSignatureScheme) {
                try {
                    s = signatureScheme.getVerifier(skh.publicKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException exc){
                    throw scntx.alertFactory.fatalWithCause(
                        Alert.INTERNAL_ERROR,
                        strings[32] + signatureScheme.name, 
                        exc);
                }
            } else {
                try {
                    s = signatureFor(skh.publicKey.getAlgorithm(), skh.publicKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException exc){
                    throw scntx.alertFactory.fatalWithCause(
                        Alert.INTERNAL_ERROR,
                        strings[21] + skh.publicKey.getAlgorithm(), 
                        exc);
                }
            }
            try {
                updateSignature(s, 
                                scntx.clientRandom.randomBytes, 
                                scntx.serverRandom.randomBytes, 
                                namedGroup.id, 
                                publicPoint);
                // Both a false verify and a SignatureException end the handshake with
                // handshake_failure.
                if (!s.verify(sig)){
                    throw scntx.alertFactory.fatal(Alert.HANDSHAKE_FAILURE, strings[16]);
                }
            } catch (SignatureException exc){
                throw scntx.alertFactory.fatalWithCause(Alert.HANDSHAKE_FAILURE, strings[5], exc);
            }
        }

        @Override
        public HandshakeType getType() {
            return HandshakeType.SERVER_KEY_EXCHANGE;
        }

        @Override
        public int messageLength() {
            // Example: unsigned with a 65-byte point gives 65 + 4 = 69 (type 1, group 2, length
            // prefix 1). A 72-byte legacy signature adds 72 + 2 for 143; with a scheme,
            // sizeInRecord is added too. Must match what send writes.
            int len = 0;
            if (signature != null) {
                len = signature.length;
                len += 2;
                if (usesSignatureScheme) {
                    len += SignatureScheme.sizeInRecord();
                }
            }
            len += publicPoint.length;
            len += 4;
            return len;
        }

        @Override
        public void send(HandshakeOutputStream output) throws IOException {
            // Write order matches the parsing constructor and messageLength; scheme id and
            // signature are written only when a signature exists.
            output.putInt8(NAMED_CURVE_TYPE);
            output.putInt16(namedGroup.id);
            output.putBytes8(publicPoint);
            if (signature == null) {
                return;
            }
            if (usesSignatureScheme) {
                output.putInt16(signatureScheme.id);
            }
            output.putBytes16(signature);
        }

        @Override
        public String toString() {
            // Three layouts: with scheme, signed without scheme, and unsigned. An English locale
            // keeps the format independent of the default locale.
            if (usesSignatureScheme){
                String[] s = strings;
                MessageFormat messageFormat = new MessageFormat(s[37], Locale.ENGLISH);
                HexDumpEncoder hd = new HexDumpEncoder();          
                Object[] messageFields = { namedGroup.name,
                                   StringUtil.indent(hd.encodeBuffer(publicPoint), s[7]),
                                   signatureScheme.name,
                                   StringUtil.indent(hd.encodeBuffer(signature), s[23])};
                return messageFormat.format(messageFields);
            } else if (signature != null) {
                String[] s = strings;
                MessageFormat messageFormat = new MessageFormat(s[11], Locale.ENGLISH);
                HexDumpEncoder hd = new HexDumpEncoder();             
                Object[] messageFields = { namedGroup.name,
                                   StringUtil.indent(hd.encodeBuffer(publicPoint), s[23]),
                                   StringUtil.indent(hd.encodeBuffer(signature), s[3])};
                return  messageFormat.format(messageFields);
            } else {
                String[] s = strings;
                MessageFormat messageFormat = new MessageFormat(s[18], Locale.ENGLISH);
                HexDumpEncoder hd = new HexDumpEncoder();
                Object[] messageFields = { namedGroup.name,
                                   StringUtil.indent(hd.encodeBuffer(publicPoint), s[23])};
                return messageFormat.format(messageFields);
            }
        }

        /**
         * Picks a signature by exact match of the key algorithm name against two table entries;
         * any other name throws NoSuchAlgorithmException. A PublicKey sets verify mode, any other
         * key is cast to PrivateKey for sign mode. Logging happens only when the logger and the
         * named category are enabled.
         */
        private static Signature signatureFor(String alg, Key pk) throws NoSuchAlgorithmException, InvalidKeyException {
            Signature sgn;
            if (alg.equals(strings[38])) {
                sgn = new Signature(strings[22]);
            } else if (alg.equals(strings[29])) {
                sgn = new Signature(strings[8]);
            } else {
                throw new NoSuchAlgorithmException(strings[12] + alg);
            }
            if (sgn != null) {
                if (pk instanceof PublicKey) {
                    sgn.initVerify((PublicKey) pk);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[13])) {
                        SSLLogger.fine(strings[9] + sgn + strings[33] + sgn.getProvider());
                    }
                } else {
                    sgn.initSign((PrivateKey) pk);
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[24])) {
                        SSLLogger.fine(strings[35] + sgn + strings[10] + sgn.getProvider());
                    }
                }
            }
            return sgn;
        }

        /**
         * Shared by signer and verifier so both hash identical bytes.
         */
        private static void updateSignature(Signature signature, byte[] clientRandom, byte[] serverRandom, int namedGroupId, byte[] point) throws SignatureException {
            signature.update(clientRandom);
            signature.update(serverRandom);
            signature.updateByte(NAMED_CURVE_TYPE);
            // Group id goes high byte first: 0x0117 becomes 0x01 then 0x17.
            signature.updateByte((byte) ((namedGroupId >> 8) & 0xff));
            signature.updateByte((byte) (namedGroupId & 0xff));
            // One length byte, matching putBytes8 in send; a 65-byte point adds 0x41.
            signature.updateByte((byte) point.length);
            signature.update(point);
        }
    }

    private static final class EcdheConsumer implements ConsumerHandler {
        private static final String[] strings;

        static {
            // Unpacks the length-prefixed, XOR-masked string table.
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            int partLength = 13;
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + partLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 36;
                            break;
                        case 1:
                            mask = 57;
                            break;
                        case 2:
                            mask = 27;
                            break;
                        case 3:
                            mask = 16;
                            break;
                        case 4:
                            mask = 85;
                            break;
                        case 5:
                            mask = 29;
                            break;
                        default:
                            mask = 53;
                            break;
                    }
                    chars[index] ^= 52 ^ mask;
                }
                decoded[count++] = new String(chars).intern();
                if ((offset += partLength) >= packedLength) {
                    break;
                }
                partLength = packed.charAt(offset);
            }
            strings = decoded;
        }

        @Override
        public void consume(ConnectionContext context, ByteBuffer message) throws IOException {
            ServerHandshakeContext scntx = (ServerHandshakeContext) context;
            // Parsing and signature checking run in the constructor, so a bad signature fails
            // before the constraint check.
            ServerEcdheKeyExchange seke = new ServerEcdheKeyExchange(scntx, message);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[1], seke);
            }
            // The peer's key must be allowed for key agreement under the context's constraints;
            // otherwise insufficient_security.
            if (!scntx.algorithmConstraints.permits(
                    EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), seke.publicKey)) {
                throw scntx.alertFactory.fatal(Alert.INSUFFICIENT_SECURITY, strings[2]);
            }
            // Stores the checked public key and its group in the context's extension list as a
            // key-share entry.
            scntx.extensions.add(new KeyShareExtensions.KeyShareEntry(seke.publicKey, seke.namedGroup));
        }
    }

    private static final class EcdheProducer implements ProducerHandler {
        private static final String[] strings;

        static {
            // Unpacks the length-prefixed, XOR-masked string table.
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            int partLength = 13;
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + partLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 110;
                            break;
                        case 1:
                            mask = 82;
                            break;
                        case 2:
                            mask = 122;
                            break;
                        case 3:
                            mask = 118;
                            break;
                        case 4:
                            mask = 63;
                            break;
                        case 5:
                            mask = 62;
                            break;
                        default:
                            mask = 74;
                            break;
                    }
                    chars[index] ^= 78 ^ mask;
                }
                decoded[count++] = new String(chars).intern();
                if ((offset += partLength) >= packedLength) {
                    break;
                }
                partLength = packed.charAt(offset);
            }
            strings = decoded;
        }

        @Override
        public byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException {
            ServerProduceContext ctx = (ServerProduceContext) context;
            // Key selection and signing happen inside the constructor; any failure there throws
            // before anything is written.
            ServerEcdheKeyExchange seke = new ServerEcdheKeyExchange(ctx);
            if (SSLLogger.isOn && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[1], seke);
            }
            // The message is written and flushed here, so the caller gets null rather than bytes
            // to send.
            seke.write(ctx.output);
            ctx.output.flush();
            return null;
        }
    }
}
