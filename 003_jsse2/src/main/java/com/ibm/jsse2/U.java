package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLProtocolException;

final class U
{
    static final af a = new d();
    static final o.b b = new c();
    static final Y c = new b();
    static final af d = new i();
    static final o.b e_2 = new h();
    static final Y f = new g();
    static final aZ g_2 = new f();

    static final class e implements o.c
    {
        static final e a;

        private e()
        {
        }

        private e(ByteBuffer buffer) throws IOException
        {
            if (buffer.hasRemaining())
            {
                throw new SSLProtocolException(b[1]);
            }
        }

        @Override
        public String toString()
        {
            return b[0];
        }

        private static final String[] b;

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
                        b = decoded;
                        a = new e();
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class d implements af
    {
        @Override
        public byte[] a(I context, p.a message) throws IOException
        {
            ab handshake = (ab) context;
            if (handshake.h.a(o.CH_EXTENDED_MASTER_SECRET) && aJ.t && handshake.g_2.r.d())
            {
                if (handshake.o != null && !handshake.o.f)
                {
                    return null;
                }
                byte[] extensionData = new byte[0];
                handshake.J.put(o.CH_EXTENDED_MASTER_SECRET, e.a);
                return extensionData;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(a[1]))
            {
                SSLLogger.fine(a[0]);
            }
            return null;
        }

        private static final String[] a;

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
                        a = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class c implements o.b
    {
        @Override
        public void a(I context, p.a message, ByteBuffer buffer) throws IOException
        {
            ad handshake = (ad) context;

            if (handshake.h.a(o.CH_EXTENDED_MASTER_SECRET) && aJ.t && handshake.w.d())
            {
                try
                {
                    new e(buffer);
                }
                catch (IOException ex)
                {
                    throw handshake.g_2.a(com.ibm.jsse2.g.UNEXPECTED_MESSAGE, ex);
                }

                if (handshake.r && handshake.s != null)
                {
                    if (!handshake.s.f)
                    {
                        handshake.r = false;
                        handshake.s = null;
                        if (SSLLogger.isOn && SSLLogger.isOn(a[2]))
                        {
                            SSLLogger.fine(a[0]);
                        }
                    }
                }
                handshake.J.put(o.CH_EXTENDED_MASTER_SECRET, e.a);
            }
            else
            {
                if (SSLLogger.isOn && SSLLogger.isOn(a[3]))
                {
                    SSLLogger.fine(a[1] + o.CH_EXTENDED_MASTER_SECRET.name);
                }
            }
        }

        private static final String[] a;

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
                                        a = decoded;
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

    private static final class i implements af
    {
        @Override
        public byte[] a(I context, p.a message) throws IOException
        {
            ad handshake = (ad) context;
            if (handshake.o.f)
            {
                byte[] extensionData = new byte[0];
                handshake.J.put(o.SH_EXTENDED_MASTER_SECRET, e.a);
                return extensionData;
            }
            else
            {
                return null;
            }
        }
    }

    private static final class h implements o.b
    {
        @Override
        public void a(I context, p.a message, ByteBuffer buffer) throws IOException
        {
            ab handshake = (ab) context;
            e requested = (e) handshake.J.get(o.CH_EXTENDED_MASTER_SECRET);
            if (requested == null)
            {
                throw handshake.g_2.a(com.ibm.jsse2.g.UNSUPPORTED_EXTENSION, a[1]);
            }
            else
            {
                try
                {
                    new e(buffer);
                }
                catch (IOException ex)
                {
                    throw handshake.g_2.a(com.ibm.jsse2.g.UNEXPECTED_MESSAGE, ex);
                }

                if (handshake.r && handshake.s != null && !handshake.s.f)
                {
                    throw handshake.g_2.a(com.ibm.jsse2.g.UNSUPPORTED_EXTENSION, a[0]);
                }
                else
                {
                    handshake.J.put(o.SH_EXTENDED_MASTER_SECRET, e.a);
                }
            }
        }

        private static final String[] a;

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
                        a = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class b implements Y
    {
        @Override
        public void a(I context, p.a message) throws IOException
        {
            ad handshake = (ad) context;
            if (handshake.h.a(o.CH_EXTENDED_MASTER_SECRET) && aJ.t)
            {
                if (handshake.w.d() && !aJ.v)
                {
                    throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[2]);
                }
                else if (handshake.r && handshake.s != null)
                {
                    if (handshake.s.f)
                    {
                        throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[0]);
                    }
                    if (!aJ.u)
                    {
                        throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[5]);
                    }
                    handshake.r = false;
                    handshake.s = null;
                    if (SSLLogger.isOn && SSLLogger.isOn(a[6]))
                    {
                        SSLLogger.fine(a[3]);
                    }
                }
            }
            else
            {
                if (SSLLogger.isOn && SSLLogger.isOn(a[4]))
                {
                    SSLLogger.fine(a[1] + o.CH_EXTENDED_MASTER_SECRET.name);
                }
            }
        }

        private static final String[] a;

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
                                        a = decoded;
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

    private static final class g implements Y
    {
        @Override
        public void a(I context, p.a message) throws IOException
        {
            ab handshake = (ab) context;
            if (aJ.t && !aJ.v)
            {
                throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[1]);
            }
            else
            {
                if (handshake.r && handshake.s != null)
                {
                    if (handshake.s.f)
                    {
                        throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[0]);
                    }
                    else if (aJ.t && !aJ.u && handshake.w.d())
                    {
                        throw handshake.g_2.a(com.ibm.jsse2.g.HANDSHAKE_FAILURE, a[2]);
                    }
                }
            }
        }

        private static final String[] a;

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
                        a = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }
    }

    private static final class f implements aZ
    {
        @Override
        public String a(ByteBuffer buffer)
        {
            try
            {
                return new e(buffer).toString();
            }
            catch (IOException ex)
            {
                return ex.getMessage();
            }
        }
    }
}
