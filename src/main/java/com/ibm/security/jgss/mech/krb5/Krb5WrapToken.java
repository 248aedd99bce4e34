package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5WrapToken extends Krb5Token { protected static final byte[] tokenId = { 1, 1 };
  
  protected static final byte[] trailer = { -1, -1, -1, -1 };
  
  protected int sequence;
  
  protected CryptoSuite config;
  
  protected MessageProp messageProp;
  
  protected EncryptionKey key;
  
  protected boolean initiator = true;
  
  protected byte[] payload = null;
  
  protected byte[] signature = null;
  
  protected int mode;
  
  private static Debug debug = new Debug();
  
  static Krb5WrapToken create(int paramInt1, byte[] paramArrayOfbyte, int paramInt2, int paramInt3, MessageProp paramMessageProp, int paramInt4, boolean paramBoolean, EncryptionKey paramEncryptionKey) throws GSSException {
    CryptoSuite cryptoSuite = configFromProp(paramMessageProp, paramEncryptionKey);
    switch (cryptoSuite.getAlgorithm()) {
      case 2:
      case 5:
        return new Krb5MessageToken(paramInt1, paramArrayOfbyte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, cryptoSuite);
      case 4:
        return new ArrayRc4WrapToken(paramInt1, paramArrayOfbyte, paramInt2, paramInt3, paramMessageProp, paramInt4, paramBoolean, paramEncryptionKey, cryptoSuite);
    } 
    I18NException.throwGSSException(14, 0, messages[15], new Integer[] { new Integer(cryptoSuite.getAlgorithm()) });
    return null;
  }
  
  static Krb5WrapToken createFromStream(int paramInt1, InputStream paramInputStream, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey) throws GSSException {
    CryptoSuite cryptoSuite = configFromProp(paramMessageProp, paramEncryptionKey);
    switch (cryptoSuite.getAlgorithm()) {
      case 2:
      case 5:
        return new Krb5StreamMessageToken(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, cryptoSuite);
      case 4:
        return new StreamRc4WrapToken(paramInt1, paramInputStream, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, cryptoSuite);
    } 
    I18NException.throwGSSException(14, 0, messages[17], new Integer[] { new Integer(cryptoSuite.getAlgorithm()) });
    return null;
  }
  
  static CryptoSuite configFor(int paramInt, EncryptionKey paramEncryptionKey) throws GSSException {
    CryptoSuite cryptoSuite;
    if (paramInt == 0) {
      if (paramEncryptionKey == null)
        I18NException.throwGSSException(11, 0, messages[14]); 
      int i = paramEncryptionKey.getEType();
      if (i == 16) {
        cryptoSuite = new CryptoSuite(5, 8);
      } else if (EncryptedData.isRc4HMacEncType(i)) {
        cryptoSuite = new CryptoSuite(4, 7);
      } else {
        cryptoSuite = new CryptoSuite(2, 6);
      } 
      debug.out(6, messages[10] + cryptoSuite + messages[11] + i);
      return cryptoSuite;
    } 
    int j = 0;
    if (paramInt == 5) {
      j = 8;
    } else if (paramInt == 2) {
      j = 6;
    } else if (paramInt == 4) {
      j = 7;
    } else {
      I18NException.throwGSSException(14, 0, messages[13], new Integer[] { new Integer(paramInt) });
    } 
    cryptoSuite = new CryptoSuite(paramInt, j);
    debug.out(6, messages[12] + cryptoSuite);
    return cryptoSuite;
  }
  
  private static CryptoSuite configFromProp(MessageProp paramMessageProp, EncryptionKey paramEncryptionKey) throws GSSException {
    if (paramMessageProp == null)
      I18NException.throwGSSException(14, 0, messages[2]); 
    return configFor(paramMessageProp.getQOP(), paramEncryptionKey);
  }
  
  protected Krb5WrapToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, CryptoSuite paramCryptoSuite) throws GSSException {
    if (paramInt1 == 1 || paramInt1 == 2 || paramInt1 == 3) {
      this.mode = paramInt1;
    } else {
      I18NException.throwGSSException(11, 0, messages[7], new Integer[] { new Integer(paramInt1) });
    } 
    if (paramEncryptionKey == null)
      I18NException.throwGSSException(11, 0, messages[8]); 
    if (paramMessageProp == null)
      I18NException.throwGSSException(14, 0, messages[9]); 
    if (paramCryptoSuite == null)
      I18NException.throwGSSException(14, 0, messages[6]); 
    this.messageProp = paramMessageProp;
    this.config = paramCryptoSuite;
    this.sequence = paramInt2;
    this.initiator = paramBoolean;
    this.key = paramEncryptionKey;
  }
  
  protected Krb5WrapToken(int paramInt1, MessageProp paramMessageProp, int paramInt2, boolean paramBoolean, EncryptionKey paramEncryptionKey, byte[] paramArrayOfbyte, byte[] paramArrayOfbyte1, CryptoSuite paramCryptoSuite) throws GSSException {
    this(paramInt1, paramMessageProp, paramInt2, paramBoolean, paramEncryptionKey, paramCryptoSuite);
    this.payload = paramArrayOfbyte;
    this.signature = paramArrayOfbyte1;
  }
  
  protected byte[] buildHeader() throws GSSException {
    byte[] arrayOfByte1 = this.config.toBytes();
    byte[] arrayOfByte2 = new byte[tokenId.length + arrayOfByte1.length + trailer.length];
    System.arraycopy(tokenId, 0, arrayOfByte2, 0, tokenId.length);
    System.arraycopy(arrayOfByte1, 0, arrayOfByte2, tokenId.length, arrayOfByte1.length);
    System.arraycopy(trailer, 0, arrayOfByte2, tokenId.length + arrayOfByte1.length, trailer.length);
    return arrayOfByte2;
  }
  
  protected void writeTo(ByteArrayOutputStream paramByteArrayOutputStream) throws GSSException {
    if (paramByteArrayOutputStream == null)
      I18NException.throwIllegalArgumentException(messages[5]); 
    byte[] arrayOfByte = buildHeader();
    paramByteArrayOutputStream.write(arrayOfByte, 0, arrayOfByte.length);
  }
  
  protected TokenParts parseToken(byte[] paramArrayOfbyte) throws Exception {
    int i = 8;
    int j = 0;
    byte[] arrayOfByte1 = new byte[i];
    System.arraycopy(paramArrayOfbyte, j, arrayOfByte1, 0, i);
    // the header fields are parsed from the start of the same buffer
    byte[] arrayOfByte2 = new byte[tokenId.length];
    System.arraycopy(paramArrayOfbyte, j, arrayOfByte2, 0, tokenId.length);
    if (!Arrays.equals(arrayOfByte2, tokenId))
      I18NException.throwGSSException(10, 0, messages[0]); 
    j += tokenId.length;
    byte[] arrayOfByte3 = new byte[2];
    System.arraycopy(paramArrayOfbyte, j, arrayOfByte3, 0, 2);
    j += 2;
    int k = CryptoSuite.fromBytes(arrayOfByte3);
    j += trailer.length;
    byte[] arrayOfByte4 = new byte[8];
    System.arraycopy(paramArrayOfbyte, j, arrayOfByte4, 0, 8);
    j += 8;
    int m = 0;
    if (k == 5) {
      m = 20;
    } else {
      m = 8;
    } 
    if (j + m > paramArrayOfbyte.length)
      I18NException.throwGSSException(11, 0, messages[1]); 
    byte[] arrayOfByte5 = new byte[m];
    System.arraycopy(paramArrayOfbyte, j, arrayOfByte5, 0, m);
    j += m;
    return new TokenParts(k, arrayOfByte1, arrayOfByte4, arrayOfByte5);
  }
  
  byte[] getPayload() throws GSSException {
    if (this.mode == 3) {
      return this.payload;
    }
    I18NException.throwGSSException(16, 0, messages[16], new Integer[] { new Integer(this.mode) });
    return null;
  }
  
  int getSequence() {
    return this.sequence;
  }
  
  MessageProp getMessageProp() {
    return this.messageProp;
  }
  
  byte[] getSignature() throws GSSException {
    if (this.mode == 3) {
      return this.signature;
    }
    I18NException.throwGSSException(16, 0, messages[4], new Integer[] { new Integer(this.mode) });
    return null;
  }
  
  int getAlgorithmId() throws GSSException {
    if (this.mode == 3)
      return this.config.getAlgorithm(); 
    I18NException.throwGSSException(16, 0, messages[3], new Integer[] { new Integer(this.mode) });
    return -1;
  }
  
  abstract void update(byte[] paramArrayOfbyte, int paramInt1, int paramInt2) throws GSSException;
  
  abstract byte[] encode() throws GSSException;
  
  private static final String[] messages = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
  
  // reverses the XOR obfuscation applied to the message strings, using a five-step rolling key
  private static String decode(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 0xD;
          break;
        case 1:
          key = 0x66;
          break;
        case 2:
          key = 0x11;
          break;
        case 3:
          key = 0x7D;
          break;
        default:
          key = 0x61;
          break;
      } 
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ key);
    } 
    return new String(arrayOfChar).intern();
  }
}
