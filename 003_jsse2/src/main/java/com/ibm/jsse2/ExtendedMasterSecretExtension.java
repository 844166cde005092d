package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

final class ExtendedMasterSecretExtension
{
    static final ExtensionProducer chProducer = new ClientHelloProducer();
    static final HandshakeExtension.ExtensionConsumer chConsumer = new ClientHelloConsumer();
    static final AbsentExtensionHandler chAbsence = new ClientHelloAbsence();
    static final ExtensionProducer shProducer = new ServerHelloProducer();
    static final HandshakeExtension.ExtensionConsumer shConsumer = new ServerHelloConsumer();
    static final AbsentExtensionHandler shAbsence = new ServerHelloAbsence();
    static final ExtensionStringizer stringizer = new Stringizer();

    static final class ExtendedMasterSecretSpec implements HandshakeExtension.ExtensionSpec
    {
        static final ExtendedMasterSecretSpec DEFAULT;

        private ExtendedMasterSecretSpec()
        {
        }

        private ExtendedMasterSecretSpec(ByteBuffer buffer) throws IOException
        {
            if (buffer.hasRemaining())
            {
                throw new SSLProtocolException(strings[1]);
            }
        }

        @Override
        public String toString()
        {
            return strings[0];
        }

        private static final String[] strings;

        // Decodes the obfuscated message table, then creates the shared instance.
        static
        {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '\u0007';
            int offset = -1;
            outer:
            while (true)
            {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] target = chars;
                int seed = 28;
                int state;
                if (charCount <= 1)
                {
                    state = 0;
                }
                else
                {
                    state = 1;
                }
                while (true)
                {
                    if (state == 0)
                    {
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 25;
                                    break;
                                case 1:
                                    mask = 14;
                                    break;
                                case 2:
                                    mask = 106;
                                    break;
                                case 3:
                                    mask = 58;
                                    break;
                                case 4:
                                    mask = 46;
                                    break;
                                case 5:
                                    mask = 46;
                                    break;
                                default:
                                    mask = 105;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                        state = 1;
                        continue;
                    }
                    int limitCopy = limit;
                    char[] targetCopy = target;
                    int seedCopy = seed;
                    limit = limitCopy;
                    if (limitCopy <= pos)
                    {
                        String value = new String(target).intern();
                        int limitSnapshot = limit;
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        DEFAULT = new ExtendedMasterSecretSpec();
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class ClientHelloProducer implements ExtensionProducer
    {
        @Override
        public byte[] produce(HandshakeStateContext context, HandshakeMessageType.Message message) throws IOException
        {
            ClientHandshakeState handshake = (ClientHandshakeState) context;
            if (handshake.config.isEnabled(HandshakeExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.useExtendedMasterSecret && handshake.connection.protocolVersion.isTls10OrLater())
            {
                if (handshake.handshakeSession != null && !handshake.handshakeSession.useExtendedMasterSecret)
                {
                    return null;
                }
                byte[] extensionData = new byte[0];
                handshake.handshakeExtensions.put(HandshakeExtension.CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretSpec.DEFAULT);
                return extensionData;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(strings[1]))
            {
                SSLLogger.fine(strings[0]);
            }
            return null;
        }

        private static final String[] strings;

        // Decodes the obfuscated message table.
        static
        {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '3';
            int offset = -1;
            outer:
            while (true)
            {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] target = chars;
                int seed = 60;
                int state;
                if (charCount <= 1)
                {
                    state = 0;
                }
                else
                {
                    state = 1;
                }
                while (true)
                {
                    if (state == 0)
                    {
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 37;
                                    break;
                                case 1:
                                    mask = 18;
                                    break;
                                case 2:
                                    mask = 80;
                                    break;
                                case 3:
                                    mask = 116;
                                    break;
                                case 4:
                                    mask = 32;
                                    break;
                                case 5:
                                    mask = 51;
                                    break;
                                default:
                                    mask = 96;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                        state = 1;
                        continue;
                    }
                    int limitCopy = limit;
                    char[] targetCopy = target;
                    int seedCopy = seed;
                    limit = limitCopy;
                    if (limitCopy <= pos)
                    {
                        String value = new String(target).intern();
                        int limitSnapshot = limit;
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class ClientHelloConsumer implements HandshakeExtension.ExtensionConsumer
    {
        @Override
        public void consume(HandshakeStateContext context, HandshakeMessageType.Message message, ByteBuffer buffer) throws IOException
        {
            ServerHandshakeState handshake = (ServerHandshakeState) context;

            if (handshake.config.isEnabled(HandshakeExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.useExtendedMasterSecret && handshake.negotiatedProtocol.isTls10OrLater())
            {
                try
                {
                    new ExtendedMasterSecretSpec(buffer);
                }
                catch (IOException ex)
                {
                    throw handshake.connection.fatal(HandshakeAlert.UNEXPECTED_MESSAGE, ex);
                }

                if (handshake.isResumption && handshake.resumingSession != null)
                {
                    if (!handshake.resumingSession.useExtendedMasterSecret)
                    {
                        handshake.isResumption = false;
                        handshake.resumingSession = null;
                        if (SSLLogger.isOn && SSLLogger.isOn(strings[2]))
                        {
                            SSLLogger.fine(strings[0]);
                        }
                    }
                }
                handshake.handshakeExtensions.put(HandshakeExtension.CH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretSpec.DEFAULT);
            }
            else
            {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[3]))
                {
                    SSLLogger.fine(strings[1] + HandshakeExtension.CH_EXTENDED_MASTER_SECRET.name);
                }
            }
        }

        private static final String[] strings;

        // Decodes the obfuscated message table in two passes.
        static
        {
            String[] decoded = new String[4];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = 'K';
            int offset = -1;
            outer:
            while (true)
            {
                int seedBase = 105;
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true)
                {
                    int passCopy = pass;
                    int passSnapshot = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int pos = 0;
                    int limit = charCount;
                    char[] target = chars;
                    int seed = seedBase;
                    int state;
                    if (charCount <= 1)
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 1;
                    }
                    while (true)
                    {
                        if (state != 0)
                        {
                            int limitCopy = limit;
                            char[] targetCopy = target;
                            int seedCopy = seed;
                            limit = limitCopy;
                            if (limitCopy <= pos)
                            {
                                String value = new String(target).intern();
                                int limitSnapshot = limit;
                                switch (passCopy)
                                {
                                    case 0:
                                        decoded[count++] = value;
                                        if ((offset += chunkLength) < packedLength)
                                        {
                                            chunkLength = packed.charAt(offset);
                                            break;
                                        }
                                        strings = decoded;
                                        break outer;
                                    default:
                                        decoded[count++] = value;
                                        if ((offset += chunkLength) < packedLength)
                                        {
                                            chunkLength = packed.charAt(offset);
                                            continue outer;
                                        }
                                        packed = "";
                                        packedLength = ""
                                                .length();
                                        chunkLength = '\r';
                                        offset = -1;
                                        break;
                                }
                                seedBase = 103;
                                offset++;
                                chunk = packed.substring(offset, offset + chunkLength);
                                pass = 0;
                                break;
                            }
                            state = 0;
                            continue;
                        }
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 42;
                                    break;
                                case 1:
                                    mask = 17;
                                    break;
                                case 2:
                                    mask = 85;
                                    break;
                                case 3:
                                    mask = 70;
                                    break;
                                case 4:
                                    mask = 20;
                                    break;
                                case 5:
                                    mask = 104;
                                    break;
                                default:
                                    mask = 13;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                state = 1;
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                    }
                }
            }
        }
    }

    private static final class ServerHelloProducer implements ExtensionProducer
    {
        @Override
        public byte[] produce(HandshakeStateContext context, HandshakeMessageType.Message message) throws IOException
        {
            ServerHandshakeState handshake = (ServerHandshakeState) context;
            if (handshake.handshakeSession.useExtendedMasterSecret)
            {
                byte[] extensionData = new byte[0];
                handshake.handshakeExtensions.put(HandshakeExtension.SH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretSpec.DEFAULT);
                return extensionData;
            }
            else
            {
                return null;
            }
        }
    }

    private static final class ServerHelloConsumer implements HandshakeExtension.ExtensionConsumer
    {
        @Override
        public void consume(HandshakeStateContext context, HandshakeMessageType.Message message, ByteBuffer buffer) throws IOException
        {
            ClientHandshakeState handshake = (ClientHandshakeState) context;
            ExtendedMasterSecretSpec requested = (ExtendedMasterSecretSpec) handshake.handshakeExtensions.get(HandshakeExtension.CH_EXTENDED_MASTER_SECRET);
            if (requested == null)
            {
                throw handshake.connection.fatal(HandshakeAlert.UNSUPPORTED_EXTENSION, strings[1]);
            }
            else
            {
                try
                {
                    new ExtendedMasterSecretSpec(buffer);
                }
                catch (IOException ex)
                {
                    throw handshake.connection.fatal(HandshakeAlert.UNEXPECTED_MESSAGE, ex);
                }

                if (handshake.isResumption && handshake.resumingSession != null && !handshake.resumingSession.useExtendedMasterSecret)
                {
                    throw handshake.connection.fatal(HandshakeAlert.UNSUPPORTED_EXTENSION, strings[0]);
                }
                else
                {
                    handshake.handshakeExtensions.put(HandshakeExtension.SH_EXTENDED_MASTER_SECRET, ExtendedMasterSecretSpec.DEFAULT);
                }
            }
        }

        private static final String[] strings;

        // Decodes the obfuscated message table.
        static
        {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = 'P';
            int offset = -1;
            outer:
            while (true)
            {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] target = chars;
                int seed = 109;
                int state;
                if (charCount <= 1)
                {
                    state = 0;
                }
                else
                {
                    state = 1;
                }
                while (true)
                {
                    if (state == 0)
                    {
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 46;
                                    break;
                                case 1:
                                    mask = 41;
                                    break;
                                case 2:
                                    mask = 46;
                                    break;
                                case 3:
                                    mask = 124;
                                    break;
                                case 4:
                                    mask = 49;
                                    break;
                                case 5:
                                    mask = 8;
                                    break;
                                default:
                                    mask = 13;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                        state = 1;
                        continue;
                    }
                    int limitCopy = limit;
                    char[] targetCopy = target;
                    int seedCopy = seed;
                    limit = limitCopy;
                    if (limitCopy <= pos)
                    {
                        String value = new String(target).intern();
                        int limitSnapshot = limit;
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class ClientHelloAbsence implements AbsentExtensionHandler
    {
        @Override
        public void absent(HandshakeStateContext context, HandshakeMessageType.Message message) throws IOException
        {
            ServerHandshakeState handshake = (ServerHandshakeState) context;
            if (handshake.config.isEnabled(HandshakeExtension.CH_EXTENDED_MASTER_SECRET) && HandshakeConfig.useExtendedMasterSecret)
            {
                if (handshake.negotiatedProtocol.isTls10OrLater() && !HandshakeConfig.allowLegacyMasterSecret)
                {
                    throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[2]);
                }
                else if (handshake.isResumption && handshake.resumingSession != null)
                {
                    if (handshake.resumingSession.useExtendedMasterSecret)
                    {
                        throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[0]);
                    }
                    if (!HandshakeConfig.allowLegacyResumption)
                    {
                        throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[5]);
                    }
                    handshake.isResumption = false;
                    handshake.resumingSession = null;
                    if (SSLLogger.isOn && SSLLogger.isOn(strings[6]))
                    {
                        SSLLogger.fine(strings[3]);
                    }
                }
            }
            else
            {
                if (SSLLogger.isOn && SSLLogger.isOn(strings[4]))
                {
                    SSLLogger.fine(strings[1] + HandshakeExtension.CH_EXTENDED_MASTER_SECRET.name);
                }
            }
        }

        private static final String[] strings;

        // Decodes the obfuscated message table in two passes.
        static
        {
            String[] decoded = new String[7];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '>';
            int offset = -1;
            outer:
            while (true)
            {
                int seedBase = 114;
                offset++;
                String chunk = packed.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true)
                {
                    int passCopy = pass;
                    int passSnapshot = pass;
                    char[] chars = chunk.toCharArray();
                    int charCount = chars.length;
                    int pos = 0;
                    int limit = charCount;
                    char[] target = chars;
                    int seed = seedBase;
                    int state;
                    if (charCount <= 1)
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 1;
                    }
                    while (true)
                    {
                        if (state != 0)
                        {
                            int limitCopy = limit;
                            char[] targetCopy = target;
                            int seedCopy = seed;
                            limit = limitCopy;
                            if (limitCopy <= pos)
                            {
                                String value = new String(target).intern();
                                int limitSnapshot = limit;
                                switch (passCopy)
                                {
                                    case 0:
                                        decoded[count++] = value;
                                        if ((offset += chunkLength) < packedLength)
                                        {
                                            chunkLength = packed.charAt(offset);
                                            break;
                                        }
                                        strings = decoded;
                                        break outer;
                                    default:
                                        decoded[count++] = value;
                                        if ((offset += chunkLength) < packedLength)
                                        {
                                            chunkLength = packed.charAt(offset);
                                            continue outer;
                                        }
                                        packed = "";
                                        packedLength = ""
                                                .length();
                                        chunkLength = '>';
                                        offset = -1;
                                        break;
                                }
                                seedBase = 42;
                                offset++;
                                chunk = packed.substring(offset, offset + chunkLength);
                                pass = 0;
                                break;
                            }
                            state = 0;
                            continue;
                        }
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 54;
                                    break;
                                case 1:
                                    mask = 57;
                                    break;
                                case 2:
                                    mask = 27;
                                    break;
                                case 3:
                                    mask = 84;
                                    break;
                                case 4:
                                    mask = 79;
                                    break;
                                case 5:
                                    mask = 112;
                                    break;
                                default:
                                    mask = 37;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                state = 1;
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                    }
                }
            }
        }
    }

    private static final class ServerHelloAbsence implements AbsentExtensionHandler
    {
        @Override
        public void absent(HandshakeStateContext context, HandshakeMessageType.Message message) throws IOException
        {
            ClientHandshakeState handshake = (ClientHandshakeState) context;
            if (HandshakeConfig.useExtendedMasterSecret && !HandshakeConfig.allowLegacyMasterSecret)
            {
                throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[1]);
            }
            else
            {
                if (handshake.isResumption && handshake.resumingSession != null)
                {
                    if (handshake.resumingSession.useExtendedMasterSecret)
                    {
                        throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[0]);
                    }
                    else if (HandshakeConfig.useExtendedMasterSecret && !HandshakeConfig.allowLegacyResumption && handshake.negotiatedProtocol.isTls10OrLater())
                    {
                        throw handshake.connection.fatal(HandshakeAlert.HANDSHAKE_FAILURE, strings[2]);
                    }
                }
            }
        }

        private static final String[] strings;

        // Decodes the obfuscated message table.
        static
        {
            String[] decoded = new String[3];
            int count = 0;
            String packed = "";
            int packedLength = ""
                    .length();
            char chunkLength = '>';
            int offset = -1;
            outer:
            while (true)
            {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] target = chars;
                int seed = 79;
                int state;
                if (charCount <= 1)
                {
                    state = 0;
                }
                else
                {
                    state = 1;
                }
                while (true)
                {
                    if (state == 0)
                    {
                        int seedCopy = seed;
                        char[] targetCopy = target;
                        int posCopy = pos;
                        while (true)
                        {
                            char[] out = targetCopy;
                            int outPos = posCopy;
                            int outSeed = seedCopy;
                            char current = targetCopy[posCopy];
                            int mask;
                            switch (pos % 7)
                            {
                                case 0:
                                    mask = 31;
                                    break;
                                case 1:
                                    mask = 19;
                                    break;
                                case 2:
                                    mask = 20;
                                    break;
                                case 3:
                                    mask = 90;
                                    break;
                                case 4:
                                    mask = 125;
                                    break;
                                case 5:
                                    mask = 42;
                                    break;
                                default:
                                    mask = 37;
                                    break;
                            }
                            out[outPos] = (char) (current ^ (outSeed ^ mask));
                            pos++;
                            if (seed != 0)
                            {
                                break;
                            }
                            seedCopy = seed;
                            targetCopy = target;
                            posCopy = seed;
                        }
                        state = 1;
                        continue;
                    }
                    int limitCopy = limit;
                    char[] targetCopy = target;
                    int seedCopy = seed;
                    limit = limitCopy;
                    if (limitCopy <= pos)
                    {
                        String value = new String(target).intern();
                        int limitSnapshot = limit;
                        decoded[count++] = value;
                        if ((offset += chunkLength) < packedLength)
                        {
                            chunkLength = packed.charAt(offset);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class Stringizer implements ExtensionStringizer
    {
        @Override
        public String describe(ByteBuffer buffer)
        {
            try
            {
                return new ExtendedMasterSecretSpec(buffer).toString();
            }
            catch (IOException ex)
            {
                return ex.getMessage();
            }
        }
    }
}
