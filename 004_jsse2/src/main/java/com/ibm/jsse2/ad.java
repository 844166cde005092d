package com.ibm.jsse2;

import com.ibm.security.util.LegacyAlgorithmConstraints;

import java.io.IOException;
import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import sun.security.action.GetLongAction;

class ad extends aa
{
  static final boolean ae;
  byte[] af;
  static final AlgorithmConstraints ag;
  aT ah;
  a9.d ai;
  z.b aj;
  private static final long ak = 5000L;
  final long al;
  private static final String[] cb;

  static {

    // Decodes the string table: each chunk is XORed with a per-string key and a 7-step pattern
    String[] table = new String[14];
    int count = 0;
    String enc = "";
    int encLength = enc.length();
    int chunkLength = 24;
    int pos = -1;
    int key = 126;
    boolean second = false;
    while (true)
    {
      pos++;
      char[] arrayOfChar = enc.substring(pos, pos + chunkLength).toCharArray();
      int l = 0;
      do
      {
        int mask;
        switch (l % 7)
        {
        case 0:
          mask = 105;
          break;
        case 1:
          mask = 121;
          break;
        case 2:
          mask = 51;
          break;
        case 3:
          mask = 91;
          break;
        case 4:
          mask = 11;
          break;
        case 5:
          mask = 85;
          break;
        default:
          mask = 58;
          break;
        }
        arrayOfChar[l] = (char) (arrayOfChar[l] ^ (key ^ mask));
        l++;
      }
      while (l < arrayOfChar.length);
      table[count++] = new String(arrayOfChar).intern();
      if ((pos += chunkLength) < encLength)
      {
        chunkLength = enc.charAt(pos);
        continue;
      }
      if (second) {
        break;
      }
      enc = "";
      encLength = enc.length();
      chunkLength = 124;
      pos = -1;
      key = 120;
      second = true;
    }
    cb = table;
    ae = bc.a(cb[10], false);
    if (ae)
    {
      if ((SSLLogger.isOn) && (SSLLogger.isOn(cb[9]))) {
          SSLLogger.fine(cb[1]);
      }
    }
    else if ((SSLLogger.isOn) && (SSLLogger.isOn(cb[8]))) {
          SSLLogger.fine(cb[2]);
    }
    ag = new LegacyAlgorithmConstraints
                    (cb[0],
                     new b());
  }

  ad(bf context, bb configContext)
    throws IOException
  {
    super(context, configContext);

    af = null;

    long l = ((Long)AccessController.doPrivileged(new GetLongAction(cb[7], 5000L))).longValue();

    al = (l >= 0L ? l : 5000L);

    d.put(p.CLIENT_HELLO.id, p.CLIENT_HELLO);
  }

  @Override
  void b()
    throws IOException
  {
    if ((g_2.i) && (!q))
    {
      p.a(this);

      q = true;
    }
  }

  void a(X509Certificate[] certificates)
    throws Exception
  {
    if ((W.k == 1) || (W.k == 2))
    {
      for (int i = 0; i < certificates.length; i++)
      {
        PublicKey publicKey = certificates[i].getPublicKey();
        if (publicKey == null) {
          throw new Exception(cb[5]);
        }
        if (!(publicKey instanceof ECPublicKey)) {
          continue;
        }
        ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
        if (params == null) {
          throw new Exception(cb[3]);
        }
        int groupId = a_.j.a(params).id;
        if (!a_.b(groupId, k_2)) {
          throw new Exception(cb[11]);
        }
      }
    }
  }

  void b(X509Certificate[] certificates)
    throws Exception
  {
    if ((W.o != 1) && (W.o != 2)) {
      return;
    }

    int firstGroupId = -1;
    for (int i = 0; i < certificates.length; i++)
    {
      PublicKey publicKey = certificates[i].getPublicKey();
      if (publicKey == null) {
        throw new Exception(cb[13]);
      }
      if (!(publicKey instanceof ECPublicKey)) {
        throw new Exception(cb[13]);
      }
      ECParameterSpec params = ((ECPublicKey)publicKey).getParams();
      if (params != null) {
        int groupId = a_.j.a(params).id;
        if (i == 0)
        {
          firstGroupId = groupId;
          if (!a_.b(groupId, k_2)) {
            throw new Exception(cb[12]);
          }
        }
        else if (!a_.a(groupId, firstGroupId)) {
          throw new Exception(cb[4]);
        }
      } else {
        throw new Exception(cb[6]);
      }
    }
  }
}
