/*
 * Builds and reads Kerberos GSS wrap tokens, which carry application data with integrity
 * protection and optional encryption. Each instance has one role, chosen by an integer type: type
 * 1 produces token bytes through wrap, type 2 holds received bytes that unwrap checks and opens,
 * and type 3 carries the recovered plain data that getPayload returns. An outgoing token starts
 * with a 16-byte header made of the superclass header followed by sequence bytes. After the header
 * comes either the data plus a checksum, or the encryption of the data with a copy of the header
 * appended. The privacy choice travels in the caller's MessageProp, which the constructors
 * overwrite from the first header byte when a header is given.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends Krb5Token4
{
    private Debug debug = new Debug();

   static final int BLOCK_SIZE = 16;

   /**
    * The header is exactly one block long, so unwrap can split a decrypted token into its data and
    * a trailing header copy of this fixed size.
    */
   private static final int HEADER_SIZE = BLOCK_SIZE;

   /**
    * After the first constructor runs, this always holds exactly dataLength bytes starting at
    * offset 0, because any other slice of the caller's array is copied.
    */
   private byte[] data;
   private int offset;
   private int dataLength;
   /**
    * Set only for type 3 instances. It is a separate copy, so getPayload never hands out the array
    * that wrap or unwrap works on.
    */
   private byte[] plainData;

   /**
    * Decides between the checksum-only path and the encrypting path in wrap. unwrapData reassigns
    * it from the parsed token's sealed flag.
    */
   private boolean privacy = false;

   KrbWrapToken(int type, byte[] data, int offset, int dataLength,
                     MessageProp msg, int seqNumber, boolean isInitiator,
                     EncryptionKey sessionKey, byte[] tokenHeader)
   throws GSSException {
     super(type, tokenHeader, msg, seqNumber, isInitiator, sessionKey);

     if (data == null)
         I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[16]);

      this.data = data;
      this.offset = offset;
      this.dataLength = dataLength;

      privacy = msg.getPrivacy();

      // The array is copied unless it is used whole from offset 0. Example: with a 10-byte array,
      // offset 2 and length 8 the eight bytes are copied out; with length 9 only 8 bytes remain,
      // so the check below throws.
      if (offset != 0 || data.length - offset != dataLength) {
         if (data.length - offset < dataLength)
            I18NException.throwGSSException(GSSException.FAILURE,    0,
                          messages[17],
                          new Integer[] {
                              new Integer(data.length),
                              new Integer(offset),
                              new Integer(dataLength)
                          });
     
         byte[] copy = new byte[dataLength];
         System.arraycopy(data, offset, copy, 0, dataLength);
       
         this.data = copy;
         this.offset = 0;
      }

      // Type 3 marks a result token; its payload is copied again so it stays fixed even if
      // this.data changes.
      if (type == 3) {
         plainData = new byte[dataLength];
         System.arraycopy(this.data, this.offset, plainData, 0, dataLength);
      }

      // Privacy follows the flag in the token bytes
      if (tokenHeader != null) {
         // When a header is supplied, its first byte overrides whatever privacy the caller asked
         // for, and the caller's MessageProp is changed to match.
         tokenBytes = tokenHeader;
         if ((tokenBytes[0] & privacyFlags[0]) == privacyFlags[0])
            msg.setPrivacy(true);
         else
            msg.setPrivacy(false);
      }

      privacy = msg.getPrivacy();
  }

   /**
    * Used for a received token. The whole input array becomes tokenBytes, and the same first-byte
    * flag rule as in the other constructor sets privacy.
    */
   protected KrbWrapToken(int type, byte[] inToken, MessageProp msg,
                       int seqNumber, boolean isInitiator,
                       EncryptionKey sessionKey)
   throws GSSException {
     super(type, inToken, msg, seqNumber, isInitiator, sessionKey);

     // Privacy follows the flag in the token bytes
     if (inToken != null) {
         tokenBytes = inToken;
         if ((tokenBytes[0] & privacyFlags[0]) == privacyFlags[0])
            msg.setPrivacy(true);
         else
            msg.setPrivacy(false);
     }

     privacy = msg.getPrivacy();
   }
      
   /**
    * Only a type 3 token, as returned by unwrapData, has plain data; any other type makes this
    * throw a FAILURE.
    */
   @Override
   byte[] getPayload()
   throws GSSException {
      if (type == 3)
         return plainData;

      I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[34],
                    new Integer[] {
                        new Integer(type)
                    });

      // Can't reach here, but compiler needs it
      return null;
   }

   /**
    * Only a type 1 token can be wrapped. The output is the 16-byte header followed either by the
    * data and its checksum, or by the encrypted data-plus-header.
    */
   @Override
   byte[] wrap()
   throws GSSException {
      if (type != 1)
         I18NException.throwGSSException(GSSException.FAILURE, 0, 
                          messages[19],
                          new Integer[] {
                              new Integer(type)
                          });

          try {
      if (debug.on(6)) {
         debug.out(6, messages[24]
                    + dataLength + messages[30] + offset + messages[31]);
         debug.out(6, data);
      }

      byte[] checksum = null;
      ByteArrayOutputStream temp = new ByteArrayOutputStream();

      // Form the unencrypted portion of the token
      byte[] tokenHeader = buildHeader();

      // Create the sequenceBytes
      byte[] sequenceBytes =
                   new Krb5ChecksumHelper().makeSequenceBytes(sequenceNumber,
                                                              initiator, key);
      debug.out(10, messages[27]);
      debug.out(10, sequenceBytes);

      // Put the sequenceBytes into the token header
      byte[] header = new byte[16];
      // The header from buildHeader fills the front of the 16-byte array and the sequence bytes
      // fill the rest, so their lengths together must not exceed 16.
      System.arraycopy(tokenHeader, 0, header, 0,
                       tokenHeader.length);
      System.arraycopy(sequenceBytes, 0, header,
                 tokenHeader.length, sequenceBytes.length);

      EncryptedData encryptedData = null;
      byte[] encrypted = null;

      int keyUse;
      // The sender's key usage is 24 for the initiator and 22 for the acceptor; unwrapData swaps
      // these so a receiver checks with the sender's usage.
      keyUse = initiator ? 24 : 22;

      if (!privacy) {
         // INTEGRITY ONLY
         if (debug.on(6))
            debug.out(6, messages[25]);

         // Calculate checksum-only token
         checksum = computeChecksum(header, data, offset, dataLength,
                                  keyUse, key);

         // Checksum length goes into header bytes 4 and 5
         header[4] = (byte) (checksum.length >>> 8);
         // The length is stored big-endian in two bytes. For example, a 12-byte checksum gives
         // header[4] = 0 and header[5] = 12. The header is written after the checksum is computed,
         // so these two bytes are not covered by it.
         header[5] = (byte) checksum.length;
      } else {
         // INTEGRITY + PRIVACY
         if (debug.on(6))
            debug.out(6, messages[28]);

         // Calculate encrypted token
         byte[] newToken = new byte[dataLength +
                                      header.length];
         // The plaintext to encrypt is the data followed by the finished header. Example: 5 data
         // bytes become a 21-byte input, and unwrapData later checks the last 16 bytes against the
         // header sent in the clear.
         System.arraycopy(data, offset, newToken, 0, dataLength);
         System.arraycopy(header, 0, newToken, dataLength,
                          header.length);

         encryptedData = new EncryptedData(key, newToken, null, keyUse);
         encrypted = encryptedData.getBytes();
      }

      // Assemble the final token
      temp.write(header);

      // encrypted is null exactly on the integrity-only path, where checksum was set instead.
      if (encrypted == null) {
         temp.write(data);
         temp.write(checksum);
      } else
         temp.write(encrypted);

      if (debug.on(6)) {
         debug.out(6, messages[23]);
         debug.out(6, header);
         debug.out(6, messages[20]);
         debug.out(6, checksum);
         debug.out(6, messages[21]);
         debug.out(6, encrypted != null ? encrypted : data);
         debug.out(6, messages[26]);
         debug.out(6, messages[22] + keyUse);
      }

      return temp.toByteArray();
          } catch (GSSException gsse) {
      // Rethrown unchanged so the catch-all below cannot replace its major code with FAILURE.
      throw gsse;
          } catch (KrbException ke) {
      // The Kerberos return code is kept as the minor status of the GSSException.
      I18NException.throwGSSException(GSSException.FAILURE,
            ke.returnCode(), messages[18],
                new String[] { ke.toString() });
          } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
                       messages[29],
                       new String[] { e.toString() });
          }
          return null; // should never get here
   }

   @Override
   Krb5Token unwrap() throws GSSException {
          // Only a type 2 token holds received bytes to unwrap.
          if (type != 2) {
          I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[32],
                new Integer[] { new Integer(type) });
          }
          if (debug.on(10)) {
            debug.out(10, messages[33]);
            debug.out(10, data);
          }
      return unwrapData(data);
   }

   /**
    * Parses a received token, checks its checksum or decrypts it, and verifies the sequence bytes.
    * It returns a new type 3 token holding the plain data. BAD_MIC marks a failed check and
    * DEFECTIVE_TOKEN a too-short decryption.
    */
   protected Krb5Token unwrapData(byte[] newData) throws GSSException {
          try {

          ParsedToken2 parsedToken = parseToken(newData);

          debug.out(10, messages[1]);

          byte[] decryptedToken = null;
          byte[] plainText;

          byte[] tokenHeader = parsedToken.getTokenHeader();
          byte[] tokenEncBytes = parsedToken.getBody();

          int keyUse = initiator ? 22 : 24;

          //check the checksum and generate the plain data.
          privacy = parsedToken.isSealed();
          if (!privacy) {
             //Integrity Only
              if (debug.on(10))
                 debug.out(10, messages[4]);

              // The last 12 bytes carry the checksum
              if (tokenEncBytes.length < 12)
                 I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                messages[10]);
              // The body is split into data and a trailing 12-byte checksum. Example: a 20-byte
              // body gives 8 data bytes and bytes 8 to 19 as the checksum.
              byte[] data = new byte[tokenEncBytes.length - 12];
              System.arraycopy(tokenEncBytes, 0, data, 0, data.length);

              byte[] tokenCksumBytes = new byte[12];
              System.arraycopy(tokenEncBytes, data.length, tokenCksumBytes, 0,
                 12);

              // The checksum is recomputed over the header as parsed from the token and over the
              // extracted data, using the sender's key usage.
              byte[] computedChecksum = computeChecksum(parsedToken.getChecksumHeader(), data, 0, data.length,
                     keyUse, key);

              if(debug.on(10))
              {
                 debug.out(10, messages[9] + Thread.currentThread().getName() + messages[11]);
                 debug.out(10, messages[14]);
                 debug.out(10, parsedToken.getChecksumHeader());
                 debug.out(10, messages[15]);
                 debug.out(10, data);
                 debug.out(10, messages[3]);
                 debug.out(10, computedChecksum);
                 debug.out(10, messages[7] + 0 +
                       messages[8] + data.length );
                 debug.out(10, messages[0]);
                 debug.out(10, messages[13] + keyUse);
              }

                 // A length field that disagrees with the recomputed checksum's length is rejected
                 // before any comparison.
                 if (parsedToken.getChecksumLength() !=
                   computedChecksum.length)
              I18NException.throwGSSException(GSSException.BAD_MIC, 0,  
                                messages[10]);

        /*************************************************
                compare the two.
        *************************************************/

              if(!Arrays.equals(computedChecksum, tokenCksumBytes))
              {
                 if(debug.on(10))
                 {
                     debug.out(10, messages[5]);
                     debug.out(10, tokenCksumBytes);
                     debug.out(10, computedChecksum);
                 }

                 I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                        messages[6]);
              }

              plainText = data;
          }
          else
          {
              //Integrity and confidentiality.
              Decryptor cipher = new Decryptor();

              // The body is decrypted with the raw session key bytes and the sender's key usage.
              cipher.decrypt(tokenEncBytes, key.getBytes(), null, keyUse);
              byte[] tmpToken = cipher.decryptedData(null);
              if (tmpToken == null || tmpToken.length < HEADER_SIZE)
                 I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        messages[12],
                        new String[] { String.valueOf(tmpToken == null ? 0 : tmpToken.length) });
              // Example: a 37-byte decryption yields 21 data bytes; bytes 21 to 36 form the header
              // copy.
              decryptedToken = new byte[tmpToken.length - HEADER_SIZE];
              System.arraycopy(tmpToken, 0, decryptedToken, 0,
                     decryptedToken.length);
              // The encrypted header copy must match the header sent in the clear
              if (!Arrays.equals(parsedToken.getChecksumHeader(),
                     Arrays.copyOfRange(tmpToken, decryptedToken.length, tmpToken.length)))
                 I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                        messages[6]);

              plainText = decryptedToken;
           }

          if (debug.on())
              debug.out(10, messages[2]);

          // Build the return MessageProp
          int sequence = new Krb5ChecksumHelper().verifySequenceNumber(parsedToken.getSequenceBytes(),
                                initiator, key);
          // The returned MessageProp reports whether the received token was sealed, not what the
          // caller first requested.
          MessageProp inputQop = new MessageProp(privacy);

          // The original token header is passed on, so the new token's constructor sets privacy
          // again from the header's first byte.
          return new KrbWrapToken( 3,
                        plainText, 0, plainText.length, inputQop, sequence, 
                        initiator, key, tokenHeader );
       } catch (GSSException gsse) {
                  throw gsse;
       } catch(Exception e) {
          I18NException.throwGSSException(GSSException.FAILURE, 0,
                  messages[12],
                  new String[] { e.toString() });
       }
       return null; // should never get here
    }

   /**
    * Error and debug texts, indexed directly by the methods above, so changing their order changes
    * every message.
    */
   private static final String[] messages;

   static {
      // Each message is stored masked with a rolling five-value XOR key
      String[] encoded = {
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", ""
      };
      // Each character is XORed with one of five fixed masks, picked by its position modulo 5.
      // Example: position 7 uses the mask for case 2. Applying the same XOR again gives back the
      // stored form.
      messages = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
               case 0:
                  mask = 122;
                  break;
               case 1:
                  mask = 63;
                  break;
               case 2:
                  mask = 90;
                  break;
               case 3:
                  mask = 89;
                  break;
               default:
                  mask = 77;
                  break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
         }
         // Interned, so equal texts in the table share a single String instance.
         messages[index] = new String(chars).intern();
      }
   }
}
