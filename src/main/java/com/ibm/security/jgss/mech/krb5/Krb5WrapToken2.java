/*
 * Builds and reads Kerberos GSS wrap tokens whose layout is a 16-byte header, a body, and an
 * optional checksum. A type 1 instance holds caller data, and wrap() emits the header followed by
 * either the data plus a checksum, or ciphertext of the data with a header copy appended. A type 2
 * instance holds received bytes; unwrap() parses them, checks the checksum or decrypts and
 * compares the header copy, and returns a new type 3 instance whose payload is the recovered plain
 * text. The privacy flag is read from the first header byte in both constructors and decides which
 * branch wrap() takes.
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

class Krb5WrapToken2 
extends Krb5MessageToken2 {

  /**
   * Per-instance tracing; level 6 traces wrapping and level 10 traces unwrapping.
   */
  private Debug debug = new Debug();

  /**
   * After construction this holds exactly length bytes starting at offset 0, so wrap() and
   * unwrap() can use the whole array.
   */
  private byte[] token;
  private int offset;
  private int length;

  /**
   * Set only for type 3 tokens and returned by getPayload().
   */
  private byte[] payload;

  /**
   * Copied from the MessageProp at construction, then overwritten in decodeToken() by the parsed
   * token's sealed flag.
   */
  private boolean privacy = false;


  Krb5WrapToken2 (int type, byte[] token, int offset, int len, MessageProp msgProp, int seqNumber, boolean keyInitiator, EncryptionKey key, byte[] tokenHeader) throws GSSException{
    super(type, tokenHeader, msgProp, seqNumber, keyInitiator, key);
    if (token == null) {
        I18NException.throwGSSException (GSSException.FAILURE, 0, LOCAL_STRINGS[34]);
    }
    // Copies the slice into a new array unless it already spans the whole array. For example, a
    // 20-byte array with offset 4 and len 10 copies bytes 4 to 13, while offset 0 with len 20
    // keeps the caller's array without copying.
    if ((offset != 0) || (token.length - offset != len)) {
        // The slice must fit in the array; offset 4 with len 20 on a 20-byte array leaves only 16
        // bytes and is reported as a failure.
        if (token.length - offset < len) {
            I18NException.throwGSSException (GSSException.FAILURE, 0, LOCAL_STRINGS[33], new Integer[] {new Integer(token.length), new Integer(offset), new Integer(len)});
        }
        byte[] buf = new byte[len];
        System.arraycopy(token, offset, buf, 0, len);
        this.token = buf;
        this.offset = 0;
    } else {
        this.token = token;
        this.offset = offset;
    }
    this.length = len;

    // Wrap tokens (type 3) keep a copy of the data as their payload.
    if (type == 3) {
       // Copies the data, so the payload does not share the token array.
       this.payload = new byte[this.length];
       System.arraycopy(this.token, this.offset, payload, 0, length);
    }


    // Read the privacy flag from the token header
    if (tokenHeader != null) {
       this.tokenHeader = tokenHeader;
       // Get flag byte
       byte flags = this.tokenHeader[0];

       // Privacy is on when every bit of flagBits[0] is set in the first header byte, and this
       // result overwrites whatever the caller put in msgProp.
       if ((flags&Krb5WrapToken2.flagBits[0]) == Krb5WrapToken2.flagBits[0]) {
          msgProp.setPrivacy(true);
       }
       else {
          msgProp.setPrivacy(false);
       }
    }

    privacy = msgProp.getPrivacy();
  }
  
  /**
   * The same bytes serve as the token and as the header, so the privacy flag comes from their
   * first byte.
   */
  protected Krb5WrapToken2(int msgType, byte[] tokBytes, MessageProp msgProp, int seqNumber, boolean keyInitiator, EncryptionKey key) throws GSSException {
		super(msgType, tokBytes, msgProp, seqNumber, keyInitiator, key);
		if(tokBytes != null){
			tokenHeader = tokBytes;
			byte flags = tokenHeader[0];
			if((flags &Krb5WrapToken2.flagBits[0]) == Krb5WrapToken2.flagBits[0])
				msgProp.setPrivacy(true);
			else
				msgProp.setPrivacy(false);
		}
		privacy = msgProp.getPrivacy();
  }

/**
Returns the payload; only valid for wrap tokens (type 3).
*/
@Override
byte[] getPayload () throws GSSException{
  // Only type 3 tokens, which decodeToken() creates, carry a payload; other types report a
  // failure.
  if (tokenType == 3)
     return payload;
  else{
    I18NException.throwGSSException (GSSException.FAILURE, 0, LOCAL_STRINGS[35], new Integer[] {new Integer(tokenType)});
    return null;
  }
}

/**
Wraps up the stored bytes into a wrap token, and returns the result.
*/
@Override
byte[] wrap () throws GSSException {
  // Supports only message type 1
  if ( tokenType != 1 )
    I18NException.throwGSSException(GSSException.FAILURE, 0, LOCAL_STRINGS[18], new Integer[] {new Integer (tokenType)});

  // Do a bulk of initial work.
  try {
    // display
    if (debug.on (6))
       debug.out (6, LOCAL_STRINGS[23]+length+LOCAL_STRINGS[19]+offset+LOCAL_STRINGS[27]);
    if (debug.on (6))
       debug.out (6, token);
  
    ByteArrayOutputStream fullTokenBytes = new ByteArrayOutputStream ();
  
    // Create the header with flags
    byte[] headerBytes = buildHeader ();
    
    // Sequence bytes for the header
    byte[] sequence = (new Krb5ChecksumHelper ()).makeSequenceBytes (seqNumber, initiator, key);
    
    debug.out (10, LOCAL_STRINGS[24]);
    debug.out (10, sequence);
    
    // Create the overall header needed for check sum.
    byte[] header = new byte[16];
    
    System.arraycopy(headerBytes, 0, header, 0, headerBytes.length);
    System.arraycopy(sequence, 0, header, headerBytes.length, sequence.length);
    
    int keyUsage = 0;
    // The initiator wraps with usage 24 and the acceptor with 22, and decodeToken() swaps them so
    // that each side verifies using the usage its peer wrapped with.
    if (initiator)
       keyUsage = 24;
    else
       keyUsage = 22;
    
    byte[] resultCheckSum = null;
    boolean smallCase = true;
    byte[] encryptedBuf = null;

    if (privacy) {
       if (debug.on(6)) 
          debug.out (6, LOCAL_STRINGS[21]);

       smallCase = false;
           
       // The plaintext is followed by a copy of the 16-byte header and both are encrypted
       // together; for example, 10 data bytes give a 26-byte buffer, and decodeToken() checks that
       // trailing copy.
       byte[] buf = new byte[length+header.length];
       
       System.arraycopy(token, offset, buf, 0, length);
       System.arraycopy(header, 0, buf, length, header.length); 
       
       // Let's encrypt the buf. 
       EncryptedData encryptedData = new EncryptedData(key, buf, null, keyUsage);
       encryptedBuf = encryptedData.getBytes();
             
    } else {
     if (debug.on(6)) 
         debug.out (6, LOCAL_STRINGS[29]);

     // In the unsealed case the checksum covers the header and the data.
     resultCheckSum = computeChecksum (header, token, offset, length, keyUsage, key);
     
     // Update the header with the size of checkSum
     header[4] = (byte) (resultCheckSum.length >>> 8);
     header[5] =  (byte) resultCheckSum.length;
    }
    
    // display
    fullTokenBytes.write(header);
    
    // Unsealed output is the header, the plain data and the checksum; sealed output is the header
    // and the ciphertext, with no separate checksum.
    if (smallCase)
       fullTokenBytes.write(token);
    else
       fullTokenBytes.write(encryptedBuf);

    // Now, write check sum bytes (if any) to the token bytes.
    if (smallCase)
       fullTokenBytes.write(resultCheckSum);
    
    // display
    if (debug.on (6)) {
       debug.out (6, LOCAL_STRINGS[26]);
       debug.out (6, header);
       debug.out (6, LOCAL_STRINGS[25]);
       debug.out (6, resultCheckSum);
       debug.out (6, LOCAL_STRINGS[28]);
       if (smallCase)
          debug.out (6, token);
       else
          debug.out (6, encryptedBuf);
       debug.out (6, LOCAL_STRINGS[30]);
       debug.out (6, String.valueOf(key.getEType()));
       debug.out (6, LOCAL_STRINGS[22]+keyUsage);
    }
    
    return fullTokenBytes.toByteArray ();
  }
  
  catch (GSSException gsse) {
    // Rethrown as is so that it is not rewrapped by the generic handler below.
    throw gsse;
  }
  catch(KrbException kr){
    // Kerberos errors keep their return code as the minor status.
    I18NException.throwGSSException(GSSException.FAILURE, kr.returnCode(), LOCAL_STRINGS[20],  new String[]{kr.toString()});
  }
  catch(Exception e){
    I18NException.throwGSSException(GSSException.FAILURE, 0, LOCAL_STRINGS[17],  new String[]{e.toString()});
  }
  return null;
} 

/**
Decodes the stored token bytes and returns the result.
*/
@Override
Krb5Token unwrap () throws GSSException {
    // Only type 2 instances hold received bytes to decode.
    if ( tokenType != 2 )
      I18NException.throwGSSException (GSSException.FAILURE, 0, LOCAL_STRINGS[32], new Integer[] {new Integer (tokenType)});
    
    if (debug.on (10)) 
       debug.out (10, LOCAL_STRINGS[31]);
    if (debug.on (10)) 
       debug.out (10, token);

    return decodeToken(token);
}


/**
Decodes the passed in token bytes, verifies the checksum or decrypts the
body, and returns a wrap token holding the plain text.
*/
protected Krb5Token decodeToken (byte[] subBytes) throws GSSException {
   try {
      // Parse the token bytes
      ParsedToken2 parsedToken = parseToken(subBytes);
      
      byte [] plainText = null;
      
      // display
      if (debug.on (10))
         debug.out (10, LOCAL_STRINGS[1]);
        

      // First find out whether to apply small or large case token (checksum)
      byte[] headerBytes = parsedToken.getTokenHeader();
      byte[] bodyBytes = parsedToken.getBody();

      int keyUsage = 0;
      // These are the opposite usages from wrap(), so the acceptor checks with 24 what an
      // initiator wrapped with 24, and the reverse.
      if (initiator)
         keyUsage = 22;
      else
         keyUsage = 24;

      // The sealed flag parsed from the token, not the value given at construction, decides which
      // branch is taken.
      privacy = parsedToken.isSealed();

      if (!privacy) {
         if (debug.on (10))
            debug.out (10, LOCAL_STRINGS[6]);
        
         // Plain text is followed by a 12-byte checksum
         final int CHECK_SUM_LEN = 96/8;
         // The unsealed body is the plaintext followed by a 12-byte checksum; a 30-byte body gives
         // 18 bytes of text, and a body shorter than 12 bytes is rejected as defective.
         if (bodyBytes == null || bodyBytes.length < CHECK_SUM_LEN)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
         int plainTextSize = bodyBytes.length - CHECK_SUM_LEN;
         plainText = new byte[plainTextSize];
         System.arraycopy(bodyBytes, 0, plainText, 0, plainTextSize);

         byte[] checkSumRead = new byte[CHECK_SUM_LEN];
         
         System.arraycopy(bodyBytes, plainTextSize, checkSumRead, 0, CHECK_SUM_LEN);
         
         // The checksum is recomputed over the parsed checksum header and the extracted text, and
         // then compared with the one read from the token.
         byte[] checkSumData = computeChecksum (parsedToken.getChecksumHeader(), plainText, 0, plainText.length, keyUsage, key);
         
         // display for debug.
         if (debug.on (10)) {
            debug.out (10, LOCAL_STRINGS[0]+Thread.currentThread().getName()+LOCAL_STRINGS[4]);
            debug.out (10, LOCAL_STRINGS[9]);
            debug.out (10, parsedToken.getChecksumHeader());
            debug.out (10, LOCAL_STRINGS[13]);
            debug.out (10, plainText);
            debug.out (10, LOCAL_STRINGS[16]);
            debug.out (10, checkSumData);
            debug.out (10, LOCAL_STRINGS[3]+offset+LOCAL_STRINGS[11]+length);
            debug.out (10, LOCAL_STRINGS[7]);
            debug.out (10, String.valueOf(key.getEType()));
            debug.out (10, LOCAL_STRINGS[14]+keyUsage);
         }
      
         // Check for size consistency.
         if (parsedToken.getChecksumLength() != checkSumData.length) 
            I18NException.throwGSSException (GSSException.BAD_MIC, 0, LOCAL_STRINGS[5]);

         if (!Arrays.equals(checkSumData, checkSumRead)) {
            if (debug.on (10)) {
               debug.out(10, LOCAL_STRINGS[2]);
               debug.out(10, checkSumRead);
               debug.out(10, checkSumData);
            }
            I18NException.throwGSSException (GSSException.BAD_MIC, 0, LOCAL_STRINGS[8]);
         }
      }
      
      else {       
      
         // Sealed token: decrypt the body, check and strip the trailing header copy.
         if (debug.on (10))
            debug.out (10, LOCAL_STRINGS[12]);

         Decryptor decryptor = new Decryptor ();

         // The key is applied with the receiving usage, matching the usage the sender encrypted
         // with.
         decryptor.decrypt(bodyBytes, key.getBytes(), null, keyUsage);

         byte[] decryptedData = decryptor.decryptedData(null);
         
         final int HEADER_LEN = 16;
         // The decrypted data ends with the 16-byte header copy; 40 decrypted bytes give 24 bytes
         // of text, and fewer than 16 is defective.
         if (decryptedData == null || decryptedData.length < HEADER_LEN)
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
         plainText = new byte[decryptedData.length-HEADER_LEN];
         System.arraycopy(decryptedData, 0, plainText, 0, plainText.length);
         // The trailing 16 bytes must equal the parsed checksum header, or the token fails as a
         // bad MIC.
         if (!Arrays.equals(parsedToken.getChecksumHeader(), Arrays.copyOfRange(decryptedData, plainText.length, decryptedData.length)))
            I18NException.throwGSSException (GSSException.BAD_MIC, 0, LOCAL_STRINGS[8]);
      }
      
      if (debug.on ()) 
          debug.out (10, LOCAL_STRINGS[10]);

      // Done with Checksum validation, and plain text transfer.
      // Now decode the sequence number.
      int seqNumber = (new Krb5ChecksumHelper ()).verifySequenceNumber (parsedToken.getSequenceBytes(), initiator, key);

      MessageProp mProp = new MessageProp (privacy);
      // The result is a type 3 token, so getPayload() returns the text; passing the header makes
      // its constructor reread the privacy flag.
      return new Krb5WrapToken2 (3, plainText, 0, plainText.length, mProp, seqNumber, initiator, key, headerBytes);
   }
   catch (GSSException gsse) {
      throw gsse;
   }
   catch (Exception e) {
      // Any other exception becomes a generic failure that carries the exception text.
      I18NException.throwGSSException (GSSException.FAILURE, 0, LOCAL_STRINGS[15],  new String[] {e.toString()});
   }
   
   return null;
}


  /**
   * The internal local strings instance used for lookup of strings.
   */
  private static final String[] LOCAL_STRINGS;

  static {
      // Encoded message strings, decoded once at class load.
      String[] encoded = {
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "",
      };
      String[] decoded = new String[encoded.length];
      // Each entry is decoded once, when the class loads.
      for (int n = 0; n < encoded.length; n++) {
          decoded[n] = decode(encoded[n]);
      }
      LOCAL_STRINGS = decoded;
  }

  private static String decode(String value) {
      char[] chars = value.toCharArray();
      int index = 0;
      while (index < chars.length) {
          // Each character is XORed with a key that depends on its position, so decoding a string
          // twice gives back the original.
          chars[index] = (char) (chars[index] ^ keyFor(index));
          index++;
      }
      // The result is interned, so equal messages share one String instance.
      return new String(chars).intern();
  }

  private static int keyFor(int index) {
      // The five keys repeat every five characters: index 0 uses the first key, index 5 uses it
      // again, and so on.
      switch (index % 5) {
          case 0:
              return 29;
          case 1:
              return 116;
          case 2:
              return 93;
          case 3:
              return 93;
          default:
              return 38;
      }
  }

}
