/*
 * Gives each hello extension its wire id, its name and the handshake message that carries it. It
 * routes the reading, negotiating and producing of the extension's data to up to five handlers,
 * which are fixed at construction. The id look-ups scan values() in declaration order and return
 * on the first match. The dispatch methods call their handler with no null check, so a phase may
 * only be dispatched on a constant built with that handler; otherwise a NullPointerException
 * follows.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hello extensions: id, name, the message that carries them, and their handlers.
 */
enum SSLExtension {
    /**
     * Built with the three-argument constructor, so all five of its handlers are null.
     */
    CH_SUPPORTED_GROUPS(10, "supported_groups", HandshakeType.CLIENT_HELLO);

    /** Reads an extension that a message carries. */
    interface ExtensionConsumer {
        void consume(HandshakeContext context, HandshakeMessage message, ByteBuffer data) throws IOException;
    }

    /** Acts on an extension that a message lacks, or on one that was negotiated. */
    interface ExtensionAction {
        void run(HandshakeContext context, HandshakeMessage message) throws IOException;
    }

    /** Produces the data of an extension, or null to leave it out. */
    interface ExtensionProducer {
        byte[] produce(HandshakeContext context, HandshakeMessage message) throws IOException;
    }

    final int id;
    final String name;
    final HandshakeType handshakeType;
    final ExtensionConsumer onLoadConsumer;
    final ExtensionAction onLoadAbsence;
    final ExtensionAction onTradeConsumer;
    final ExtensionAction onTradeAbsence;
    final ExtensionProducer networkProducer;

    SSLExtension(int id, String name, HandshakeType handshakeType) {
        this(id, name, handshakeType, null, null, null, null, null);
    }

    SSLExtension(int id, String name, HandshakeType handshakeType, ExtensionConsumer onLoadConsumer,
            ExtensionAction onLoadAbsence, ExtensionAction onTradeConsumer, ExtensionAction onTradeAbsence,
            ExtensionProducer networkProducer) {
        this.id = id;
        this.name = name;
        this.handshakeType = handshakeType;
        this.onLoadConsumer = onLoadConsumer;
        this.onLoadAbsence = onLoadAbsence;
        this.onTradeConsumer = onTradeConsumer;
        this.onTradeAbsence = onTradeAbsence;
        this.networkProducer = networkProducer;
    }

    /**
     * Matches the id alone, whatever message carries it; e.g. isSupported(10) is true through
     * CH_SUPPORTED_GROUPS.
     */
    static boolean isSupported(int id) {
        for (SSLExtension extension : values()) {
            if (extension.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both id and message must match: find(CLIENT_HELLO, 10) gives CH_SUPPORTED_GROUPS, while id
     * 10 with any other message gives null.
     */
    static SSLExtension find(HandshakeType handshakeType, int id) {
        for (SSLExtension extension : values()) {
            if (extension.id == id && extension.handshakeType == handshakeType) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Never returns null; an unknown id gives the fixed text "unknown extension".
     */
    static String nameOf(int id) {
        for (SSLExtension extension : values()) {
            if (extension.id == id) {
                return extension.name;
            }
        }
        return "unknown extension";
    }

    /** Hello extensions do not exist in an SSL 2.0 hello. */
    boolean supports(ProtocolPhase protocolVersion) {
        // Compares by identity, so NONE and every phase other than SSL20Hello answer true.
        return protocolVersion != ProtocolPhase.SSL20Hello;
    }

    void loadAbsence(HandshakeContext context, HandshakeMessage message) throws IOException {
        onLoadAbsence.run(context, message);
    }

    void consume(HandshakeContext context, HandshakeMessage message, ByteBuffer data) throws IOException {
        onLoadConsumer.consume(context, message, data);
    }

    void tradeAbsence(HandshakeContext context, HandshakeMessage message) throws IOException {
        onTradeAbsence.run(context, message);
    }

    void trade(HandshakeContext context, HandshakeMessage message) throws IOException {
        onTradeConsumer.run(context, message);
    }

    byte[] produce(HandshakeContext context, HandshakeMessage message) throws IOException {
        return networkProducer.produce(context, message);
    }

    /**
     * Reads every remaining byte, so the caller's buffer ends with its position at its limit; pass
     * a duplicate to keep the data readable.
     */
    String describe(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        // stripLines removes the hex dump's line breaks so the whole description stays on one
        // line.
        return "\"" + name + " (" + id + ")\": " + StringUtil.stripLines(new HexDumpEncoder().encodeBuffer(bytes));
    }
}
