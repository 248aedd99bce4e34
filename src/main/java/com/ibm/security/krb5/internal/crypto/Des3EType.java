/*
 * Implements a Kerberos-style encryption type with a 24-byte key, an 8-byte block cipher and a
 * 20-byte keyed digest. encrypt and decrypt each derive two keys from the base key and a usage
 * number through deriveKey: one for the cipher in des3encrypt and one for the MAC in hmacSha1. The
 * wire format is the encrypted (confounder + plaintext + zero padding) followed by the MAC of the
 * unencrypted block. decrypt does not return its plaintext; it stores it in an instance field that
 * decryptedData later returns, so the two calls must be made in that order. stringToKey turns a
 * password into a base key by n-folding, expanding with makeKey and then deriving.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingSelector;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType {
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   public static final byte KD_CHECKSUM = -103;
   /**
    * KD_ENCRYPTION (0xAA) and KD_INTEGRITY (0x55) are written as the fifth byte after the 4-byte
    * usage, so one usage yields two different derived keys.
    */
   public static final byte KD_ENCRYPTION = -86;
   public static final byte KD_INTEGRITY = 85;
   public static final int KEY_SIZE = 24;
   /**
    * Twenty-one bytes are three groups of 7, which makeKey expands to KEY_SIZE by adding one byte
    * per group: 3 × 8 = 24.
    */
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   public static final int SHA1_DIGEST_SIZE = 20;
   /**
    * Derivation constant that stringToKey uses as the final step after n-folding the password.
    */
   private static final byte[] KERBEROS = new byte[0];
   /**
    * Used wherever the caller passes a null ivec, so a null IV and an explicit all-zero one give
    * the same output.
    */
   private static final byte[] ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Prefix for debug output only; set once by the static initializer.
    */
   private static String DES3 = null;
   /**
    * Holds the plaintext from the latest successful decrypt on this instance; a later decrypt
    * replaces it, so callers must read it through decryptedData first.
    */
   private byte[] decrypted = null;
   private static final String[] strings;

   @Override
   public int eType() {
      return 16;
   }

   @Override
   public final byte[] decryptedData(byte[] ciphertext) {
      // Ignores its argument and returns whatever the previous decrypt stored, or null if none
      // succeeded yet.
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      return BLOCK_SIZE;
   }

   @Override
   public int minimumPadSize() {
      return 0;
   }

   @Override
   public int blockSize() {
      return BLOCK_SIZE;
   }

   @Override
   public byte[] calculateChecksum(byte[] data, int usage) throws KrbCryptoException {
      return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 16;
   }

   @Override
   public int keySize() {
      return KEY_SIZE;
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[36]);
      return null;
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[35]);
   }

   @Override
   public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[10]);
      return null;
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException(strings[9]);
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      // A null ivec here becomes ZERO_IV inside the four-argument overload.
      this.decrypt(ciphertext, key, null, usage);
   }

   @Override
   public final void decrypt(byte[] ciphertext, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug d = new Krb5Debug(strings[44] + Thread.currentThread().getName() + strings[37]);
         d.out(Krb5Debug.CRYPTO, DES3 + strings[42] + usage);
      }

         // Validation runs before the length test, so null data or a key that is not 24 bytes is
         // reported before ciphertext.length is read.
         this.checkInputs(ciphertext, key, ivec, usage);
         // The last 20 bytes are always the MAC, so anything shorter cannot hold one.
         if (ciphertext.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(strings[43]);
         }

         if (ivec == null) {
            ivec = ZERO_IV;
         }

         byte[] localKey = null;
         byte[] ki = null;

         try {
            // Five bytes: intToBytesMSBF fills the first four with the usage and index 4 selects
            // the key kind. For usage 3 this is 00 00 00 03 AA for the cipher key, then 00 00 00
            // 03 55 for the MAC key.
            byte[] ud = new byte[5];
            intToBytesMSBF(usage, ud);
            // For a 44-byte ciphertext, edl is 24: bytes 0 to 23 are decrypted and bytes 24 to 43
            // are the received MAC.
            int edl = ciphertext.length - SHA1_DIGEST_SIZE;
            byte[] encryptedData = new byte[edl];
            System.arraycopy(ciphertext, 0, encryptedData, 0, edl);
            ud[4] = KD_ENCRYPTION;
            localKey = deriveKey(key, ud);
            byte[] decryptedData = des3encrypt(encryptedData, ivec, localKey, Cipher.DECRYPT_MODE);
            byte[] receivedHmac = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(ciphertext, edl, receivedHmac, 0, SHA1_DIGEST_SIZE);
            ud[4] = KD_INTEGRITY;
            ki = deriveKey(key, ud);
            // The MAC is recomputed over the decrypted block including its confounder and padding,
            // matching encrypt, which hashes the block before enciphering it.
            byte[] computedHmac = hmacSha1(decryptedData, ki);
            if (!MessageDigest.isEqual(computedHmac, receivedHmac)) {
               if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                  Krb5Debug d = new Krb5Debug(strings[39] + Thread.currentThread().getName() + strings[38]);
                  d.out(Krb5Debug.CRYPTO, DES3 + strings[40]);
                  d.out(Krb5Debug.CRYPTO, DES3 + strings[45] + (new HexDumpEncoder()).encodeBuffer(receivedHmac));
               }

               // A MAC mismatch stops decryption before any plaintext is stored, so decrypted
               // keeps its previous value.
               throw new KrbApErrException(31);
            }

            // The MAC has matched, but the block must still hold at least the 8-byte confounder
            // that is stripped next.
            if (decryptedData.length < BLOCK_SIZE) {
               throw new KrbApErrException(31, strings[48], null);
            }

            // Only the confounder is removed; zero padding added by encrypt stays. A 13-byte
            // message travels as 24 enciphered bytes and comes back as 16 bytes ending in 3 zeros.
            byte[] trimmedData = new byte[decryptedData.length - BLOCK_SIZE];
            System.arraycopy(decryptedData, BLOCK_SIZE, trimmedData, 0, trimmedData.length);
            this.decrypted = trimmedData;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
               Krb5Debug d = new Krb5Debug(strings[46] + Thread.currentThread().getName() + strings[41]);
               d.out(Krb5Debug.CRYPTO, DES3 + strings[47]);
               d.out(Krb5Debug.CRYPTO, this.decrypted);
            }
         } catch (KrbCryptoException e) {
            throw e;
         } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
         } finally {
            // Derived keys are zeroed on every exit path; each can still be null if derivation
            // failed before it was assigned.
            if (localKey != null) {
               Arrays.fill(localKey, (byte)0);
            }

            if (ki != null) {
               Arrays.fill(ki, (byte)0);
            }

         }
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, int usage) throws KrbCryptoException {
      // A null ivec becomes ZERO_IV in the four-argument overload.
      return this.encrypt(plaintext, key, null, usage);
   }

   @Override
   public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug d = new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[25]);
         d.out(Krb5Debug.CRYPTO, DES3 + strings[22] + usage);
      }

      this.checkInputs(plaintext, key, ivec, usage);
      if (ivec == null) {
         ivec = ZERO_IV;
      }

      byte[] ke = null;
      byte[] ki = null;

      try {
         byte[] ud = new byte[5];
         intToBytesMSBF(usage, ud);
         // The same 5-byte buffer is reused: byte 4 is switched between the two derivations so ke
         // and ki differ only by that selector.
         ud[4] = KD_ENCRYPTION;
         ke = deriveKey(key, ud);
         ud[4] = KD_INTEGRITY;
         ki = deriveKey(key, ud);
         int paddingLength = 0;
         // Pads to a multiple of BLOCK_SIZE: a 13-byte plaintext has modulo 5 and gets 3 pad
         // bytes, while a 16-byte one gets none.
         int modulo = plaintext.length % BLOCK_SIZE;
         if (modulo != 0) {
            paddingLength = BLOCK_SIZE - modulo;
         }

         // A fresh random block placed first, so equal plaintexts under the same key and IV give
         // different ciphertexts. decrypt strips exactly this many bytes.
         byte[] confounder = ConfounderGenerator.generate(BLOCK_SIZE);
         // 8 + 13 + 3 = 24 bytes for the 13-byte example, always a multiple of BLOCK_SIZE.
         int inclusivePlaintextLength = confounder.length + plaintext.length + paddingLength;
         byte[] inclusivePlaintext = new byte[inclusivePlaintextLength];

         System.arraycopy(confounder, 0, inclusivePlaintext, 0, confounder.length);
         System.arraycopy(plaintext, 0, inclusivePlaintext, confounder.length, plaintext.length);
         if (paddingLength != 0) {
            Arrays.fill(inclusivePlaintext, confounder.length + plaintext.length, inclusivePlaintext.length, (byte)0);
         }

         byte[] encryptedData = des3encrypt(inclusivePlaintext, ivec, ke, Cipher.ENCRYPT_MODE);
         // The MAC covers the unencrypted block, which is what decrypt recomputes after
         // deciphering.
         byte[] mac = hmacSha1(inclusivePlaintext, ki);
         // Output is ciphertext then the 20-byte MAC; the 13-byte example gives 24 + 20 = 44
         // bytes.
         byte[] result = new byte[encryptedData.length + mac.length];
         System.arraycopy(encryptedData, 0, result, 0, encryptedData.length);
         System.arraycopy(mac, 0, result, encryptedData.length, mac.length);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug d = new Krb5Debug(strings[23] + Thread.currentThread().getName() + strings[27]);
            d.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
            d.out(Krb5Debug.CRYPTO, result);
         }

         return result;
      } catch (KrbCryptoException e) {
         throw e;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      } finally {
         if (ke != null) {
            Arrays.fill(ke, (byte)0);
         }

         if (ki != null) {
            Arrays.fill(ki, (byte)0);
         }

      }
   }

   /**
    * Shared precondition check for encrypt and decrypt. Data and key must be non-null, the key
    * exactly 24 bytes, and an IV, when given, exactly 8 bytes.
    */
   private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
      if (data == null) {
         I18NException.throwIllegalArgumentException(strings[31]);
      }

      if (key == null) {
         I18NException.throwIllegalArgumentException(strings[32]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[34], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
      }

      if (ivec != null && ivec.length != BLOCK_SIZE) {
         I18NException.throwIllegalArgumentException(strings[33], new Integer[]{new Integer(BLOCK_SIZE), new Integer(ivec.length)});
      }

   }

   /**
    * Runs the cipher named by strings[11] in either direction, chosen by mode. encrypt, decrypt
    * and deriveKey all reach the block cipher only through here.
    */
   public static final byte[] des3encrypt(byte[] plaintext, byte[] ivec, byte[] key, int mode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[11]);
         SecretKeySpec keyspec = new SecretKeySpec(key, strings[15]);
         if (ivec == null) {
            ivec = ZERO_IV;
         }

         // A new SecureRandom is passed on each call. A null ivec has already been replaced by the
         // zero IV, so callers may omit it.
         cipher.init(mode, keyspec, new IvParameterSpec(ivec), new SecureRandom());
         byte[] output = cipher.doFinal(plaintext);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug d = new Krb5Debug(strings[12] + Thread.currentThread().getName() + strings[13]);
            d.out(Krb5Debug.CRYPTO, DES3 + strings[14]);
            d.out(Krb5Debug.CRYPTO, output);
         }

         return output;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes the keyed digest of body and insists that it be exactly 20 bytes, since encrypt
    * appends it and decrypt slices that many bytes off the end.
    */
   static final byte[] hmacSha1(byte[] body, byte[] key) throws KrbCryptoException {
      byte[] digest = null;

      try {
         Mac mac = Mac.getInstance(strings[18]);
         SecretKeySpec keyspec = new SecretKeySpec(key, strings[16]);
         mac.init(keyspec);
         mac.update(body);
         digest = mac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      // A provider returning another length is rejected rather than producing a ciphertext that
      // decrypt would split at the wrong place.
      if (digest.length != SHA1_DIGEST_SIZE) {
         throw new KrbCryptoException(strings[20], new Integer[]{new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE)});
      } else {
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug d = new Krb5Debug(strings[17] + Thread.currentThread().getName() + strings[21]);
            d.out(Krb5Debug.CRYPTO, DES3 + strings[19]);
            d.out(Krb5Debug.CRYPTO, digest);
         }

         return digest;
      }
   }

   /**
    * Writes only the first four bytes big-endian and leaves any later bytes alone, which is why
    * the 5-byte usage buffer keeps index 4 free. The unsigned shifts make -1 give FF FF FF FF.
    */
   static final void intToBytesMSBF(int i, byte[] buff) {
      buff[0] = (byte)(i >>> 24);
      buff[1] = (byte)(i >>> 16);
      buff[2] = (byte)(i >>> 8);
      buff[3] = (byte)i;
   }

   /**
    * Allocating variant used by deriveKey(byte[], int), giving a 4-byte usage that is then
    * n-folded to 8 bytes.
    */
   private static final byte[] intToBytesMSBF(int i) {
      byte[] buff = new byte[4];
      buff[0] = (byte)(i >>> 24);
      buff[1] = (byte)(i >>> 16);
      buff[2] = (byte)(i >>> 8);
      buff[3] = (byte)i;
      return buff;
   }

   /**
    * Password to key: n-fold the text to 21 bytes, expand to a 24-byte key with makeKey, then
    * derive once more with the KERBEROS constant.
    */
   public static final byte[] stringToKey(String string) throws KrbCryptoException {
      if (string == null) {
         I18NException.throwIllegalArgumentException(strings[6]);
      }

      byte[] folded = (new NFold(string)).fold(NFOLD_SIZE);
      byte[] key = makeKey(folded);
      return deriveKey(key, KERBEROS);
   }

   /**
    * The salt is simply appended to the password; a null salt gives the same key as the
    * one-argument form.
    */
   public static final byte[] stringToKey(String string, String salt) throws KrbCryptoException {
      if (salt != null) {
         return stringToKey(string + salt);
      } else {
         return stringToKey(string);
      }
   }

   public static final byte[] deriveKey(byte[] key, String constant) throws KrbCryptoException {
      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[28]);
      }

      byte[] usage = null;

      try {
         // EncodingSelector picks one of two charsets. If that lookup fails, the platform default
         // encoding is used instead.
         if (EncodingSelector.usesFirstEncoding()) {
            usage = constant.getBytes(strings[29]);
         } else {
            usage = constant.getBytes(strings[30]);
         }
      } catch (Exception e) {
         usage = constant.getBytes();
      }

      return deriveKey(key, usage);
   }

   public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException {
      return deriveKey(key, intToBytesMSBF(usage));
   }

   /**
    * Derives a 24-byte key by running the cipher under baseKey on an 8-byte seed. It chains the
    * outputs until 21 bytes are gathered, then expands them with makeKey.
    */
   public static final byte[] deriveKey(byte[] baseKey, byte[] usage) throws KrbCryptoException {
      if (baseKey == null) {
         I18NException.throwIllegalArgumentException(strings[2]);
      }

      if (usage == null) {
         I18NException.throwIllegalArgumentException(strings[0]);
      }

      if (baseKey.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[3], new Integer[]{new Integer(KEY_SIZE), new Integer(baseKey.length)});
      }

      byte[] ki = null;
      byte[] testEncryption = null;
      byte[] plaintext = new byte[NFOLD_SIZE];
      int i = 0;
      // An 8-byte usage is used directly as the seed; any other length, including the 5-byte
      // buffers from encrypt and decrypt, is n-folded to 8 bytes.
      if (usage.length == BLOCK_SIZE) {
         ki = new byte[BLOCK_SIZE];
         System.arraycopy(usage, 0, ki, 0, BLOCK_SIZE);
      } else {
         ki = (new NFold(usage)).fold(BLOCK_SIZE);
      }

      // With 21 bytes needed and 8 per step: i = 0 copies 8, i = 8 copies 8, and at i = 16 only 5
      // remain, so 5 are copied and the loop ends. That is three cipher calls.
      while(i < NFOLD_SIZE) {
         testEncryption = des3encrypt(ki, null, baseKey, Cipher.ENCRYPT_MODE);
         if (NFOLD_SIZE - i <= BLOCK_SIZE) {
            System.arraycopy(testEncryption, 0, plaintext, i, NFOLD_SIZE - i);
            break;
         }

         System.arraycopy(testEncryption, 0, plaintext, i, BLOCK_SIZE);
         // Each output becomes the next input, so the three blocks form a chain from the seed.
         System.arraycopy(testEncryption, 0, ki, 0, BLOCK_SIZE);
         i += BLOCK_SIZE;
      }

      // Intermediate cipher output is cleared once the 21 bytes have been gathered.
      Arrays.fill(ki, (byte)0);
      Arrays.fill(testEncryption, (byte)0);
      byte[] derivedKey = makeKey(plaintext);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug d = new Krb5Debug(strings[4] + Thread.currentThread().getName() + strings[5]);
         d.out(Krb5Debug.CRYPTO, DES3 + strings[1]);
      }

      return derivedKey;
   }

   /**
    * Expands 21 bytes into a 24-byte key. Each 7-byte group is copied into an 8-byte slot, and an
    * eighth byte is built from the low bits of the seven. For group 1, source bytes 7 to 13 go to
    * 8 to 14 and byte 15 is built.
    */
   private static final byte[] makeKey(byte[] key) {
      if (key == null) {
         I18NException.throwIllegalArgumentException(strings[7]);
      }

      if (key.length != NFOLD_SIZE) {
         I18NException.throwIllegalArgumentException(strings[8], new Integer[]{new Integer(key.length), new Integer(NFOLD_SIZE)});
      }

      byte[] resultKey = new byte[KEY_SIZE];

      for(int i = 0; i < 3; ++i) {
         System.arraycopy(key, i * 7, resultKey, i * 8, 7);
         // Bit 0 of byte k in the group lands at bit k + 1 of the eighth byte, for k from 0 to 6;
         // bit 0 of the eighth byte stays clear here.
         resultKey[i * 8 + 7] = (byte)((resultKey[i * 8 + 0] & 255 & 1) << 1 | (resultKey[i * 8 + 1] & 255 & 1) << 2 | (resultKey[i * 8 + 2] & 255 & 1) << 3 | (resultKey[i * 8 + 3] & 255 & 1) << 4 | (resultKey[i * 8 + 4] & 255 & 1) << 5 | (resultKey[i * 8 + 5] & 255 & 1) << 6 | (resultKey[i * 8 + 6] & 255 & 1) << 7);
         // DesParity then adjusts the 8 bytes starting at i * 8 in place.
         DesParity.adjustParity(resultKey, i * 8);
      }

      return resultKey;
   }

   // Reverses the XOR masking applied to the stored string constants.
   private static final String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      // The mask depends on each character's position modulo 5, so one character can decode
      // differently at different positions.
      for(int i = 0; chars.length > i; ++i) {
         switch(i % 5) {
         case 0:
            chars[i] = (char)(chars[i] ^ 6);
            break;
         case 1:
            chars[i] = (char)(chars[i] ^ 103);
            break;
         case 2:
            chars[i] = (char)(chars[i] ^ 59);
            break;
         case 3:
            chars[i] = (char)(chars[i] ^ 87);
            break;
         default:
            chars[i] = (char)(chars[i] ^ 2);
         }
      }

      // Interning makes equal decoded texts share one String instance.
      return (new String(chars)).intern();
   }

   static {
      // Fills the message and algorithm-name table that every method indexes into. It must finish
      // before any method runs, which the static initializer guarantees.
      strings = new String[]{
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode(""), decode(""),
         decode(""), decode(""), decode(""), decode("")
      };
      // Debug prefix read by each Krb5Debug output line.
      DES3 = decode("");
   }
}
