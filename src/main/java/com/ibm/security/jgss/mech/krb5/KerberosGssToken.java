/*
 * Builds and reads the Kerberos tokens exchanged while a GSS security context is set up: an
 * AP_REQ, AP_REP or KRB_ERROR message behind a two-byte token identifier. Outbound, a token made
 * by one of the object constructors is turned into bytes by encodeToken. For a fresh AP_REQ,
 * encodeToken first lays out the checksum field through buildChecksumInput, then builds, encrypts
 * and caches an Authenticator and APReq. Inbound, the byte-array constructor copies the body,
 * newInstance reads the identifier and returns a new token holding the decoded message, and
 * parseFields reads the checksum field layout back into the channel-binding hash, context flags
 * and optional KRB_CRED. The version number gates each step: encodeToken needs 1, newInstance
 * needs 2 and builds tokens of version 3, and the flag, credential and payload getters need 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * @precis This class represents the Krb5 GSS Initial or sub-sequent token.
 */
class KerberosGssToken extends Krb5Token {

    /* --- Constants and class variables --- */

    public static final int GSS_CHECKSUM_TYPE = 0x8003;

    // Length field, 16 byte channel binding hash and context flags
    public static final int MIN_TOKEN_LENGTH = 24;
    /**
     * Used both as the channel-binding length written by buildChecksumInput and as the only length
     * parseFields accepts; the 4-byte length plus these 16 hash bytes plus 4 flag bytes make up
     * the 24 of MIN_TOKEN_LENGTH.
     */
    public static final int BLOCK_LENGTH = 16;
    static final byte PAD = (byte)0;

    /* --- AP_REQ/REP KRB_ERROR messages --- */

    public static final byte[] TOKEN_ID_AP_REQ;
    /**
     * Two-byte identifiers placed in front of the ASN.1 message; encodeToken writes one, and
     * newInstance compares the first two body bytes against each with Arrays.equals. All three are
     * filled in the static initializer.
     */
    public static final byte[] TOKEN_ID_AP_REP;
    public static final byte[] TOKEN_ID_KRB_ERROR;
    /**
     * Must equal the length of every identifier array, since newInstance copies exactly this many
     * bytes before comparing.
     */
    public static final int TOKEN_ID_LENGTH = 2;

    /* --- Token types --- */

    static final int STATE_NONE = 0;
    /**
     * Values held in type. A token built from raw bytes keeps STATE_NONE, which encodeToken and
     * every type-checked getter reject, so such a token is only useful for newInstance or
     * parseFields.
     */
    static final int STATE_AP_REQ = 1;
    static final int STATE_AP_REP = 2;
    static final int STATE_KRB_ERROR = 3;

    /**
     * Each getter returns only the message field matching type; apReq starts null for an
     * initial-context token and is filled and cached by encodeToken.
     */
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * Holds the caller's whole inbound buffer by reference; tokenBody is the copied slice that
     * newInstance reads.
     */
    private byte[] rawToken = null;
    /**
     * One of the STATE_ constants, fixed by the constructor that made the token.
     */
    private int type = STATE_NONE;
    /**
     * apOptions, credentials, sequenceNumber, channelBindings, contextFlags, cred and subkey are
     * the inputs encodeToken uses to build a fresh AP_REQ; contextFlags and cred are also
     * overwritten by parseFields when it reads a checksum field.
     */
    private APOptions apOptions = null;
    private int sequenceNumber = 0;
    private KerberosChannelBinding channelBindings = null;
    /**
     * Channel-binding hash read by parseFields; null until that method has run.
     */
    private byte[] payload = null;
    private int contextFlags = 0;
    private KRBCred cred = null;
    /**
     * Set only when encodeToken builds a new AP_REQ, so getAuthenticator returns null before that,
     * and for tokens wrapping a decoded APReq.
     */
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    private byte[] tokenBody = null;
    private EncryptionKey subkey = null;
    /**
     * Every constructor accepts only 1, 2 or 3 here.
     */
    private int version;


    /**
     * @precis Constructor for initial Krb GSS Token.
     */
    KerberosGssToken(int version,
                     APOptions apOptions,
                     Credentials credentials,
                     int sequenceNumber,
                     KerberosChannelBinding channelBindings,
                     int contextFlags,
                     KRBCred cred,
                     EncryptionKey subkey) throws GSSException {
        // Versions 1 to 3 are accepted; any other value goes to I18NException.throwGSSException
        // with the rejected number as the message argument, before any field is set.
        switch (version) {
        case 1:
        case 2:
        case 3:
            this.version = version;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED],
                                            new Integer[] {new Integer(version)});
            break;
        }
        // apReq stays null here, which makes encodeToken assemble the Authenticator and APReq from
        // the values stored below.
        this.type = STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.contextFlags = contextFlags;
        this.cred = cred;
        this.subkey = subkey;
    }

    /**
     * @precis Constructor for AP_REQ GSS Token.
     */
    KerberosGssToken(int version,
                     APReq apReq) throws GSSException {
        switch (version) {
        case 1:
        case 2:
        case 3:
            this.version = version;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED_APREQ],
                                            new Integer[] {new Integer(version)});
            break;
        }
        // Wraps an AP_REQ that already exists, as newInstance does after decoding; encodeToken
        // then only re-encodes it, and the build-time fields keep their defaults.
        this.apReq = apReq;
        this.type = STATE_AP_REQ;
    }

    /**
     * @precis Constructor for AP_REP GSS Token.
     */
    KerberosGssToken(int version,
                     APRep apRep) throws GSSException {
        switch (version) {
        case 1:
        case 2:
        case 3:
            this.version = version;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED_APREP],
                                            new Integer[] {new Integer(version)});
            break;
        }
        // encodeToken needs apRep to be non-null for this type, otherwise it reports an
        // unsupported type.
        this.apRep = apRep;
        this.type = STATE_AP_REP;
    }

    /**
     * @precis Constructor for KRB_ERROR GSS Token.
     */
    KerberosGssToken(int version,
                     KRBError krbError) throws GSSException {
        switch (version) {
        case 1:
        case 2:
        case 3:
            this.version = version;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED_KRBERROR],
                                            new Integer[] {new Integer(version)});
            break;
        }
        // A null krbError here makes encodeToken report an unsupported type rather than encode.
        this.krbError = krbError;
        this.type = STATE_KRB_ERROR;
    }

    /**
     * @precis Constructor for inbound GSS Token.
     */
    KerberosGssToken(int version,
                     byte[] buf,
                     int offset,
                     int tokenLen) throws GSSException {
        switch (version) {
        case 1:
        case 2:
        case 3:
            this.version = version;
            break;
        default:
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED_RECVDTOKEN],
                                            new Integer[] {new Integer(version)});
            break;
        }
        // tokenLen bytes starting at offset are copied into tokenBody. An offset or length beyond
        // the buffer makes System.arraycopy throw IndexOutOfBoundsException out of the
        // constructor. type stays STATE_NONE.
        this.rawToken = buf;
        this.tokenBody = new byte[tokenLen];
        System.arraycopy(rawToken, offset, tokenBody, 0, tokenLen);
    }

    /**
     * @precis This routine encodes the token into a byte array; suitable for sending
     *         to a peer.
     *
     * @return The encoded token
     */
    @Override
    byte[] encodeToken() throws GSSException {
        try {
            // Only version 1 tokens are encoded; a version 3 token returned by newInstance, for
            // example, is refused here.
            if (version != 1) {
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                messages[KGT_VERSION_UNSUPPORTED_ENCODE],
                                                new Integer[] {new Integer(version)});
            }

            // Both are set by whichever branch below matches the type; the error branch covers
            // every other case.
            byte[] tokenId = null;
            byte[] asn1Message = null;

            // Marshall AP_REQ
            if (this.type == STATE_AP_REQ) {
                tokenId = TOKEN_ID_AP_REQ;
                // An AP_REQ that already exists, whether decoded or built by an earlier call, is
                // only re-encoded; otherwise it is assembled from the stored credentials.
                if (this.apReq != null) {
                    asn1Message = this.apReq.asn1Encode();
                }
                else {
                    // Build AP_REQ value
                    byte[] checkSum = buildChecksumInput();

                    // Build Authenticator
                    KerberosTime now = KerberosTime.now();
                    // The client realm is chosen in order: the realm of the credentials' client
                    // name, then the configured default realm, then the server's realm. Errors
                    // while reading the configuration are swallowed so the next fallback can still
                    // run.
                    Realm clientRealm = this.credentials.getClient().getRealm();
                    if (clientRealm == null) {
                        try {
                            String realmName = Config.getInstance().getDefaultRealm();
                            clientRealm = new Realm(realmName);
                        }
                        catch (RealmException re) {
                            // Do nothing
                        }
                        catch (KrbException ke) {
                            // Do nothing
                        }

                        // Also reached when getDefaultRealm or the Realm constructor threw, since
                        // clientRealm is then still null.
                        if (clientRealm == null) {
                            // Fall back to the realm of the server principal
                            clientRealm = this.credentials.getServer().getRealm();
                        }
                    }

                    PrincipalName client = this.credentials.getClient();
                    // A new PrincipalName is built from the client's name strings and type with
                    // the chosen realm, or a null realm string if all three sources gave none. The
                    // checksum carries the buildChecksumInput bytes tagged GSS_CHECKSUM_TYPE. Both
                    // time fields come from one KerberosTime, so the microseconds match the
                    // timestamp. The subkey and sequence number are the constructor arguments.
                    this.authenticator = new Authenticator(new PrincipalName(client.getNameStrings(), client.getNameType(),
                                                                             clientRealm == null ? null : clientRealm.toString()),
                                                           new Checksum(checkSum,
                                                                        GSS_CHECKSUM_TYPE),
                                                           now.getMicroSeconds(),
                                                           now,
                                                           this.subkey,
                                                           new Integer(this.sequenceNumber),
                                                           null);

                    // Encrypt the Authenticator and build the AP_REQ value
                    EncryptedData authentData = null;
                    // The encoded Authenticator is encrypted under the ticket's session key with
                    // key usage Des3EType.KD_AP_REQ_AUTH.
                    EncryptionKey sessKey = this.credentials.getSessionKey();
                    if (EncryptedData.isDesEncType(sessKey.getEType())) {
                        authentData = new EncryptedData(sessKey,
                                                        this.authenticator.asn1Encode(),
                                                        Des3EType.KD_AP_REQ_AUTH);
                    }
                    else {
                        authentData = new EncryptedData(sessKey,
                                                        this.authenticator.asn1Encode(),
                                                        Des3EType.KD_AP_REQ_AUTH);
                    }

                    // Caching the built APReq in apReq means a second encodeToken call re-encodes
                    // the same message instead of building a new Authenticator with a new
                    // timestamp.
                    this.apReq = new APReq(this.apOptions, this.credentials.getTicket(), authentData);
                    asn1Message = this.apReq.asn1Encode();
                }
            }
            // Marshall AP_REP
            else if (this.type == STATE_AP_REP && this.apRep != null) {
                tokenId = TOKEN_ID_AP_REP;
                asn1Message = this.apRep.asn1Encode();
            }
            // Marshall KRB_ERROR
            else if (this.type == STATE_KRB_ERROR && this.krbError != null) {
                tokenId = TOKEN_ID_KRB_ERROR;
                asn1Message = this.krbError.asn1Encode();
            }
            else {
                // Reached for STATE_NONE tokens and for AP_REP or KRB_ERROR tokens whose message
                // is null; the numeric type goes into the error text.
                I18NException.throwGSSException(GSSException.FAILURE,
                                                0,
                                                messages[KGT_UNSUPPORTED_TYPE_ENCODE],
                                                new Integer[] {new Integer(this.type)});
            }

            // Marshall the ASN.1 encoded payload
            ByteArrayOutputStream tempOutStream = new ByteArrayOutputStream();
            // The output is the two identifier bytes followed directly by the ASN.1 bytes, with no
            // length prefix; for example, a 200-byte AP_REQ encoding yields 202 bytes starting
            // 0x01 0x00.
            tempOutStream.write(tokenId, 0, tokenId.length);
            tempOutStream.write(asn1Message, 0, asn1Message.length);

            // Build token byte array
            return tempOutStream.toByteArray();
        }
        catch (GSSException gsse) {
            // GSSExceptions raised above pass through unchanged. A KrbException keeps its return
            // code as the minor status, and anything else is reported with minor status 0 and its
            // toString text.
            throw gsse;
        }
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            ke.returnCode(),
                                            messages[KGT_KRBEXCEPTION_ENCODE],
                                            new String[] {ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_EXCEPTION_ENCODE],
                                            new String[] {e.toString()});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This routine parses the token into it's constituent parts.
     *
     * @return The parsed token
     */
    @Override
    Krb5Token newInstance() throws GSSException {
        // Only a version 2 token, such as one made by the byte-array constructor, is parsed; the
        // tokens returned from here carry version 3.
        if (this.version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_VERSION_UNSUPPORTED_SUBSEQUENT],
                                            new Integer[] {new Integer(this.version)});
        }

        // Unmarshall ASN.1 encoded payload
        try {
            // Pick off token identifier
            byte[] tokenId = new byte[TOKEN_ID_LENGTH];
            // tokenBody must hold at least the two identifier bytes. A shorter body makes the
            // array copy throw, which the generic handler reports as FAILURE rather than
            // DEFECTIVE_TOKEN.
            System.arraycopy(this.tokenBody, 0, tokenId, 0, tokenId.length);
            // Everything after the identifier is taken as one ASN.1 message; for example, a
            // 202-byte body gives a 200-byte message.
            byte[] asn1Message = new byte[this.tokenBody.length - TOKEN_ID_LENGTH];
            System.arraycopy(this.tokenBody, TOKEN_ID_LENGTH, asn1Message, 0, asn1Message.length);

            Krb5Token krbToken = null;

            // Unmarshall AP_REQ
            if (Arrays.equals(tokenId, TOKEN_ID_AP_REQ)) {
                // The decoded message is wrapped in a new version 3 token; this token itself is
                // left unchanged.
                krbToken = new KerberosGssToken(3, new APReq(asn1Message));
            }
            // Unmarshall AP_REP
            else if (Arrays.equals(tokenId, TOKEN_ID_AP_REP)) {
                krbToken = new KerberosGssToken(3, new APRep(asn1Message));
            }
            // Unmarshall KRB_ERROR
            else if (Arrays.equals(tokenId, TOKEN_ID_KRB_ERROR)) {
                krbToken = new KerberosGssToken(3, new KRBError(asn1Message));
            }
            else {
                // Unknown identifiers are reported as DEFECTIVE_TOKEN, with both bytes printed as
                // signed decimals joined without a separator; for example, {4, 0} appears as "40"
                // and {-1, 0} as "-10".
                StringBuffer buf = new StringBuffer();
                buf.append(Byte.toString(tokenId[0]));
                buf.append(Byte.toString(tokenId[1]));
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[KGT_UNSUPPORTED_TYPE_DECODE],
                                                new String[] {buf.toString()});
            }

            return krbToken;
        }
        catch (GSSException gsse) {
            // Same exception mapping as in encodeToken, with messages specific to decoding.
            throw gsse;
        }
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            ke.returnCode(),
                                            messages[KGT_KRBEXCEPTION_DECODE],
                                            new String[] {ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_EXCEPTION_DECODE],
                                            new String[] {e.toString()});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This routine returns the type of the GSS message.
     */
    int getType() {
        return(this.type);
    }

    /**
     * @precis This routine returns the AP_REP message of the GSS message.
     */
    APRep getApRep() throws GSSException {
        // Returns apRep only when the type matches; any other type is reported as UNAVAILABLE with
        // the current type number.
        if (this.type == STATE_AP_REP) {
            return this.apRep;
        }
        else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_APREP_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type)});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This routine returns the AP_REQ structure of the GSS message.
     */
    APReq getApReq() throws GSSException {
        if (this.type == STATE_AP_REQ) {
            // May return null for an initial-context token until encodeToken has built and cached
            // its APReq.
            return this.apReq;
        }
        else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_APREQ_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type)});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This routine returns the KRB-ERROR message of the GSS message.
     */
    KRBError getKrbError() throws GSSException {
        // Same pattern as getApRep, for KRB_ERROR tokens.
        if (this.type == STATE_KRB_ERROR) {
            return this.krbError;
        }
        else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_KRBERROR_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type)});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This method is unsupported.
     */
    byte[] unsupported() throws GSSException {
        // Reports UNAVAILABLE on every call, naming the token through the GII_KRBTOKEN message;
        // the return after it is only there because the method must return a value.
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                        0,
                                        messages[GII_UNSUPPORTED],
                                        new String[] {messages[GII_KRBTOKEN]});
        return null;
    }

    /**
     * @precis This method returns a byte array to be used during the checksum
     *         computation of the Initial Context GSS Token.
     * @return A byte array representing the checksum input buffer.
     */
    private byte[] buildChecksumInput() throws GSSException {
        try {
            // Lays out the GSS checksum field: 4-byte binding length, binding hash, 4-byte context
            // flags, then an optional delegation block. Without a KRB_CRED this is 4 + 16 + 4 = 24
            // bytes, the MIN_TOKEN_LENGTH that parseFields expects back.
            ByteArrayOutputStream chkInfo = new ByteArrayOutputStream();
            byte[] tempBytes = null;

            // Bnd field Length of channel bindings, in bytes: 4 bytes
            tempBytes = intToBytes(KerberosGssToken.BLOCK_LENGTH);
            chkInfo.write(tempBytes, 0, tempBytes.length);

            // Bnd field Channel binding information, as a hash: 16 bytes
            byte[] hash = null;
            // With no channel bindings, the zero hash from KerberosChannelBinding fills the slot,
            // so the field layout is the same either way.
            if (this.channelBindings == null) {
                hash = KerberosChannelBinding.zeroHash();
            }
            else {
                this.channelBindings.encode();
                hash = this.channelBindings.computeHash();
            }
            chkInfo.write(hash, 0, hash.length);

            // Bnd field Context flags: 4 bytes
            tempBytes = intToBytes(this.contextFlags);
            chkInfo.write(tempBytes, 0, tempBytes.length);

            // The delegation block is added only when a KRB_CRED is supplied. For example, a
            // 300-byte encoded KRB_CRED gives 24 + 2 + 2 + 300 = 328 bytes, and parseFields then
            // requires the length field to read 328 - 24 - 4 = 300.
            if (this.cred != null) {
                // Option identifier: 2 bytes
                // Option length: 2 bytes
                // Option data: the encoded KRB_CRED
                tempBytes = intToBytesLength(1, 2);
                chkInfo.write(tempBytes, 0, tempBytes.length);
                byte[] credsBytes = this.cred.asn1Encode();
                // The KRB_CRED length goes into a two-byte field, so the encoded credential length
                // must fit in two bytes; only the first two bytes of the converted value are
                // written.
                tempBytes = intToBytesLength(credsBytes.length, 2);
                chkInfo.write(tempBytes, 0, 2);
                chkInfo.write(credsBytes, 0, credsBytes.length);
            }

            // These bytes become the checksum value of the Authenticator, so any layout change
            // here must be mirrored in parseFields.
            return chkInfo.toByteArray();
        }
        catch (GSSException gsse) {
            throw gsse;
        }
        catch (KrbException ke) {
            // Same mapping as encodeToken, with messages specific to the checksum step.
            I18NException.throwGSSException(GSSException.FAILURE,
                                            ke.returnCode(),
                                            messages[KGT_KRBEXCEPTION_CHKSUM],
                                            new String[] {ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_EXCEPTION_CHKSUM],
                                            new String[] {e.toString()});
        }

        // We never get here
        return null;
    }

    /**
     * @precis This method parses the individual fields of the token.
     */
    void parseFields(byte[] token) throws GSSException {
        try {
            // token is expected in the layout written by buildChecksumInput; anything shorter than
            // the 24-byte fixed part is DEFECTIVE_TOKEN.
            if (token.length < MIN_TOKEN_LENGTH) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[KGT_TOKEN_LENGTH],
                                                new Integer[] {new Integer(token.length),
                                                               new Integer(MIN_TOKEN_LENGTH)});
            }

            // Field Bnd: 4 bytes
            // Unmarshall channel bindings, via the hash
            int offset = 0;
            byte[] temp = null;
            // The length at the start of the array must be exactly BLOCK_LENGTH. Unlike the other
            // checks, this one builds the GSSException directly, joining two message parts around
            // the received length.
            int lengthChannelBindings = readLeInt(token);
            if (lengthChannelBindings != BLOCK_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN,
                                       0,
                                       messages[KGT_CHANNEL_BINDING_1] + lengthChannelBindings + messages[KGT_CHANNEL_BINDING_2] + BLOCK_LENGTH);
            }
            offset += 4;
            // The 16 hash bytes at offsets 4 to 19 are kept as payload for getPayload; this method
            // copies them but does not compare them with any local bindings.
            this.payload = new byte[lengthChannelBindings];
            System.arraycopy(token, offset, payload, 0, this.payload.length);
            offset += this.payload.length;

            // Bnd field Context flags: 4 bytes
            temp = new byte[4];
            System.arraycopy(token, offset, temp, 0, temp.length);
            // The flags at offsets 20 to 23 replace any contextFlags value set earlier.
            this.contextFlags = readLeInt(temp);
            offset += 4;

            // If there's no KRB_CRED then return now
            if (token.length == MIN_TOKEN_LENGTH) {
                return;
            }

            // Lengths 25 to 27 cannot hold the 2-byte option identifier and the 2-byte length, so
            // they are DEFECTIVE_TOKEN.
            if (token.length < 28) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[KGT_MIN_TOKEN_LENGTH],
                                                new Integer[] {new Integer(token.length),
                                                               new Integer(28)});
            }

            // Field delegation_option: 2 bytes
            offset += 2;

            // Field length: 2 bytes
            temp = new byte[2];
            // The option identifier at offsets 24 and 25 is skipped without being checked; the
            // two-byte length is read from offsets 26 and 27.
            System.arraycopy(token, offset, temp, 0, temp.length);
            int dataLen = readLeIntWithLength(temp, temp.length);
            offset += 2;

            // The declared length must cover the rest of the array exactly. For a 128-byte token,
            // dataLen must be 128 - 24 - 4 = 100, and the KRB_CRED is then read from offsets 28 to
            // 127.
            if (dataLen != (token.length - MIN_TOKEN_LENGTH - 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                                                0,
                                                messages[KGT_DATA_LENGTH],
                                                new Integer[] {new Integer(dataLen),
                                                               new Integer(token.length - MIN_TOKEN_LENGTH - 4)});
            }

            // Field data Length: variable
            // Here we place a KRB-CRED message
            byte[] krbCredBuf = new byte[dataLen];
            System.arraycopy(token, offset, krbCredBuf, 0, krbCredBuf.length);
            // A KrbException from decoding the KRB_CRED is mapped below to FAILURE with the
            // Kerberos return code as the minor status.
            this.cred = new KRBCred(krbCredBuf);
        }
        catch (GSSException gsse) {
            throw gsse;
        }
        catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            ke.returnCode(),
                                            messages[KGT_KRBEXCEPTION_PARSEFIELDS],
                                            new String[] {ke.toString()});
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[KGT_EXCEPTION_PARSEFIELDS],
                                            new String[] {e.toString()});
        }
    }

    /**
     * @precis This method returns the Authenticator built for the AP_REQ.
     * @return The Authenticator of the AP_REQ inside the initial context
     *         token
     */
    Authenticator getAuthenticator() throws GSSException {
        // Only AP_REQ tokens expose the Authenticator; the value is null unless encodeToken built
        // the request in this object.
        if (this.type != STATE_AP_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_AUTHENTICATOR_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type)});
        }

        return this.authenticator;
    }

    /**
     * @precis This method returns the context flags from the initial security
     *         context token.
     * @return The context flags field from the initial token
     */
    int getContextFlags() throws GSSException {
        // The flags, delegated credential and binding hash are handed out only for version 3
        // AP_REQ tokens, such as those newInstance creates from an AP_REQ identifier. The values
        // are the ones parseFields stored, or the defaults if it never ran: 0 for the flags.
        if (this.type != STATE_AP_REQ ||
            this.version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_CONTEXTFLAGS_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type), new Integer(this.version)});
        }

        return this.contextFlags;
    }

    /**
     * @precis This method returns the KRB_CRED of the token.
     * @return The KRB_CRED carrying the delegated credentials.
     */
    KRBCred getCred() throws GSSException {
        // Same type and version gate as getContextFlags; returns null when no delegation block was
        // parsed.
        if (this.type != STATE_AP_REQ ||
            this.version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_KRBCRED_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type), new Integer(this.version)});
        }

        return this.cred;
    }

    /**
     * @precis This method returns the payload for the extended context.
     * @return The channel binding hash read from the token.
     */
    byte[] getPayload() throws GSSException {
        // Same gate as getContextFlags; returns null until parseFields has read the binding hash.
        if (this.type != STATE_AP_REQ ||
            this.version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE,
                                            0,
                                            messages[KGT_PAYLOAD_UNAVAILABLE],
                                            new Integer[] {new Integer(this.type), new Integer(this.version)});
        }

        return this.payload;
    }


    /* --- Message string indices --- */

    private static final int KGT_KRBERROR_UNAVAILABLE = 0;
    /**
     * The indices run from 0 to 30 with no gaps, so the table in the static initializer is sized
     * 31; a new index needs both a larger size and its own entry.
     */
    private static final int KGT_VERSION_UNSUPPORTED = 1;
    private static final int GII_KRBTOKEN = 2;
    private static final int GII_UNSUPPORTED = 3;
    private static final int KGT_PAYLOAD_UNAVAILABLE = 4;
    private static final int KGT_KRBEXCEPTION_ENCODE = 5;
    private static final int KGT_UNSUPPORTED_TYPE_ENCODE = 6;
    private static final int KGT_VERSION_UNSUPPORTED_ENCODE = 7;
    private static final int KGT_EXCEPTION_ENCODE = 8;
    private static final int KGT_UNSUPPORTED_TYPE_DECODE = 9;
    private static final int KGT_EXCEPTION_DECODE = 10;
    private static final int KGT_VERSION_UNSUPPORTED_SUBSEQUENT = 11;
    private static final int KGT_KRBEXCEPTION_DECODE = 12;
    private static final int KGT_VERSION_UNSUPPORTED_APREP = 13;
    private static final int KGT_TOKEN_LENGTH = 14;
    private static final int KGT_MIN_TOKEN_LENGTH = 15;
    private static final int KGT_CHANNEL_BINDING_1 = 16;
    private static final int KGT_CHANNEL_BINDING_2 = 17;
    private static final int KGT_EXCEPTION_PARSEFIELDS = 18;
    private static final int KGT_KRBEXCEPTION_PARSEFIELDS = 19;
    private static final int KGT_DATA_LENGTH = 20;
    private static final int KGT_CONTEXTFLAGS_UNAVAILABLE = 21;
    private static final int KGT_VERSION_UNSUPPORTED_KRBERROR = 22;
    private static final int KGT_APREQ_UNAVAILABLE = 23;
    private static final int KGT_AUTHENTICATOR_UNAVAILABLE = 24;
    private static final int KGT_KRBEXCEPTION_CHKSUM = 25;
    private static final int KGT_EXCEPTION_CHKSUM = 26;
    private static final int KGT_VERSION_UNSUPPORTED_APREQ = 27;
    private static final int KGT_KRBCRED_UNAVAILABLE = 28;
    private static final int KGT_APREP_UNAVAILABLE = 29;
    private static final int KGT_VERSION_UNSUPPORTED_RECVDTOKEN = 30;

    /* --- Message strings --- */

    private static final String messages[];

    static {
        // Size 31 is the highest index, 30, plus one.
        String[] tempMessages = new String[31];

        // Every entry is passed through decode before it is stored in the table.
        tempMessages[KGT_KRBERROR_UNAVAILABLE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED] = decode("");
        tempMessages[GII_KRBTOKEN] = decode("");
        tempMessages[GII_UNSUPPORTED] = decode("");
        tempMessages[KGT_PAYLOAD_UNAVAILABLE] = decode("");
        tempMessages[KGT_KRBEXCEPTION_ENCODE] = decode("");
        tempMessages[KGT_UNSUPPORTED_TYPE_ENCODE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_ENCODE] = decode("");
        tempMessages[KGT_EXCEPTION_ENCODE] = decode("");
        tempMessages[KGT_UNSUPPORTED_TYPE_DECODE] = decode("");
        tempMessages[KGT_EXCEPTION_DECODE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_SUBSEQUENT] = decode("");
        tempMessages[KGT_KRBEXCEPTION_DECODE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_APREP] = decode("");
        tempMessages[KGT_TOKEN_LENGTH] = decode("");
        tempMessages[KGT_MIN_TOKEN_LENGTH] = decode("");
        tempMessages[KGT_CHANNEL_BINDING_1] = decode("");
        tempMessages[KGT_CHANNEL_BINDING_2] = decode("");
        tempMessages[KGT_EXCEPTION_PARSEFIELDS] = decode("");
        tempMessages[KGT_KRBEXCEPTION_PARSEFIELDS] = decode("");
        tempMessages[KGT_DATA_LENGTH] = decode("");
        tempMessages[KGT_CONTEXTFLAGS_UNAVAILABLE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_KRBERROR] = decode("");
        tempMessages[KGT_APREQ_UNAVAILABLE] = decode("");
        tempMessages[KGT_AUTHENTICATOR_UNAVAILABLE] = decode("");
        tempMessages[KGT_KRBEXCEPTION_CHKSUM] = decode("");
        tempMessages[KGT_EXCEPTION_CHKSUM] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_APREQ] = decode("");
        tempMessages[KGT_KRBCRED_UNAVAILABLE] = decode("");
        tempMessages[KGT_APREP_UNAVAILABLE] = decode("");
        tempMessages[KGT_VERSION_UNSUPPORTED_RECVDTOKEN] = decode("");

        // messages and the identifier arrays are assigned in this static block, which runs before
        // any constructor or method of the class can use them.
        messages = tempMessages;
        TOKEN_ID_AP_REQ = new byte[] {0x01, 0x00};
        TOKEN_ID_AP_REP = new byte[] {0x02, 0x00};
        TOKEN_ID_KRB_ERROR = new byte[] {0x03, 0x00};
    }

    /**
     * @precis Restores an obfuscated message string by XOR-ing each character
     *         with a repeating five value key.
     */
    private static String decode(String encoded) {
        // Each character is XORed with one of five values chosen by its index modulo 5; for
        // example, index 7 gives 7 % 5 = 2 and uses 12. Running the same pass twice returns the
        // input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 71;
                break;
            case 1:
                key = 62;
                break;
            case 2:
                key = 12;
                break;
            case 3:
                key = 57;
                break;
            default:
                key = 23;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // The result is interned, so equal message texts share one String instance.
        return new String(chars).intern();
    }
}
