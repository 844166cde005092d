/*
 * Handles the SERVER_KEY_EXCHANGE handshake message by picking the key exchange from the
 * negotiated cipher suite and protocol, then handing the work to that exchange's own consumer or
 * producer. The consumer first removes itself from the context's pending consumers and checks a
 * rejection flag. It then settles a skipped CERTIFICATE_STATUS message before it delegates. Both
 * handlers end in a fatal alert when the key exchange has no handler keyed by the
 * SERVER_KEY_EXCHANGE id.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

final class HandshakeHandlers {

    /**
     * Shared, stateless instance; all per-connection state lives in the context passed to consume.
     */
    static final ConsumerHandler consumer = new ServerKeyExchangeConsumer();

    static final ProducerHandler producer = new ServerKeyExchangeProducer();

    /**
     * Parses an incoming SERVER_KEY_EXCHANGE by dispatching to the handler of the negotiated key
     * exchange.
     */
    private static final class ServerKeyExchangeConsumer implements ConsumerHandler {

        @Override
        public void consume(ConnectionContext connectionContext,
                ByteBuffer message)
                throws IOException {

            ServerHandshakeContext serverHandshakeContext =
                    (ServerHandshakeContext)connectionContext;
            try {
                // Removing the entry first means a second SERVER_KEY_EXCHANGE finds no registered
                // consumer, so the message is accepted at most once.
                serverHandshakeContext.handshakeConsumers.remove(HandshakeType.SERVER_KEY_EXCHANGE.id);
                // The flag is cleared before the fatal alert is raised, so the rejection fires
                // once for the message that set it.
                if (serverHandshakeContext.rejectServerKeyExchange) {
                    serverHandshakeContext.rejectServerKeyExchange = false;
                    // fatal returns the exception, and it is thrown here so the compiler sees that
                    // this path ends.
                    throw serverHandshakeContext.connection.fatal(Alert.UNEXPECTED_MESSAGE, messages[1]);
                }
            } catch (IOException ioexception) {
                throw rethrow(ioexception);
            }

            // A CERTIFICATE_STATUS consumer still being registered means that optional message was
            // skipped. Removing it and calling the absence handler settles that state before
            // key-exchange parsing starts.
            ConsumerHandler consumerhandler = serverHandshakeContext.handshakeConsumers.remove(HandshakeType.CERTIFICATE_STATUS.id);
            try {
                if (consumerhandler != null) CertificateStatusHandlers.absenceHandler.absent(connectionContext, null);
            } catch (IOException ioexception) {
                throw rethrow(ioexception);
            }

            // valueOf yields null when no key exchange fits the suite and protocol, and the method
            // then falls through to the fatal alert at the end.
            KeyExchange keyExchange = KeyExchange.valueOf(serverHandshakeContext.negotiatedCipherSuite.keyExchange, serverHandshakeContext.negotiatedProtocol);
            if (keyExchange != null) {
                for (Map.Entry entry : keyExchange.getHandshakeConsumers(serverHandshakeContext)) {
                    try {
                        // Entries are raw Map.Entry, so the key is cast to byte, which unboxes a
                        // Byte key. Entries for other handshake types are skipped.
                        if ((byte) entry.getKey() !=
                                HandshakeType.SERVER_KEY_EXCHANGE.id) continue;
                        ConsumerHandler ch = (ConsumerHandler) entry.getValue();
                        ch.consume(connectionContext, message);
                        // Only the first matching entry handles the message; returning here keeps
                        // the fallback alert below from running.
                        return;
                    } catch (IOException e) {
                        throw rethrow(e);
                    }
                }
            }

            // Reached when no key exchange was found or none of its consumers is keyed by
            // SERVER_KEY_EXCHANGE.
            throw serverHandshakeContext.connection.fatal(Alert.UNEXPECTED_MESSAGE, messages[0]);
        }

        /**
         * Returns the exception unchanged, so each catch block rethrows the same IOException.
         */
        private static IOException rethrow(IOException e) {
            return e;
        }

        /**
         * Alert texts for consume: index 1 when the rejection flag is set, index 0 when no
         * matching consumer exists.
         */
        private static final String messages[];

        static {
            // Unpacks the encoded message table: length-prefixed chunks, each XOR-masked.
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int[] masks = { 41, 32, 23, 69, 64, 11, 75 };
            int chunkLength = '/';
            int pos = 0;
            while (true) {
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                int index = 0;
                do {
                    chars[index] = (char) (chars[index] ^ (80 ^ masks[index % 7]));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
            messages = decoded;
        }
    }

    /**
     * Builds the outgoing SERVER_KEY_EXCHANGE bytes through the producer that the negotiated key
     * exchange registers for that id.
     */
    private static final class ServerKeyExchangeProducer implements ProducerHandler {

        @Override
        public byte[] produce(ConnectionContext connectionContext,
                HandshakeType.HandshakeMessage handshakeMessage) throws IOException {

            ServerProduceContext productioncontext =
                    (ServerProduceContext)connectionContext;
            KeyExchange keyExchange = KeyExchange.valueOf(productioncontext.negotiatedCipherSuite.keyExchange, productioncontext.negotiatedProtocol);
            if (keyExchange != null) {
                for (Map.Entry entry : keyExchange.getHandshakeProducers(productioncontext)) {
                    try {
                        if ((byte) entry.getKey() !=
                                HandshakeType.SERVER_KEY_EXCHANGE.id) continue;
                        ProducerHandler ph = (ProducerHandler) entry.getValue();
                        // The delegate's bytes are returned as they are; later entries are not
                        // consulted.
                        return ph.produce(connectionContext, handshakeMessage);
                    } catch (IOException e) {
                        throw rethrow(e);
                    }
                }
            }

            // With no matching producer the handshake cannot go on, so a HANDSHAKE_FAILURE alert
            // ends it.
            throw productioncontext.connection.fatal(Alert.HANDSHAKE_FAILURE, messages);
        }

        private static IOException rethrow(IOException e) {
            return e;
        }

        /**
         * Single alert text used by the fallback failure in produce.
         */
        private static final String messages;

        static {
            // Unpacks the encoded message: each character is XOR-masked.
            char[] chars = "".toCharArray();
            int[] masks = { 29, 7, 76, 81, 120, 59, 59 };
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (28 ^ masks[index % 7]));
                index++;
            } while (index < chars.length);
            messages = new String(chars).intern();
        }
    }
}
