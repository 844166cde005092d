package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.RecordCipher.CipherSpec;

final class TlsOutputRecord extends RecordWriter implements RecordConstants {
   private PendingRecords pendingRecords;
   private boolean fixedRecordPending;
   private ByteBuffer v2HelloRecord;
   private volatile boolean closeRequested;
   private static final String[] STRINGS;

   TlsOutputRecord(HandshakeHash handshakeHash) {
      super(handshakeHash, CipherSpec.initialSpec());
      this.fixedRecordPending = false;
      this.v2HelloRecord = null;
      this.closeRequested = false;
      this.maxFragment = 16709;
      this.version = ProtocolVersion.NONE;
   }

   @Override
   public void close() throws IOException {
      this.lock.lock();

      try {
         if (!this.closed) {
            // A queued alert postpones the close until it has been written.
            if (this.pendingRecords != null && this.pendingRecords.hasAlert()) {
               this.closeRequested = true;
               return;
            }

            super.close();
         }
      } finally {
         this.lock.unlock();
      }

   }

   @Override
   boolean isClosing() {
      return this.closed || this.closeRequested;
   }

   @Override
   void sendAlert(byte level, byte description) throws IOException {
      if (this.isClosing()) {
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[5])) {
            SSLLogger.warning(STRINGS[17] + Alert.nameOf(description));
         }

      } else {
         if (this.pendingRecords == null) {
            this.pendingRecords = new PendingRecords();
         }

         this.pendingRecords.queueAlert(level, description);
      }
   }

   @Override
   void sendHandshakeData(byte[] source, int offset, int length) throws IOException {
      if (this.isClosing()) {
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[5])) {
            SSLLogger.warning(STRINGS[6], ByteBuffer.wrap(source, offset, length));
         }

      } else {
         if (this.pendingRecords == null) {
            this.pendingRecords = new PendingRecords();
         }

         if (this.expectV2Hello) {
            this.expectV2Hello = false;
            // A first ClientHello in SSLv2 hello format is kept apart and sent ahead of the queued records.
            if (this.helloVersion == ProtocolVersion.SSL20Hello && source[offset] == HandshakeType.CLIENT_HELLO.id && source[offset + 4 + 2 + 32] == 0) {
               this.v2HelloRecord = this.wrapBuffer(source, offset + 4, length - 4);
               this.v2HelloRecord.position(2);
               SSLRecordUtil.deliver(this.v2HelloRecord);
               this.v2HelloRecord.position(0);
               return;
            }
         }

         byte handshakeType = source[offset];
         if (SSLRecordUtil.isHashable(handshakeType)) {
            SSLRecordUtil.deliver(source, offset, length);
         }

         this.pendingRecords.queueHandshake(source, offset, length);
      }
   }

   @Override
   void sendChangeCipherSpec() throws IOException {
      if (this.isClosing()) {
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[7])) {
            SSLLogger.warning(STRINGS[8]);
         }

      } else {
         if (this.pendingRecords == null) {
            this.pendingRecords = new PendingRecords();
         }

         this.pendingRecords.queueChangeCipherSpec();
      }
   }

   @Override
   void flushPending() {
      if (this.pendingRecords == null) {
         this.cipherSpec.dispose();
      } else {
         this.pendingRecords.markLastFlushed();
      }

   }

   @Override
   void scheduleHelloRequest() throws IOException {
      this.fixedRecordPending = true;
   }

   @Override
   WrapResult wrap(ByteBuffer[] sources, int offset, int length, ByteBuffer[] destinations, int destinationOffset, int destinationLength) throws IOException {
      if (this.closed) {
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[5])) {
            SSLLogger.warning(STRINGS[15]);
         }

         return null;
      } else {
         if (this.closeRequested) {
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[5])) {
               SSLLogger.warning(STRINGS[11]);
            }

            sources = null;
         }

         return this.wrapAppData(sources, offset, length, destinations[0]);
      }
   }

   private WrapResult wrapAppData(ByteBuffer[] sources, int offset, int length, ByteBuffer destination) throws IOException {
      if (this.cipherSpec.authenticator.isOverflowed()) {
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[5])) {
            SSLLogger.fine(STRINGS[2]);
         }

         throw new SSLHandshakeException(STRINGS[16]);
      } else {
         WrapResult pending = this.emitPending(destination);
         if (pending != null) {
            return pending;
         } else if (sources != null && sources.length != 0) {
            int available = 0;
            for (int i = offset; i < offset + length; ++i) {
               available += sources[i].remaining();
            }

            if (available == 0) {
               return null;
            } else {
               int destinationLimit = destination.limit();
               boolean first = true;
               int packetLeft = Math.min(16709, this.maxFragment);
               boolean more = true;
               long sequence = 0L;

               while (more) {
                  int fragmentSize;
                  if (first && this.canWrapAppData()) {
                     // The first record carries a single byte, the rest follows in the next record.
                     more = true;
                     fragmentSize = 1;
                     first = false;
                  } else {
                     more = false;
                     int sizeLimit;
                     if (packetLeft > 0) {
                        sizeLimit = Math.min(this.cipherSpec.calculateFragmentSize(packetLeft, 5), 16384);
                     } else {
                        sizeLimit = 16384;
                     }

                     fragmentSize = this.fragmentLimit(sizeLimit);
                  }

                  int recordStart = destination.position();
                  int dataStart = recordStart + 5 + this.cipherSpec.explicitNonceSize();
                  destination.position(dataStart);
                  int room = Math.min(fragmentSize, destination.remaining());
                  int written = 0;
                  int end = offset + length;

                  for (int i = offset; i < end && room > 0; ++i) {
                     int chunk = Math.min(sources[i].remaining(), room);
                     int sourceLimit = sources[i].limit();
                     sources[i].limit(sources[i].position() + chunk);
                     destination.put(sources[i]);
                     sources[i].limit(sourceLimit);
                     room -= chunk;
                     written += chunk;
                     if (room > 0) {
                        ++offset;
                        --length;
                     }
                  }

                  destination.limit(destination.position());
                  destination.position(dataStart);
                  if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[4])) {
                     SSLLogger.fine(STRINGS[3] + this.version + " " + ContentType.APPLICATION_DATA.name + STRINGS[0] + destination.remaining());
                  }

                  sequence = RecordWriter.encodeRecord(this.cipherSpec, ContentType.APPLICATION_DATA.id, destination, recordStart, destinationLimit, 5, this.version);
                  if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[13])) {
                     ByteBuffer packet = destination.duplicate();
                     packet.limit(packet.position());
                     packet.position(recordStart);
                     SSLLogger.fine(STRINGS[1], packet);
                  }

                  packetLeft -= destination.position() - recordStart;
                  destination.limit(destinationLimit);
                  if (this.splitPending) {
                     this.splitPending = false;
                  }
               }

               return new WrapResult(ContentType.APPLICATION_DATA.id, HandshakeType.NOT_APPLICABLE.id, sequence);
            }
         } else {
            return null;
         }
      }
   }

   private WrapResult emitPending(ByteBuffer destination) throws IOException {
      if (this.fixedRecordPending) {
         destination.put(FIXED_RECORD);
         if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[9])) {
            SSLLogger.fine(STRINGS[14], new Object[]{FIXED_RECORD});
         }

         this.fixedRecordPending = false;
         return new WrapResult(ContentType.ALERT.id, HandshakeType.NOT_APPLICABLE.id, -1L);
      } else if (this.v2HelloRecord != null) {
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(STRINGS[10])) {
               SSLLogger.fine(Thread.currentThread().getName() + STRINGS[12] + this.v2HelloRecord.remaining());
            }

            if (SSLLogger.isOn(STRINGS[13])) {
               SSLLogger.fine(STRINGS[1], this.v2HelloRecord);
            }
         }

         destination.put(this.v2HelloRecord);
         this.v2HelloRecord = null;
         return new WrapResult(ContentType.HANDSHAKE.id, HandshakeType.CLIENT_HELLO.id, -1L);
      } else {
         return this.pendingRecords != null ? this.pendingRecords.fillRecord(destination) : null;
      }
   }

   @Override
   boolean isIdle() {
      return !this.fixedRecordPending && this.v2HelloRecord == null && (this.pendingRecords == null || this.pendingRecords.isEmpty());
   }

   boolean canWrapAppData() {
      return !this.version.isTls11OrLater() && this.cipherSpec.isBlockCipher() && !this.splitPending && SSLConfig.allowRecordSplit;
   }

   // Decodes the string table chunk by chunk.
   static {
      String[] decoded = new String[18];
      int count = 0;
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '\u000b';
      int index = -1;
      outer:
      while (true) {
         int key = 70;
         index++;
         String chunk = packed.substring(index, index + chunkLength);
         int stage = -1;
         while (true) {
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int position = 0;
            boolean checkDone = charCount > 1;
            while (true) {
               if (checkDone) {
                  if (charCount <= position) {
                     String value = new String(chars).intern();
                     switch (stage) {
                        case 0:
                           decoded[count++] = value;
                           if ((index += chunkLength) < packedLength) {
                              chunkLength = packed.charAt(index);
                              break;
                           }
                           STRINGS = decoded;
                           break outer;
                        default:
                           decoded[count++] = value;
                           if ((index += chunkLength) < packedLength) {
                              chunkLength = packed.charAt(index);
                              continue outer;
                           }
                           packed = "";
                           packedLength = ""
                                   .length();
                           chunkLength = '\u0018';
                           index = -1;
                           break;
                     }
                     key = 10;
                     index++;
                     chunk = packed.substring(index, index + chunkLength);
                     stage = 0;
                     break;
                  }
                  checkDone = false;
                  continue;
               }
               int target = position;
               while (true) {
                  int mask;
                  switch (position % 7) {
                     case 0:
                        mask = 101;
                        break;
                     case 1:
                        mask = 106;
                        break;
                     case 2:
                        mask = 61;
                        break;
                     case 3:
                        mask = 50;
                        break;
                     case 4:
                        mask = 115;
                        break;
                     case 5:
                        mask = 127;
                        break;
                     default:
                        mask = 97;
                        break;
                  }
                  chars[target] = (char) (chars[target] ^ (key ^ mask));
                  position++;
                  if (key != 0) {
                     checkDone = true;
                     break;
                  }
                  target = key;
               }
            }
         }
      }
   }

   final class PendingRecords {
      private LinkedList<Record> records;
      private static final String[] STRINGS;

      PendingRecords() {
         this.records = new LinkedList<>();
      }

      void queueHandshake(byte[] source, int offset, int length) throws IOException {
         HandshakeRecord record = new HandshakeRecord();
         record.contentType = ContentType.HANDSHAKE.id;
         record.majorVersion = TlsOutputRecord.this.version.major;
         record.minorVersion = TlsOutputRecord.this.version.minor;
         record.cipherSpec = TlsOutputRecord.this.cipherSpec;
         record.handshakeType = source[offset];
         record.fragmentOffset = 0;
         record.fragment = new byte[length - 4];
         System.arraycopy(source, offset + 4, record.fragment, 0, length - 4);
         this.records.add(record);
      }

      void queueChangeCipherSpec() {
         Record record = new Record();
         record.contentType = ContentType.CHANGE_CIPHER_SPEC.id;
         record.majorVersion = TlsOutputRecord.this.version.major;
         record.minorVersion = TlsOutputRecord.this.version.minor;
         record.cipherSpec = TlsOutputRecord.this.cipherSpec;
         record.fragment = new byte[1];
         record.fragment[0] = 1;
         this.records.add(record);
      }

      void queueAlert(byte level, byte description) {
         Record record = new Record();
         record.contentType = ContentType.ALERT.id;
         record.majorVersion = TlsOutputRecord.this.version.major;
         record.minorVersion = TlsOutputRecord.this.version.minor;
         record.cipherSpec = TlsOutputRecord.this.cipherSpec;
         record.fragment = new byte[2];
         record.fragment[0] = level;
         record.fragment[1] = description;
         this.records.add(record);
      }

      void markLastFlushed() {
         Record last = this.records.peekLast();
         if (last != null) {
            last.flushAfter = true;
         } else {
            TlsOutputRecord.this.cipherSpec.dispose();
         }

      }

      WrapResult fillRecord(ByteBuffer destination) throws IOException {
         if (this.isEmpty()) {
            return null;
         } else {
            Record first = this.records.getFirst();
            HandshakeRecord handshake = null;
            if (first.contentType == ContentType.HANDSHAKE.id) {
               handshake = (HandshakeRecord) first;
            }

            int fragmentSize;
            if (TlsOutputRecord.this.maxFragment > 0) {
               int packetSize = Math.min(16709, TlsOutputRecord.this.maxFragment);
               fragmentSize = first.cipherSpec.calculateFragmentSize(packetSize, 5);
            } else {
               fragmentSize = 16384;
            }

            int room = TlsOutputRecord.this.fragmentLimit(fragmentSize);
            int recordStart = destination.position();
            int destinationLimit = destination.limit();
            int dataStart = recordStart + 5 + first.cipherSpec.explicitNonceSize();
            destination.position(dataStart);
            if (handshake != null) {
               int left = room;

               while (left > 0 && !this.records.isEmpty()) {
                  int messageLength = handshake.fragment.length;
                  if (handshake.fragmentOffset == 0) {
                     // A new message starts with its four byte header.
                     if (left <= 4) {
                        break;
                     }

                     destination.put(handshake.handshakeType);
                     destination.put((byte)(messageLength >> 16 & 255));
                     destination.put((byte)(messageLength >> 8 & 255));
                     destination.put((byte)(messageLength & 255));
                     left -= 4;
                  }

                  int chunk = Math.min(left, messageLength - handshake.fragmentOffset);
                  destination.put(handshake.fragment, handshake.fragmentOffset, chunk);
                  handshake.fragmentOffset += chunk;
                  if (handshake.fragmentOffset == messageLength) {
                     this.records.removeFirst();
                     // Following handshake messages under the same cipher share this record.
                     if (left > chunk && !this.records.isEmpty()) {
                        Record next = this.records.getFirst();
                        if (next.contentType != ContentType.HANDSHAKE.id || next.cipherSpec != handshake.cipherSpec) {
                           break;
                        }

                        handshake = (HandshakeRecord) next;
                     }
                  }

                  left -= chunk;
               }
            } else {
               int size = Math.min(room, first.fragment.length);
               destination.put(first.fragment, 0, size);
               this.records.removeFirst();
            }

            destination.limit(destination.position());
            destination.position(dataStart);
            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[1])) {
               SSLLogger.fine(STRINGS[4] + TlsOutputRecord.this.version + " " + ContentType.nameOf(first.contentType) + STRINGS[2] + destination.remaining());
            }

            long sequence = RecordWriter.encodeRecord(first.cipherSpec, first.contentType, destination, recordStart, destinationLimit, 5, ProtocolVersion.valueOf(first.majorVersion, first.minorVersion));
            if (first.flushAfter) {
               first.cipherSpec.dispose();
            }

            if (SSLLogger.isOn && SSLLogger.isOn(STRINGS[3])) {
               ByteBuffer packet = destination.duplicate();
               packet.limit(packet.position());
               packet.position(recordStart);
               SSLLogger.fine(STRINGS[0], packet);
            }

            destination.limit(destinationLimit);
            if (handshake != null) {
               return new WrapResult(handshake.contentType, handshake.handshakeType, sequence);
            } else {
               if (TlsOutputRecord.this.closeRequested && first.contentType == ContentType.ALERT.id) {
                  TlsOutputRecord.this.close();
               }

               return new WrapResult(first.contentType, HandshakeType.NOT_APPLICABLE.id, sequence);
            }
         }
      }

      boolean isEmpty() {
         return this.records.isEmpty();
      }

      boolean hasAlert() {
         for (Record record : this.records) {
            if (record.contentType == ContentType.ALERT.id) {
               return true;
            }
         }

         return false;
      }

      // Decodes the string table chunk by chunk.
      static {
         String[] decoded = new String[5];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '\t';
         int index = -1;
         outer:
         while (true) {
            int key = 35;
            index++;
            String chunk = packed.substring(index, index + chunkLength);
            int stage = -1;
            while (true) {
               char[] chars = chunk.toCharArray();
               int charCount = chars.length;
               int position = 0;
               boolean checkDone = charCount > 1;
               while (true) {
                  if (checkDone) {
                     if (charCount <= position) {
                        String value = new String(chars).intern();
                        switch (stage) {
                           case 0:
                              decoded[count++] = value;
                              if ((index += chunkLength) < packedLength) {
                                 chunkLength = packed.charAt(index);
                                 break;
                              }
                              STRINGS = decoded;
                              break outer;
                           default:
                              decoded[count++] = value;
                              if ((index += chunkLength) < packedLength) {
                                 chunkLength = packed.charAt(index);
                                 continue outer;
                              }
                              packed = "";
                              packedLength = "".length();
                              chunkLength = '\u0006';
                              index = -1;
                              break;
                        }
                        key = 80;
                        index++;
                        chunk = packed.substring(index, index + chunkLength);
                        stage = 0;
                        break;
                     }
                     checkDone = false;
                     continue;
                  }
                  int target = position;
                  while (true) {
                     int mask;
                     switch (position % 7) {
                        case 0:
                           mask = 19;
                           break;
                        case 1:
                           mask = 106;
                           break;
                        case 2:
                           mask = 52;
                           break;
                        case 3:
                           mask = 111;
                           break;
                        case 4:
                           mask = 110;
                           break;
                        case 5:
                           mask = 54;
                           break;
                        default:
                           mask = 120;
                           break;
                     }
                     chars[target] = (char) (chars[target] ^ (key ^ mask));
                     position++;
                     if (key != 0) {
                        checkDone = true;
                        break;
                     }
                     target = key;
                  }
               }
            }
         }
      }
   }

   private static class HandshakeRecord extends Record {
      private HandshakeRecord() {
         super();
      }

      byte handshakeType;
      int fragmentOffset;
   }

   private static class Record {
      byte contentType;
      byte majorVersion;
      byte minorVersion;
      CipherSpec cipherSpec;
      boolean flushAfter;
      byte[] fragment;

      Record() {
      }
   }
}
