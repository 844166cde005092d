/*
 * Routes the TLS ServerKeyExchange message to the handler of the negotiated key exchange, found
 * from the cipher suite's key exchange and the negotiated protocol. On the client, the consumer
 * first unregisters itself and rejects the message if the context flags it. It then runs the
 * CertificateStatus absence handler if that message was still awaited, and delegates to the
 * matching key-exchange consumer. On the server, the producer delegates the same way to the
 * matching key-exchange producer. When no handler matches, each side raises a fatal alert whose
 * text is unpacked once in a static initializer.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

// Handshake message for server key exchange.
final class ServerKeyExchangeHandlers {

    /**
     * Both handler instances keep no fields of their own, so a single instance can be shared by
     * every connection; all per-handshake state lives in the context passed in.
     */
    static final HandshakeConsumer serverKeyExchangeConsumer =
            new ServerKeyExchangeConsumer();

    static final HandshakeProducer serverKeyExchangeProducer =
            new ServerKeyExchangeProducer();

    /**
     * The ServerKeyExchange handshake message consumer.
     */
    private static final class ServerKeyExchangeConsumer
                implements HandshakeConsumer {
        /**
         * The order is fixed: unregister, reject check, CertificateStatus absence, then
         * delegation. The context is cast to the client type, so a server context would fail with
         * ClassCastException.
         */
        @Override
        public void consume(ConnectionContext context, ByteBuffer message)
                throws IOException {

            // The consuming happens in client side only.
            ClientHandshakeContext chc = (ClientHandshakeContext)context;
            // Removing the entry keyed by this message's id takes this consumer out of
            // chc.handshakeConsumers before anything else runs, even when the reject check below
            // then throws.
            try {
                // clean up this consumer
                chc.handshakeConsumers.remove(Byte.valueOf(SSLHandshake.SERVER_KEY_EXCHANGE.id));

                /*
                * Reject a ServerKeyExchange message that is not expected here
                */
                if (chc.rejectServerKeyExchange) {
                    // The flag is cleared before the throw, so it does not stay set on the context
                    // once the alert is raised.
                    chc.rejectServerKeyExchange = false;
                    // The fatal call returns the exception, and it is thrown here so the compiler
                    // sees this path end.
                    throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, MESSAGES[0]);
                }
            } catch (IOException e) {
                // passThrough hands back the same exception object, so this rethrows it unchanged.
                throw passThrough(e);
            }

            /*
            * Update the handshake status.
            */
            HandshakeConsumer certStatusConsumer = chc.handshakeConsumers.remove(
                    Byte.valueOf(SSLHandshake.CERTIFICATE_STATUS.id));
            // A non-null removed consumer means a CertificateStatus message was still expected.
            // Removing it above means it is no longer registered, and the absence handler is then
            // given a null message.
            try {
                if (certStatusConsumer != null) {
                    // A CertificateStatus message was expected but did not
                    // arrive; let its absence handler deal with it.
                    CertificateStatus.handshakeAbsence.absent(context, null);
                }
            } catch (IOException e) {
                throw passThrough(e);
            }

            // Delegate to the consumer of the negotiated key exchange.
            SSLKeyExchange kaProcessor = SSLKeyExchange.valueOf(
                    chc.negotiatedCipherSuite.keyExchange, chc.negotiatedProtocol);
            // valueOf may yield null for a key exchange or protocol it does not map; control then
            // falls to the final alert.
            if (kaProcessor != null) {
                // The entries are raw Map.Entry keyed by message id, hence the casts to Byte and
                // HandshakeConsumer below.
                for (Map.Entry entry : kaProcessor.getHandshakeConsumers(chc)) {
                    try {
                        // Only the entry whose key equals the ServerKeyExchange id is used; other
                        // consumers of this key exchange are skipped.
                        if (((Byte) entry.getKey()).byteValue() == SSLHandshake.SERVER_KEY_EXCHANGE.id) {
                            HandshakeConsumer value = (HandshakeConsumer) entry.getValue();
                            try {
                                value.consume(context, message);
                            } catch (IOException e) {
                                throw passThrough(e);
                            }

                            // Returning after the first match keeps the fall-through alert from
                            // firing once a consumer has handled the message.
                            return;
                        }
                    } catch (IOException e) {
                        throw passThrough(e);
                    }
                }
            }

            // Reached when there is no key-exchange processor or none of its consumers is keyed to
            // ServerKeyExchange.
            throw chc.conContext.fatal(Alert.UNEXPECTED_MESSAGE, MESSAGES[1]);
        }

        private static IOException passThrough(IOException exception) {
            return exception;
        }

        // static initialization
        private static final String[] MESSAGES;

        static {
            // Unpack the length-prefixed chunks and undo the XOR mask.
            String[] strings = new String[2];
            // count indexes strings; each decoded chunk fills the next slot, two in all.
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            // The first chunk's length is given here; each later chunk's length is the char stored
            // just after the previous chunk.
            char chunkLength = '.';
            int position = -1;
            while (true) {
                position++;
                // position points at the first char of the chunk; the increment above it skips the
                // length char that precedes every chunk after the first.
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int key;
                    // The key cycles through seven values by index mod 7, so index 8 uses case 1,
                    // key 103.
                    switch (index % 7) {
                        case 0:
                            key = 107;
                            break;
                        case 1:
                            key = 103;
                            break;
                        case 2:
                            key = 104;
                            break;
                        case 3:
                            key = 31;
                            break;
                        case 4:
                            key = 33;
                            break;
                        case 5:
                            key = 106;
                            break;
                        default:
                            key = 50;
                            break;
                    }
                    // Each char is XORed with 48 XOR key; for index 8 that is 48 ^ 103 = 87.
                    chars[index] = (char) (chars[index] ^ (48 ^ key));
                    index++;
                } while (index < chars.length);
                strings[count++] = new String(chars).intern();
                // position moves past the chunk; if text remains, the char there is the next
                // chunk's length.
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            MESSAGES = strings;
        }
    }

    /**
     * Producer for a handshake message for server key exchange.
     */
    private static final class ServerKeyExchangeProducer
                implements HandshakeProducer {
        // ServerKeyExchange handshake message producer.
        @Override

        public byte[] produce(ConnectionContext context,
                SSLHandshake.HandshakeMessage message) throws IOException {

            // The producing happens in server side only.
            ServerHandshakeContext shc  = (ServerHandshakeContext)context;
            // Same lookup as on the client side, from the server context's negotiated cipher suite
            // and protocol; a null result goes to the handshake-failure alert.
            SSLKeyExchange kaProcessor = SSLKeyExchange.valueOf(
                    shc.negotiatedCipherSuite.keyExchange, shc.negotiatedProtocol);
            if (kaProcessor != null) {
                for (Map.Entry entry : kaProcessor.getHandshakeProducers(shc)) {
                    try {
                        // Only the producer keyed to the ServerKeyExchange id is used, and its
                        // bytes are returned directly as this method's result.
                        if (((Byte) entry.getKey()).byteValue() == SSLHandshake.SERVER_KEY_EXCHANGE.id) {
                            HandshakeProducer value = (HandshakeProducer) entry.getValue();

                            try {
                                return value.produce(context, message);
                            } catch (IOException e) {
                                throw passThrough(e);
                            }
                        }
                    } catch (IOException e) {
                        throw passThrough(e);
                    }
                }
            }

            // No key exchange handler found.
            throw shc.conContext.fatal(Alert.HANDSHAKE_FAILURE, MESSAGE);
        }

        private static IOException passThrough(IOException exception) {
            return exception;
        }

        // static initialization
        private static final String MESSAGE;

        static {
            // Undo the XOR mask.
            char[] chars = ""
                    .toCharArray();
            // A single string is decoded here, with no length prefixes.
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 105;
                        break;
                    case 3:
                        key = 39;
                        break;
                    case 4:
                        key = 24;
                        break;
                    case 5:
                        key = 90;
                        break;
                    default:
                        key = 79;
                        break;
                }
                // Same scheme as the consumer's table, with its own seven keys and base value 102;
                // index 0 uses mask 102 ^ 85 = 51.
                chars[index] = (char) (chars[index] ^ (102 ^ key));
                index++;
            } while (index < chars.length);
            MESSAGE = new String(chars).intern();
        }
    }
}
