/*
 * Builds and parses Kerberos GSS per-message tokens that start with a 16-byte header: two token-id
 * bytes, a flag byte, five 0xFF filler bytes, then a sequence-number field. The static factories
 * choose a concrete subclass from the key's encryption type: 17 or 18 for byte buffers or input
 * streams, and any other type is rejected with BAD_QOP. Subclasses take data through update and
 * finish with doFinal. They use buildHeader or writeHeader when producing a token, parseHeader
 * when reading one, and computeChecksum to get the checksum bytes. The stored mic and checksum
 * header are returned only when usage is 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token2 extends Krb5Token {
   protected static final byte[] tokenId;
   /**
    * The default single zero byte is kept when a constructor receives null flags, and parseHeader
    * replaces it with the byte read from an incoming token.
    */
   protected byte[] flags = new byte[]{0};
   protected static final byte[] filler;
   protected int seqNumber;
   protected MessageProp msgProp;
   protected EncryptionKey key;
   protected boolean initiator = true;
   protected byte[] mic = null;
   protected byte[] checksumHeader = null;
   protected int usage;
   private static final String[] messages;

   /**
    * The encryption type alone decides the class: 17 gives WrapToken and 18 gives
    * KerberosWrapToken, with every argument passed through unchanged.
    */
   static Krb5Token2 create(int usage, byte[] inBuf, int off, int length, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      int etype = key.getEType();
      switch(etype) {
      case 17:
         return new WrapToken(usage, inBuf, off, length, msgProp, seqNumber, initiator, key, flags);
      case 18:
         return new KerberosWrapToken(usage, inBuf, off, length, msgProp, seqNumber, initiator, key, flags);
      default:
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6], new Integer[]{new Integer(etype)});
         return null;
      }
   }

   /**
    * Works like create, but the token reads its bytes from an InputStream. Type 17 gives
    * StreamWrapToken and type 18 gives StreamWrapToken2.
    */
   static Krb5Token2 createFromStream(int usage, InputStream in, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      int etype = key.getEType();
      switch(etype) {
      case 17:
         return new StreamWrapToken(usage, in, msgProp, seqNumber, initiator, key, flags);
      case 18:
         return new StreamWrapToken2(usage, in, msgProp, seqNumber, initiator, key, flags);
      default:
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[8], new Integer[]{new Integer(etype)});
         return null;
      }
   }

   protected Krb5Token2(int usage, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] flags) throws GSSException {
      // Only usages 1, 2 and 3 pass. Any other value, such as 0 or 4, raises FAILURE with the bad
      // value in the message.
      if (usage != 1 && usage != 2 && usage != 3) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]{new Integer(usage)});
      } else {
         this.usage = usage;
      }

      if (key == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
      }

      if (msgProp == null) {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2]);
      }

      this.msgProp = msgProp;
      this.seqNumber = seqNumber;
      this.initiator = initiator;
      this.key = key;
      // A null flags argument leaves the default one-byte zero flag in place.
      if (flags != null) {
         this.flags = flags;
      }

   }

   /**
    * The mic and checksumHeader arrays are stored as given. They are what getMic and getWrapToken
    * return when usage is 3.
    */
   protected Krb5Token2(int usage, MessageProp msgProp, int seqNumber, boolean initiator, EncryptionKey key, byte[] mic, byte[] checksumHeader, byte[] flags) throws GSSException {
      this(usage, msgProp, seqNumber, initiator, key, flags);
      this.mic = mic;
      this.checksumHeader = checksumHeader;
   }

   protected byte[] buildHeader() throws GSSException {
      // Layout with a one-byte flags array: offsets 0–1 hold the token id, 2 holds the flags, 3–7
      // hold the filler and 8–15 hold the sequence field. A longer flags array would overrun the
      // 16 bytes.
      byte[] header = new byte[16];
      int pos = 0;
      System.arraycopy(tokenId, 0, header, pos, tokenId.length);
      pos += tokenId.length;
      System.arraycopy(this.flags, 0, header, pos, this.flags.length);
      pos += this.flags.length;
      System.arraycopy(filler, 0, header, pos, filler.length);
      pos += filler.length;
      byte[] encSn = new byte[4];
      writeBigEndianInt(this.seqNumber, encSn);
      // The position moves four bytes before the copy, so offsets 8–11 stay zero. The four bytes
      // from writeBigEndianInt land at offsets 12–15.
      pos += 4;
      System.arraycopy(encSn, 0, header, pos, encSn.length);
      pos += encSn.length;
      return header;
   }

   protected void writeHeader(ByteArrayOutputStream os) throws GSSException {
      // The null check comes first so that no header is built when there is no stream to write to.
      if (os == null) {
         I18NException.throwIllegalArgumentException(messages[16]);
      }

      byte[] header = this.buildHeader();
      os.write(header, 0, header.length);
   }

   protected ChecksumResult parseHeader(byte[] inToken) throws Exception {
      byte[] header = new byte[16];
      // Copies the first 16 bytes unchanged for the checksum result. An input shorter than 16
      // bytes makes System.arraycopy throw before any field is checked.
      System.arraycopy(inToken, 0, header, 0, header.length);
      int pos = 0;
      byte[] temp = new byte[tokenId.length];

         System.arraycopy(inToken, pos, temp, 0, tokenId.length);
         // A token whose first two bytes differ from the token id is reported as DEFECTIVE_TOKEN.
         if (!Arrays.equals(temp, tokenId)) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[4]);
         }

      pos += tokenId.length;
      temp = new byte[1];
      System.arraycopy(inToken, pos, temp, 0, 1);
      this.flags = temp;
      ++pos;
      // The filler bytes are skipped without being checked, so pos reaches 8 here.
      pos += filler.length;
      // The eight bytes at offsets 8–15 form the sequence field that is returned to the caller.
      temp = new byte[8];
      System.arraycopy(inToken, pos, temp, 0, 8);
      pos += 8;
      int checksumLength = 0;
      int etype = this.key.getEType();
      // The checksum after the header is 12 bytes for encryption types 17 and 18, and 8 bytes for
      // any other type.
      if (etype == 17) {
         checksumLength = 12;
      } else if (etype == 18) {
         checksumLength = 12;
      } else {
         checksumLength = 8;
      }

         // For example, with type 17 the checksum occupies offsets 16–27. A 28-byte token passes
         // this check, while a 27-byte token fails it with FAILURE.
         if (pos + checksumLength > inToken.length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3]);
         }

      byte[] checksum = new byte[checksumLength];
      System.arraycopy(inToken, pos, checksum, 0, checksumLength);
      pos += checksumLength;
      // The result holds the encryption type, the raw 16-byte header, the eight sequence bytes,
      // the checksum and the flag byte just read.
      return new ChecksumResult(etype, header, temp, checksum, this.flags);
   }

   byte[] getMic() throws GSSException {
      // Only usage 3 has a stored mic, and it stays null if the shorter constructor was used.
      // Other usages raise UNAVAILABLE.
      if (this.usage == 3) {
         return this.mic;
      }

      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[5], new Integer[]{new Integer(this.usage)});
      return null;
   }

   int getSeqNumber() {
      return this.seqNumber;
   }

   MessageProp getMsgProp() {
      return this.msgProp;
   }

   byte[] getWrapToken() throws GSSException {
      // Same usage rule as getMic, but returns the stored checksum header.
      if (this.usage == 3) {
         return this.checksumHeader;
      }

      I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[7], new Integer[]{new Integer(this.usage)});
      return null;
   }

   abstract void update(byte[] data, int offset, int length) throws GSSException;

   abstract byte[] doFinal() throws GSSException;

   protected byte[] checksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean includeDataLen) throws GSSException {
      return this.computeChecksum(header, data, key, usage, includeDataLen);
   }

   /**
    * ChecksumCalculator does the actual work; checksum simply delegates here. When debug level 10
    * is on, the thread name, header, data, checksum and usage are logged.
    */
   protected byte[] computeChecksum(byte[] header, byte[] data, EncryptionKey key, int usage, boolean includeDataLen) throws GSSException {
      ChecksumCalculator cc = new ChecksumCalculator(header, data, key, includeDataLen, usage);
      byte[] checksum = cc.calculate();
      if (Krb5Debug2.on(10)) {
         String s = messages[11] + Thread.currentThread().getName();
         Krb5Debug2.out(10, s + messages[14]);
         s = messages[9];
         Krb5Debug2.out(10, s);
         Krb5Debug2.out(10, header);
         s = messages[12];
         Krb5Debug2.out(10, s);
         Krb5Debug2.out(10, data);
         s = messages[10];
         Krb5Debug2.out(10, s);
         Krb5Debug2.out(10, checksum);
         s = messages[13];
         Krb5Debug2.out(10, s + usage);
      }

      return checksum;
   }

   static {
      // Builds seventeen message strings at class load, and the methods above index them from 0 to
      // 16.
      messages = new String[]{
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode("")
      };
      tokenId = new byte[]{4, 4};
      // The five 0xFF bytes fill offsets 3–7 of every header that buildHeader makes.
      filler = new byte[]{(byte)255, (byte)255, (byte)255, (byte)255, (byte)255};
   }

   // XOR-decodes an obfuscated message string with a repeating five-value mask.
   private static String decode(String encoded) {
      // The mask depends on the character's position modulo 5. For example, index 7 gives 7 % 5 =
      // 2, so that character is XORed with 6. The result is interned.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
         case 0:
            mask = 103;
            break;
         case 1:
            mask = 50;
            break;
         case 2:
            mask = 6;
            break;
         case 3:
            mask = 124;
            break;
         default:
            mask = 78;
            break;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }
      return new String(chars).intern();
   }
}
