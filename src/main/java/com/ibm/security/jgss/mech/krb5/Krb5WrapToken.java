/*
 * Builds and parses the shared header of Kerberos GSS wrap tokens and picks the concrete token
 * class for a quality-of-protection value. The static factories turn the MessageProp's QOP (and,
 * for QOP 0, the key's encryption type) into a CryptoSuite through configFor, then build an
 * array-backed or stream-backed subclass according to the suite's algorithm. Subclasses supply
 * update and encode. This base holds the state set once by the constructor, writes the header
 * through buildHeader and writeTo, and reads tokens with parseToken. The payload, signature and
 * algorithm getters answer only when mode is 3.
 */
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

/**
 * tokenId is the two-byte marker at the start of every header; parseToken rejects any token whose
 * first two bytes differ from it.
 */
abstract class Krb5WrapToken extends Krb5Token { protected static final byte[] tokenId = { 1, 1 };
  
  /**
   * These four bytes close the header in buildHeader; parseToken steps over them without comparing
   * their values.
   */
  protected static final byte[] trailer = { -1, -1, -1, -1 };
  
  protected int sequence;
  
  protected CryptoSuite config;
  
  protected MessageProp messageProp;
  
  protected EncryptionKey key;
  
  protected boolean initiator = true;
  
  protected byte[] payload = null;
  
  protected byte[] signature = null;
  
  /**
   * The constructor accepts only 1, 2 or 3 here, and only mode 3 lets getPayload, getSignature and
   * getAlgorithmId return a value.
   */
  protected int mode;
  
  private static Debug debug = new Debug();
  
  static Krb5WrapToken create(int usage, byte[] token, int offset, int length, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
    // Algorithms 2 and 5 share one subclass and 4 has its own, so a suite from configFor with QOP
    // 4 yields an ArrayRc4WrapToken; createFromStream makes the same choice with stream
    // subclasses.
    CryptoSuite cryptoSuite = configFromProp(prop, key);
    switch (cryptoSuite.getAlgorithm()) {
      case 2:
      case 5:
        return new Krb5MessageToken(usage, token, offset, length, prop, seqNum, initiator, key, cryptoSuite);
      case 4:
        return new ArrayRc4WrapToken(usage, token, offset, length, prop, seqNum, initiator, key, cryptoSuite);
    } 
    // Any other algorithm fails with BAD_QOP, and the algorithm number is passed as the message
    // argument.
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[15], new Integer[] { new Integer(cryptoSuite.getAlgorithm()) });
    return null;
  }
  
  static Krb5WrapToken createFromStream(int usage, InputStream is, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key) throws GSSException {
    CryptoSuite cryptoSuite = configFromProp(prop, key);
    switch (cryptoSuite.getAlgorithm()) {
      case 2:
      case 5:
        return new Krb5StreamMessageToken(usage, is, prop, seqNum, initiator, key, cryptoSuite);
      case 4:
        return new StreamRc4WrapToken(usage, is, prop, seqNum, initiator, key, cryptoSuite);
    } 
    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17], new Integer[] { new Integer(cryptoSuite.getAlgorithm()) });
    return null;
  }
  
  /**
   * QOP 0 means the suite is derived from the key. Etype 16 gives (5, 8), an RC4-HMAC etype gives
   * (4, 7), and every other etype gives (2, 6), so a null key is rejected first because getEType
   * needs it.
   */
  static CryptoSuite configFor(int qop, EncryptionKey key) throws GSSException {
    CryptoSuite cryptoSuite;
    if (qop == 0) {
      if (key == null)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14]); 
      int etype = key.getEType();
      if (etype == 16) {
        cryptoSuite = new CryptoSuite(5, 8);
      } else if (EncryptedData.isRc4HMacEncType(etype)) {
        cryptoSuite = new CryptoSuite(4, 7);
      } else {
        cryptoSuite = new CryptoSuite(2, 6);
      } 
      debug.out(6, messages[10] + cryptoSuite + messages[11] + etype);
      return cryptoSuite;
    } 
    // A nonzero QOP becomes the algorithm itself, paired with the sign algorithm 5→8, 2→6 or 4→7;
    // for example, QOP 2 yields CryptoSuite(2, 6), and any other value fails with BAD_QOP.
    int signAlg = 0;
    if (qop == 5) {
      signAlg = 8;
    } else if (qop == 2) {
      signAlg = 6;
    } else if (qop == 4) {
      signAlg = 7;
    } else {
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13], new Integer[] { new Integer(qop) });
    } 
    cryptoSuite = new CryptoSuite(qop, signAlg);
    debug.out(6, messages[12] + cryptoSuite);
    return cryptoSuite;
  }
  
  private static CryptoSuite configFromProp(MessageProp prop, EncryptionKey key) throws GSSException {
    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2]); 
    return configFor(prop.getQOP(), key);
  }
  
  /**
   * Checks run in order: mode, key, prop, then suite, so the first bad argument decides which
   * GSSException is raised, and no field is set until all of them pass.
   */
  protected Krb5WrapToken(int mode, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key, CryptoSuite suite) throws GSSException {
    if (mode == 1 || mode == 2 || mode == 3) {
      this.mode = mode;
    } else {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7], new Integer[] { new Integer(mode) });
    } 
    if (key == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]); 
    if (prop == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9]); 
    if (suite == null)
      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[6]); 
    this.messageProp = prop;
    this.config = suite;
    this.sequence = seqNum;
    this.initiator = initiator;
    this.key = key;
  }
  
  protected Krb5WrapToken(int mode, MessageProp prop, int seqNum, boolean initiator, EncryptionKey key, byte[] payload, byte[] signature, CryptoSuite suite) throws GSSException {
    this(mode, prop, seqNum, initiator, key, suite);
    this.payload = payload;
    this.signature = signature;
  }
  
  /**
   * The header is tokenId, then the suite's bytes, then trailer; with a two-byte suite encoding
   * this gives the 8 bytes that parseToken reads back.
   */
  protected byte[] buildHeader() throws GSSException {
    byte[] sgnAlg = this.config.toBytes();
    byte[] header = new byte[tokenId.length + sgnAlg.length + trailer.length];
    System.arraycopy(tokenId, 0, header, 0, tokenId.length);
    System.arraycopy(sgnAlg, 0, header, tokenId.length, sgnAlg.length);
    System.arraycopy(trailer, 0, header, tokenId.length + sgnAlg.length, trailer.length);
    return header;
  }
  
  protected void writeTo(ByteArrayOutputStream os) throws GSSException {
    if (os == null)
      I18NException.throwIllegalArgumentException(messages[5]); 
    byte[] header = buildHeader();
    os.write(header, 0, header.length);
  }
  
  protected TokenParts parseToken(byte[] token) throws Exception {
    // The layout read here is a 2-byte id at 0, a 2-byte algorithm at 2, 4 trailer bytes at 4, 8
    // sequence bytes at 8 and a checksum from byte 16.
    int headerLength = 8;
    int pos = 0;
    byte[] header = new byte[headerLength];
    System.arraycopy(token, pos, header, 0, headerLength);
    // the header fields are parsed from the start of the same buffer
    byte[] id = new byte[tokenId.length];
    System.arraycopy(token, pos, id, 0, tokenId.length);
    if (!Arrays.equals(id, tokenId))
      I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[0]); 
    pos += tokenId.length;
    byte[] sgnAlg = new byte[2];
    System.arraycopy(token, pos, sgnAlg, 0, 2);
    pos += 2;
    int algorithm = CryptoSuite.fromBytes(sgnAlg);
    pos += trailer.length;
    byte[] seqBytes = new byte[8];
    System.arraycopy(token, pos, seqBytes, 0, 8);
    pos += 8;
    int checksumLength = 0;
    // For example, algorithm 5 reads a 20-byte checksum at bytes 16–35, while any other algorithm
    // reads 8 bytes at 16–23.
    if (algorithm == 5) {
      checksumLength = 20;
    } else {
      checksumLength = 8;
    } 
    // The length check covers the end of the checksum, which is the furthest byte read, and is
    // made before that copy.
    if (pos + checksumLength > token.length)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]); 
    byte[] checksum = new byte[checksumLength];
    System.arraycopy(token, pos, checksum, 0, checksumLength);
    pos += checksumLength;
    // The header copy is the raw first 8 bytes, which can be used again in checksum input without
    // being rebuilt.
    return new TokenParts(algorithm, header, seqBytes, checksum);
  }
  
  byte[] getPayload() throws GSSException {
    // Only mode 3 holds payload and signature; other modes raise UNAVAILABLE with the mode as the
    // message argument.
    if (this.mode == 3) {
      return this.payload;
    }
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[16], new Integer[] { new Integer(this.mode) });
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
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4], new Integer[] { new Integer(this.mode) });
    return null;
  }
  
  int getAlgorithmId() throws GSSException {
    if (this.mode == 3)
      return this.config.getAlgorithm(); 
    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[3], new Integer[] { new Integer(this.mode) });
    return -1;
  }
  
  /**
   * Subclasses feed message bytes through update and then produce the finished token with encode.
   */
  abstract void update(byte[] data, int offset, int length) throws GSSException;
  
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
    // Interning makes equal message texts share one String instance.
    return new String(arrayOfChar).intern();
  }
}
