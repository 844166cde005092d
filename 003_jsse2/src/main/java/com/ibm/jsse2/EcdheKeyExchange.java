package com.ibm.jsse2;

import com.ibm.jsse2.EcdhKeyExchange.EcCertificateCredential;
import com.ibm.jsse2.EcdhKeyExchange.EcPublicCredential;
import com.ibm.jsse2.SSLHandshake.HandshakeMessage;
import com.ibm.jsse2.SupportedGroupsExtension.NamedCurve;
import com.ibm.jsse2.SupportedGroupsExtension.NamedCurveChecks;
import com.ibm.jsse2.X509Authentication.KeyMaterial;
import com.ibm.jsse2.X509Authentication.PeerKeyMaterial;
import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.CryptoPrimitive;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

/**
 * Pack of the "ECDHE" handshake messages.
 */
final class EcdheKeyExchange {
    static final HandshakeProducer producer =
            new ServerKeyExchangeProducer();

    static final HandshakeConsumer consumer =
            new KeyAgreementConsumer();

    /**
     * The ECDHE ServerKeyExchange handshake message.
     */
    private static final
            class ServerEcdheKeyExchange extends HandshakeMessage {
        private static final byte namedCurveType = 3;

        private final NamedCurve curve;
        private final byte[] publicPoint;
        private final boolean signed;
        private final NamedGroup signatureScheme;
        private final byte[] signature;
        private final ECPublicKey publicKey;
        private static final String[] strings;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[39];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            int segmentLength = '\u0006';
            int offset = -1;
            int mask = 6;
            boolean lastPart = false;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
                int pos = 0;
                do {
                    int key;
                    switch (pos % 7) {
                        case 0:
                            key = 92;
                            break;
                        case 1:
                            key = 103;
                            break;
                        case 2:
                            key = 117;
                            break;
                        case 3:
                            key = 91;
                            break;
                        case 4:
                            key = 36;
                            break;
                        case 5:
                            key = 57;
                            break;
                        default:
                            key = 22;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (mask ^ key));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += segmentLength) < packedLength) {
                    segmentLength = packed.charAt(offset);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // Continue with the second packed table.
                packed = "";
                packedLength = "".length();
                segmentLength = '\u0003';
                offset = -1;
                mask = 37;
                lastPart = true;
            }
            strings = decoded;
        }

        ServerEcdheKeyExchange (HandshakeContext context)
                throws IOException {
            super(context);

            ServerHandshakeContext shc =
                    (ServerHandshakeContext)context;

            // Locate the ephemeral ECDH public key.
            EcCertificateCredential ecdheCred = null;
            KeyMaterial km = null;
            for (ClientCredential cd : shc.possessions) {
                if (cd instanceof EcCertificateCredential) {
                    ecdheCred = (EcCertificateCredential)cd;
                    if (km != null) {
                        break;
                    }
                } else if (cd instanceof KeyMaterial) {
                    km = (KeyMaterial)cd;
                    if (ecdheCred != null) {
                        break;
                    }
                }
            }

            if (ecdheCred == null) {
                throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[8]);
            }
            publicKey = ecdheCred.publicKey;
            ECParameterSpec parameters = publicKey.getParams();
            ECPoint point = publicKey.getW();
            publicPoint =
                    AlgorithmFactory.encodeECPoint(point, parameters.getCurve());
            NamedCurve te = NamedCurve.fromParams(parameters);
            if(te == null || te.oid == null)
            		throw shc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[5] + parameters);
            curve = te;

            // Generate the signature.
            if (km == null) {
                signed = false;
                signatureScheme = null;
                signature = null;
                return;
            }
            signed = shc.protocolVersion.usesSignatureSchemes();
            TlsSignature signer;
            if (signed) {
                Map.Entry<NamedGroup, TlsSignature> sse = NamedGroup.select(shc.algorithmConstraints,
                        shc.localSupportedSignAlgs, km, shc.protocolVersion);
                if (sse == null) {
                    throw shc.conContext.fatal(Alert.INTERNAL_ERROR,
                    		strings[11] + km.privateKey.getAlgorithm() + strings[1]);
                }
                signatureScheme = sse.getKey();
                signer = sse.getValue();
            } else {
                signatureScheme = null;
                try {
                    signer = createSignature(km.privateKey.getAlgorithm(), km.privateKey);
                } catch (NoSuchAlgorithmException | InvalidKeyException e) { 
                    throw shc.conContext.fatal(Alert.INTERNAL_ERROR, strings[10] + km.privateKey.getAlgorithm(), e);
                }
            }
            byte[] sig;
            try {
                updateSignature(signer, shc.clientRandom.randomBytes, shc.serverRandom.randomBytes, curve.id, publicPoint);
                sig = signer.sign();
            } catch(SignatureException e) {
                throw shc.conContext.fatal(Alert.INTERNAL_ERROR, strings[26] + km.privateKey.getAlgorithm(), e);
            }
            signature = sig;
        }

        ServerEcdheKeyExchange (HandshakeContext context,
                ByteBuffer m) throws IOException {
            super(context);
            ClientHandshakeContext chc =
                    (ClientHandshakeContext)context;

            // Parse the server key parameters
            byte curveType = (byte)ByteReader.readUint8(m);
            if (curveType != ServerEcdheKeyExchange.namedCurveType) {
                throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                		strings[30] + curveType);
            }
            int id = ByteReader.readUint16(m);
            curve = NamedCurve.fromId(id);
            if (curve == null) {
                throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                		strings[31] + id);
            }
            if(!NamedCurveChecks.isSupported(curve))
            {
            	throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[2] + curve);
            }
            if(curve.oid==null)
            {
            	throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER, strings[27] + curve);
            }
            ECParameterSpec parameters = AlgorithmFactory.getNamedCurveSpec(curve.oid);
            
            if (parameters == null) {
                throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                		strings[15] + curve);
            }
            publicPoint = ByteReader.readVariableBytes(m);
            if (publicPoint.length == 0) {
                throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                		strings[12] + curve);
            }

            // Decode the EC public key
            ECPublicKey pubKey = null;
            try {
                ECPoint point = AlgorithmFactory.decodeECPoint(publicPoint, parameters.getCurve());
                pubKey = (ECPublicKey) AlgorithmFactory.getKeyFactory(strings[9])
                        .generatePublic(new ECPublicKeySpec(point, parameters));
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) { 
                    throw chc.conContext.fatal(Alert.ILLEGAL_PARAMETER,
                    		strings[14] + curve, e);
            }
            publicKey = pubKey;

            // Is it a signed ECDHE server key exchange?
            PeerKeyMaterial km = null;
            for (ServerCredential cd : chc.credentials) {
                if (cd instanceof PeerKeyMaterial) {
                    km = (PeerKeyMaterial)cd;
                    break;
                }
            }

            // There is no authentication in an anonymous ECDHE key exchange.
            if (km == null) {
                if (m.hasRemaining()) {
                    throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
                    		strings[17]);
                }

                signed = false;
                signatureScheme = null;
                signature = null;
                return;
            }

            // Parse the signature scheme if there is
            signed = chc.protocolVersion.usesSignatureSchemes();
            if (signed) {
                int ssid = ByteReader.readUint16(m);
                signatureScheme = NamedGroup.fromId(ssid);
                if (signatureScheme == null) {
                    throw chc.conContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[6] + ssid + strings[24]);
                }
                if(!chc.supportedNamedGroups.contains(signatureScheme)) { 
                	throw chc.conContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[33] + signatureScheme.name + strings[18]);
                }
            } else {
                signatureScheme = null;
            }

            // Grab the signature.
            signature = ByteReader.readSignature(m);

            if (signed) {
                try {
                    TlsSignature signer = signatureScheme.newSignature(km.publicKey);
                    updateSignature(signer, chc.clientRandom.randomBytes, chc.serverRandom.randomBytes, curve.id, publicPoint);
					if(!signer.verify(signature))
	                    throw chc.conContext.fatal(
	                            Alert.HANDSHAKE_FAILURE,
	                            strings[34]);
		                    
                } catch (NoSuchAlgorithmException | InvalidKeyException
                        | InvalidAlgorithmParameterException e) {
                    throw chc.conContext.fatal(Alert.INTERNAL_ERROR,
                            strings[21] + signatureScheme.name,
                            e);
                }
                catch(SignatureException e) {
                    throw chc.conContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[32], e);
                }
            } else {
                try {
                    TlsSignature signer = createSignature(km.publicKey.getAlgorithm(), km.publicKey);      
                    updateSignature(signer, chc.clientRandom.randomBytes, chc.serverRandom.randomBytes, curve.id, publicPoint);
                    if(!signer.verify(signature)) {                        
                        throw chc.conContext.fatal(Alert.HANDSHAKE_FAILURE,
                                strings[34]);
                    }
                } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                    throw chc.conContext.fatal(Alert.INTERNAL_ERROR,
                            strings[21] + km.publicKey.getAlgorithm(), e);
                }catch(SignatureException e) {
                    throw chc.conContext.fatal(
                            Alert.HANDSHAKE_FAILURE,
                            strings[32], e);
                }
            }
        }

        @Override
        public SSLHandshake handshakeType() {
            return SSLHandshake.SERVER_KEY_EXCHANGE;
        }

        @Override
        public int messageLength() {
            int sgLen = 0;
            if (signature != null) {
                sgLen += (2 + signature.length);
                if (signed) {
                    sgLen += NamedGroup.signatureLength();
                }
            }
            return (
                    4          // params: curve type, curve id, point length
                            + publicPoint.length + sgLen);
        }

        @Override
        public void send(HandshakeOutputStream s) throws IOException {
            s.putInt8(ServerEcdheKeyExchange.namedCurveType);
            s.putInt16(curve.id);
            s.putBytes8(publicPoint);
            if (signature == null) {
                return;
            }
            if (signed) {
                s.putInt16(signatureScheme.id);
            }
            s.putBytes16(signature);
        }

        @Override
        public String toString() {
            if (signed) {
                MessageFormat messageFormat = new MessageFormat(
                        strings[19],
                        Locale.ENGLISH);
                HexDumpEncoder hexEncoder = new HexDumpEncoder();
                Object[] messageFields = {
                        curve.name,
                        TextUtils.toHex(hexEncoder.encodeBuffer(publicPoint), strings[3]),
                        signatureScheme.name,
                        TextUtils.toHex(hexEncoder.encodeBuffer(signature), strings[0])
                };

                return messageFormat.format(messageFields);
            } else if (signature != null) {
                MessageFormat messageFormat = new MessageFormat(
                        strings[36],
                        Locale.ENGLISH);
                HexDumpEncoder hexEncoder = new HexDumpEncoder();
                Object[] messageFields = {
                        curve.name,
                        TextUtils.toHex(hexEncoder.encodeBuffer(publicPoint), strings[0]),
                        TextUtils.toHex(hexEncoder.encodeBuffer(signature), strings[7])
                };

                return messageFormat.format(messageFields);
            } else {
                MessageFormat messageFormat = new MessageFormat(
                        strings[35],
                        Locale.ENGLISH);
                HexDumpEncoder hexEncoder = new HexDumpEncoder();
                Object[] messageFields = {
                        curve.name,
                        TextUtils.toHex(hexEncoder.encodeBuffer(publicPoint), strings[0])
                };

                return messageFormat.format(messageFields);
            }
        }
        
        private static void updateSignature(TlsSignature signer, byte[] cRand, byte[] sRand, int cid, byte[] cPoint) throws SignatureException {
            signer.update(cRand);
            signer.update(sRand);
            
            signer.update((byte) ServerEcdheKeyExchange.namedCurveType);
            signer.update((byte) ((cid >> 8) & 0xFF));
            signer.update((byte) ((cid >> 0) & 0xFF));
            signer.update((byte) cPoint.length);
            signer.update(cPoint);
        }
        
        private static TlsSignature createSignature(String algorithm, Key key) throws NoSuchAlgorithmException, InvalidKeyException
        {        	
            // Select by the hash codes of the two supported key algorithm names.
            int kind = -1;
            switch (algorithm.hashCode()) {
                case 2206:
                    if (algorithm.equals(strings[13])) {
                        kind = 0;
                    }
                    break;
                case 81440:
                    if (algorithm.equals(strings[37])) {
                        kind = 1;
                    }
                    break;
                default:
                    break;
            }
            TlsSignature signer;
            switch(kind) {
                case 0:              
                    signer = new TlsSignature(strings[22]);
                    break;
                case 1:  
                    signer = new TlsSignature(strings[4]);
                    break;
                default:
                    throw new NoSuchAlgorithmException(strings[20] + algorithm); 
            }
            if(signer != null)
            {
	            if(key instanceof PublicKey)
	            {
	            	signer.initVerify((PublicKey) key);
	            	if (SSLLogger.isOn && SSLLogger.isOn(strings[28])) {
	                    SSLLogger.fine(strings[23] + signer + strings[29] + signer.getProvider());
	                }
	            } else {
	            	signer.initSign((PrivateKey) key);
	            	if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) {
	                    SSLLogger.fine(strings[16] + signer + strings[38] + signer.getProvider());
	                }
	            }	            
            }
            return signer;
        }
    }

    /**
     * The "ServerKeyExchange" handshake message producer for server.
     */
    private static final
            class ServerKeyExchangeProducer implements HandshakeProducer {
        private static final String[] strings;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            int segmentLength = '1';
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
                int pos = 0;
                do {
                    int key;
                    switch (pos % 7) {
                        case 0:
                            key = 109;
                            break;
                        case 1:
                            key = 47;
                            break;
                        case 2:
                            key = 103;
                            break;
                        case 3:
                            key = 58;
                            break;
                        case 4:
                            key = 120;
                            break;
                        case 5:
                            key = 59;
                            break;
                        default:
                            key = 18;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (50 ^ key));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += segmentLength) < packedLength) {
                    segmentLength = packed.charAt(offset);
                    continue;
                }
                break;
            }
            strings = decoded;
        }

        @Override
        public byte[] produce(
                ConnectionContext context, HandshakeMessage message)
                throws IOException {

            // The producing happens in server side only.
            ServerHandshakeContext shc =
                    (ServerHandshakeContext)context;

            ServerEcdheKeyExchange ecdhe =
                    new ServerEcdheKeyExchange(shc);

            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[1])) {
                SSLLogger.fine(strings[0], ecdhe);
            }

            // Output the handshake message.
            ecdhe.write(shc.outputStream);
            shc.outputStream.flush();
          
            return null;
        }
    }

    /**
     * The "ServerKeyExchange" handshake message consumer for client.
     */
    private static final class KeyAgreementConsumer
            implements HandshakeConsumer {
        private static final String[] strings;

        // Decodes the packed string table.
        static {
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            int segmentLength = '\r';
            int offset = -1;
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
                int pos = 0;
                do {
                    int key;
                    switch (pos % 7) {
                        case 0:
                            key = 95;
                            break;
                        case 1:
                            key = 96;
                            break;
                        case 2:
                            key = 42;
                            break;
                        case 3:
                            key = 59;
                            break;
                        case 4:
                            key = 66;
                            break;
                        case 5:
                            key = 112;
                            break;
                        default:
                            key = 107;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (87 ^ key));
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += segmentLength) < packedLength) {
                    segmentLength = packed.charAt(offset);
                    continue;
                }
                break;
            }
            strings = decoded;
        }

        @Override
        public void consume(ConnectionContext context,
                ByteBuffer message) throws IOException {
            // The consuming happens in client side only.
            ClientHandshakeContext chc =
                    (ClientHandshakeContext)context;

            ServerEcdheKeyExchange ecdhe =
                    new ServerEcdheKeyExchange(chc, message);

            if (SSLLogger.isOn
                    && SSLLogger.isOn(strings[0])) {
                SSLLogger.fine(strings[2], ecdhe);
            }

            // check constraints
            if (!chc.algorithmConstraints.permits(
                    EnumSet.of(CryptoPrimitive.KEY_AGREEMENT), ecdhe.publicKey)) {
                throw chc.conContext.fatal(Alert.INSUFFICIENT_SECURITY,
                		strings[1]);
            }
            
	        // update the context
	        chc.credentials.add(new EcPublicCredential(ecdhe.publicKey, ecdhe.curve));
        }
    }
}
