/*
 * Parses, stores and serialises the extensions block of a handshake message. The parsing
 * constructor walks id/length/body entries from a ByteBuffer. It keeps bodies claimed by an
 * allowed extension in extensionData and, when logging was on, every body in rawExtensions. onLoad
 * and onTrade then pass stored bodies or absence notices to each extension's handlers. produce and
 * reproduce fill extensionData for an outgoing message and keep totalLength equal to its encoded
 * size, which write then emits. Log and alert texts come from the messages table that the static
 * initializer builds once.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class HelloExtensions {

   /**
    * The message these extensions belong to; its handshake type drives id lookups, and it is
    * handed to every extension handler.
    */
   private final HandshakeMessage context;
   /**
    * Encoded body per extension; the LinkedHashMap keeps insertion order, which toString follows,
    * while write uses enum order instead.
    */
   private Map<SSLExtension, byte[]> extensionData = new LinkedHashMap();
   /**
    * Running byte count of the whole block: it starts at 2 for the outer length field and grows by
    * 4 plus the body length per extension.
    */
   private int totalLength;
   /**
    * Every parsed body by numeric id in wire order, unconsumed ones included; null when
    * SSLLogger.isOn was false at construction, in which case unconsumed bodies are skipped and not
    * kept.
    */
   private final Map<Integer, byte[]> rawExtensions;
   private static final String[] messages;


   /**
    * Used for an outgoing message; fill it through produce or reproduce before calling write.
    */
   HelloExtensions(HandshakeMessage context) {
      this.rawExtensions = (Map)(SSLLogger.isOn?new LinkedHashMap():null);
      this.context = context;
      this.totalLength = 2;
   }

   HelloExtensions(HandshakeMessage context, ByteBuffer m, SSLExtension[] suppExts) throws IOException {
      this.rawExtensions = (Map)(SSLLogger.isOn?new LinkedHashMap():null);
      this.context = context;
      // The leading field counts the bytes of all entries, and 2 is added so totalLength matches
      // what produce-built instances hold. Example: a field of 10 holding one 6-byte extension
      // gives totalLength 12, and remaining drops to 0 after one pass.
      int remaining = HandshakeReader.readUint16(m);
      this.totalLength = remaining + 2;

      while(true) {
         if(remaining > 0) {
            int extId = HandshakeReader.readUint16(m);
            int extLen = HandshakeReader.readUint16(m);
            // Checked against the buffer rather than against remaining, so the copy or skip below
            // never runs past the buffer end.
            if(extLen > m.remaining()) {
               throw context.handshakeContext.connectionContext.fatal(Alert.ILLEGAL_PARAMETER, messages[21] + extId + messages[11]);
            }

            boolean isSupported = true;
            HandshakeType hsType = context.getHandshakeType();
            // Ids that SSLExtension knows but does not define for this message type are not
            // accepted. In a ServerHello, supported_groups only draws a warning and is ignored,
            // while any other such id raises a fatal alert. In other messages such ids are
            // silently skipped. Ids unknown to SSLExtension bypass this test.
            if(SSLExtension.isSupported(extId) && SSLExtension.find(hsType, extId) == null) {
               if(extId != SSLExtension.CH_SUPPORTED_GROUPS.id || hsType != HandshakeType.SERVER_HELLO) {
                  if(hsType == HandshakeType.SERVER_HELLO) {
                     throw context.handshakeContext.connectionContext.fatal(Alert.UNSUPPORTED_EXTENSION, messages[3] + extId + messages[0] + hsType.name);
                  }

                  isSupported = false;
               } else {
                  isSupported = false;
                  if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                     SSLLogger.warning(messages[6]);
                  }
               }
            }

            boolean isConsumed = false;
            if(isSupported) {
               // The first allowed extension with this id and a load consumer takes the bytes; a
               // match defined for another handshake type aborts with UNSUPPORTED_EXTENSION.
               for(SSLExtension ex : suppExts) {
                  if(ex.id == extId && ex.onLoadConsumer != null) {
                     if(ex.handshakeType != hsType) {
                        throw context.handshakeContext.connectionContext.fatal(Alert.UNSUPPORTED_EXTENSION, messages[13] + extId + messages[9] + hsType.name);
                     }

                     byte[] extData = new byte[extLen];
                     // Reading the body advances the buffer to the next entry header.
                     m.get(extData);
                     this.extensionData.put(ex, extData);
                     if(this.rawExtensions != null) {
                        this.rawExtensions.put(Integer.valueOf(extId), extData);
                     }

                     isConsumed = true;
                     break;
                  }
               }
            }

            // Extensions that were not consumed are kept raw for debug output, or skipped.
            if(!isConsumed && this.rawExtensions != null) {
               byte[] extData = new byte[extLen];
               m.get(extData);
               this.rawExtensions.put(Integer.valueOf(extId), extData);
               if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
                  SSLLogger.fine(messages[23], new Object[]{formatExtension(extId, extData)});
               }
            } else if(!isConsumed) {
               // Skipping keeps the buffer aligned; without it the next readUint16 would read from
               // inside this body.
               m.position(m.position() + extLen);
            }

            // Four bytes for the id and length fields, plus the body.
            remaining -= 4 + extLen;
            continue;
         }

         return;
      }
   }

   /**
    * Null when the extension was neither parsed nor produced.
    */
   byte[] getExtension(SSLExtension type) {
      return this.extensionData.get(type);
   }

   /**
    * Walks the given extensions in array order. Ones whose supports() rejects the negotiated
    * version are skipped; all pass while protocolVersion is null. Absent ones run their absence
    * handler if they have one, present ones without a load consumer only warn, and the rest get
    * their body wrapped in a fresh buffer.
    */
   void onLoad(HandshakeContext context, SSLExtension[] extensions) throws IOException {
      for(SSLExtension extension : extensions) {
         if(context.protocolVersion != null && !extension.supports(context.protocolVersion)) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[19])) {
               SSLLogger.fine(messages[18] + extension.name);
            }
         } else if(!this.extensionData.containsKey(extension)) {
            if(extension.onLoadAbsence != null) {
               extension.loadAbsence(context, this.context);
            } else if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[25] + extension.name);
            }
         } else if(extension.onLoadConsumer == null) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.warning(messages[15] + extension.name);
            }
         } else {
            ByteBuffer m = ByteBuffer.wrap(this.extensionData.get(extension));
            extension.consume(context, this.context, m);
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[24] + extension.name);
            }
         }
      }

   }

   /**
    * Same walk as onLoad but for the trade handlers and without the version filter; present
    * extensions are traded without passing the body.
    */
   void onTrade(HandshakeContext context, SSLExtension[] extensions) throws IOException {
      for(SSLExtension extension : extensions) {
         if(!this.extensionData.containsKey(extension)) {
            if(extension.onTradeAbsence != null) {
               extension.tradeAbsence(context, this.context);
            } else if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[20] + extension.name);
            }
         } else if(extension.onTradeConsumer == null) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.warning(messages[2] + extension.name);
            }
         } else {
            extension.trade(context, this.context);
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[16] + extension.name);
            }
         }
      }

   }

   /**
    * Bodies already present are left alone, so repeated calls never count an extension twice in
    * totalLength; a null result means the producer sends nothing.
    */
   void produce(HandshakeContext context, SSLExtension[] extensions) throws IOException {
      for(SSLExtension extension : extensions) {
         if(this.extensionData.containsKey(extension)) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[8] + extension.name);
            }
         } else if(extension.networkProducer == null) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.warning(messages[17] + extension.name);
            }
         } else {
            byte[] encoded = extension.produce(context, this.context);
            if(encoded != null) {
               this.extensionData.put(extension, encoded);
               this.totalLength += encoded.length + 4;
            } else if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[10] + extension.name);
            }
         }
      }

   }

   /**
    * Unlike produce, this reruns the producers of extensions already present and swaps their
    * bodies. Example: replacing a 6-byte body with a 10-byte one subtracts 10, then adds 14, a net
    * gain of 4.
    */
   void reproduce(HandshakeContext context, SSLExtension[] extensions) throws IOException {
      for(SSLExtension extension : extensions) {
         if(extension.networkProducer == null) {
            if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.warning(messages[14] + extension.name);
            }
         } else {
            byte[] encoded = extension.produce(context, this.context);
            if(encoded != null) {
               if(this.extensionData.containsKey(extension)) {
                  byte[] oldEncoded = this.extensionData.replace(extension, encoded);
                  if(oldEncoded != null) {
                     this.totalLength -= oldEncoded.length + 4;
                  }

                  this.totalLength += encoded.length + 4;
               } else {
                  this.extensionData.put(extension, encoded);
                  this.totalLength += encoded.length + 4;
               }
            } else if(SSLLogger.isOn && SSLLogger.isOn(messages[1])) {
               SSLLogger.fine(messages[4] + extension.name);
            }
         }
      }

   }

   /**
    * Zero when nothing is stored, so write emits no length field at all; otherwise, for example,
    * one 6-byte body gives 12.
    */
   int getEncodedLength() {
      return this.extensionData.isEmpty()?0:this.totalLength;
   }

   void write(HandshakeOutput m) throws IOException {
      int totalLen = this.getEncodedLength();
      if(totalLen != 0) {
         // The length field excludes its own two bytes.
         m.putInt16(totalLen - 2);

         // Output follows SSLExtension declaration order, not the order in which extensions were
         // added.
         for(SSLExtension type : SSLExtension.values()) {
            byte[] encoded = this.extensionData.get(type);
            if(encoded != null) {
               m.putInt16(type.id);
               m.putBytes(encoded);
            }
         }

      }
   }

   @Override
   public String toString() {
      if(!this.extensionData.isEmpty() || this.rawExtensions != null && !this.rawExtensions.isEmpty()) {
         StringBuilder builder = new StringBuilder(512);
         SSLExtension extension;
         // The raw map wins when it has entries, since it also holds bodies no consumer took; ids
         // known for this handshake type are described by their extension, others as hex.
         if(this.rawExtensions != null && !this.rawExtensions.isEmpty()) {
            for(Map.Entry<Integer, byte[]> e : this.rawExtensions.entrySet()) {
               extension = SSLExtension.find(this.context.getHandshakeType(), e.getKey().intValue());
               if(builder.length() != 0) {
                  builder.append(messages[22]);
               }

               if(extension != null) {
                  builder.append(extension.describe(ByteBuffer.wrap(e.getValue())));
               } else {
                  builder.append(formatExtension(e.getKey().intValue(), e.getValue()));
               }
            }

            return builder.toString();
         } else {
            // Without raw data, stored bodies are described in insertion order.
            for(Map.Entry<SSLExtension, byte[]> en : this.extensionData.entrySet()) {
               if(builder.length() != 0) {
                  builder.append(messages[7]);
               }

               extension = en.getKey();
               builder.append(extension.describe(ByteBuffer.wrap(en.getValue())));
            }

            return builder.toString();
         }
      } else {
         return messages[5];
      }
   }

   /**
    * Renders an id that has no describer as its name, numeric id and hex dump, using pattern
    * messages[12] under the English locale; the dump is passed through StringUtil.stripLines.
    */
   private static String formatExtension(int id, byte[] data) {
      String name = SSLExtension.nameOf(id);
      MessageFormat fmt = new MessageFormat(messages[12], Locale.ENGLISH);
      HexDumpEncoder hexEncoder = new HexDumpEncoder();
      String encoded = hexEncoder.encodeBuffer(data);
      return fmt.format(new Object[]{name, Integer.valueOf(id), StringUtil.stripLines(encoded)});
   }

   static {
      // Decodes the obfuscated message table.
      String[] decoded = new String[26];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      // Each part follows one char giving its length; the first length is this constant, and
      // offset starts at -1 because each part is read after an increment that steps over its
      // length char.
      char partLength = 29;
      int offset = -1;

      outer:
      while(true) {
         // Parts of the first data section use key 32; the second section, set up below, uses key
         // 84.
         int key = 32;
         offset++;
         String part = data.substring(offset, offset + partLength);
         int stage = -1;

         while(true) {
            char[] chars = part.toCharArray();
            int pos = 0;
            do {
               int mask;
               // Each char is XORed with key ^ mask, the mask cycling through seven values by
               // position within the part.
               switch(pos % 7) {
               case 0:
                  mask = 63;
                  break;
               case 1:
                  mask = 40;
                  break;
               case 2:
                  mask = 23;
                  break;
               case 3:
                  mask = 22;
                  break;
               case 4:
                  mask = 44;
                  break;
               case 5:
                  mask = 68;
                  break;
               default:
                  mask = 51;
                  break;
               }

               chars[pos] = (char)(chars[pos] ^ (key ^ mask));
               pos++;
            } while(pos < chars.length);

            String value = new String(chars).intern();
            // Stage -1 handles the first section and, when it runs out, switches data to the
            // second section with a first length of 20. Stage 0 handles the second section and,
            // when that ends, publishes the table to messages.
            switch(stage) {
            case 0:
               decoded[count++] = value;
               if((offset += partLength) < dataLength) {
                  partLength = data.charAt(offset);
                  break;
               }

               messages = decoded;
               break outer;
            default:
               decoded[count++] = value;
               if((offset += partLength) < dataLength) {
                  partLength = data.charAt(offset);
                  continue outer;
               }

               data = "";
               dataLength = data.length();
               partLength = 20;
               offset = -1;
               break;
            }

            key = 84;
            offset++;
            part = data.substring(offset, offset + partLength);
            stage = 0;
         }
      }
   }
}
