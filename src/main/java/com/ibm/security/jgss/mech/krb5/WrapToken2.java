package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken2 extends Krb5Token3
{

	// Constants
	private static final byte defaultFlag = 1;
	private static final int initialCount = 1;
	private static final int confounderLength = 8;
	private static final byte xorMask = (byte)0xF0;

	// Fields
	private byte[] tokenBytes;
	private int tokenOffset;
	private int tokenLength;
	private byte[] payload;
	private static final String[] strings2;
	
	// Debug object
	private Debug debug = new Debug();

	// Static fields
	private static final byte[] usageBytes;

	// Constructor taking a data buffer
	protected WrapToken2(int usage, byte[] tokenBytes, int tokenOffset, int tokenLength, MessageProp props, int seqNum, boolean initiator, EncryptionKey key, CryptoSuite crypto)
		throws GSSException
	{
		// Call the superclass constructor
		super(usage, props, seqNum, initiator, key, crypto);

		// Validate tokenBytes
		if (tokenBytes == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[15]);

		// Initialize fields
			this.tokenBytes = tokenBytes;
			this.tokenOffset = tokenOffset;
			this.tokenLength = tokenLength;

			// Check for a size mismatch
			if ((tokenOffset != 0) || (tokenBytes.length - tokenOffset != tokenLength))
			{
				// Check for a buffer underflow
				if (tokenBytes.length - tokenOffset < tokenLength)
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[14], new Integer[]{new Integer(tokenBytes.length), new Integer(tokenOffset), new Integer(tokenLength)});

				// Copy the token bytes array into a new byte array
				byte[] tempArray = new byte[tokenLength];
				System.arraycopy(tokenBytes, tokenOffset, tempArray, 0, tokenLength);
				this.tokenBytes = tempArray;
				this.tokenOffset = 0;
			}

			// Check the usage
			if (usage == 3)
			{
				// Create the payload field
				payload = new byte[tokenLength];
				System.arraycopy(tokenBytes, tokenOffset, payload, 0, tokenLength);
			}
	}

	// Constructor without a data buffer
	protected WrapToken2(int usage, MessageProp props, int seqNum, boolean initiator, EncryptionKey key, CryptoSuite crypto)
		throws GSSException
	{
		// Call the superclass constructor
		super(usage, props, seqNum, initiator, key, crypto);
	}

	// Get the unwrapped payload
	@Override
	byte[] getPayload()
		throws GSSException
	{
		if (usage == 3)
			return payload;

		I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[0], new Integer[]{new Integer(usage)});
		return null;
	}

	// Encode the token
	@Override
	byte[] encodeToken()
		throws GSSException
	{
		try
		{
			if (usage == 1)
			{
				if (debug.on(6))
				{
					debug.out(6, strings2[13] + tokenLength + strings2[12] + tokenOffset + strings2[9]);
					debug.out(6, tokenBytes);
				}

				// Create a ByteArrayOutputStream
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				byte[] tokenHeaderVal = buildHeader();

				// Initialize the token buffer
				byte[] tokenBuffer = new byte[usageBytes.length + tokenHeaderVal.length + confounderLength + tokenBytes.length + initialCount];

				// Add the header
				System.arraycopy(usageBytes, 0, tokenBuffer, 0, usageBytes.length);
				int bufferPos = usageBytes.length;
				System.arraycopy(tokenHeaderVal, 0, tokenBuffer, bufferPos, tokenHeaderVal.length);
				bufferPos += tokenHeaderVal.length;

				// Add the confounder
				byte[] tempArray = ConfounderGenerator.generate(confounderLength);
				System.arraycopy(tempArray, 0, tokenBuffer, bufferPos, confounderLength);
				bufferPos += confounderLength;

				// Add the payload
				System.arraycopy(tokenBytes, tokenOffset, tokenBuffer, bufferPos, tokenLength);
				bufferPos += tokenLength;

				// Add the 1 byte
				tokenBuffer[bufferPos] = defaultFlag;

				// Compute the HMAC checksum
				byte[] checksumBytes = computeHmac(key, tokenBuffer);

				// Create the keyed checksum
				KeyedChecksum keyedCs = new KeyedChecksum(initiator, checksumBytes, key);

				// Compute the keyed checksum
				byte[] outputChecksum = keyedCs.compute(sequenceNumber);

				// Cipher the payload
				byte[] outputPayload = null;

				if (!GSSUtil.is2478Behavior())
				{
					// Write the sequence number as 4 bytes
					byte[] seqBytes = new byte[4];
					Krb5Token.writeBigEndianInt(sequenceNumber, seqBytes);

					// Encrypt the payload using the sequence number bytes
					outputPayload = cipherPayload(key, seqBytes, tokenBuffer, messageProp.getPrivacy());
				}
				else
				{
					// Encrypt the payload using the checksum
					outputPayload = cipherPayload(key, outputChecksum, tokenBuffer, messageProp.getPrivacy());
				}

				// Compute the output length
				int outputPayloadLength = confounderLength + tokenBytes.length + initialCount;

				// Make sure the ciphered payload has the expected length
				if (outputPayload.length != outputPayloadLength)
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[8], new Integer[]{new Integer(outputPayload.length), new Integer(outputPayloadLength)});

				// Write the token header, checksum, hmac, and payload to the output stream
				os.write(tokenHeaderVal);
				os.write(outputChecksum);
				os.write(checksumBytes);
				os.write(outputPayload);

				// Encode the token
				return wrapToken(os.toByteArray());
			}

			// Only usage 1 can be encoded
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[11], new Integer[]{new Integer(usage)});
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[10], new String[]{e.toString()});
		}

		return null;
	}

	// Create a new instance
	@Override
	Krb5Token newInstance()
		throws GSSException
	{
			if (usage != 2)
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[17], new Integer[]{new Integer(usage)});

		if (debug.on(10))
		{
			debug.out(10, strings2[16] + tokenLength + strings2[18] + tokenOffset + strings2[19]);
			debug.out(10, tokenBytes);
		}

		return decodeToken(extractMechToken(tokenBytes, tokenOffset, tokenLength));
	}

	// Decode the token
	protected Krb5Token decodeToken(byte[] value)
		throws GSSException
	{
		try
		{
			// Parse the token
			ParsedToken parsedToken = parseToken(value);

			// Recover the sequence number
			KeyedChecksum keyedCs = new KeyedChecksum(initiator, parsedToken.getChecksum(), key);
			int seqNum = keyedCs.compute(parsedToken.getSeqNumBytes());

			// Decode the message buffer
			boolean privacyFlag = true;
			byte[] outputPayload = null;

			// Extract the token ID
			int tokenId = parsedToken.getSealAlg();

			// Decode based on the token ID
			if (tokenId == 7)
			{
				// Set the privacy flag
				privacyFlag = true;

				if (!GSSUtil.is2478Behavior())
				{
					// Write the sequence number as 4 bytes
					byte[] seqBytes = new byte[4];
					Krb5Token.writeBigEndianInt(seqNum, seqBytes);

					// Decrypt the payload using the sequence number bytes
					outputPayload = decipherPayload(key, seqBytes, parsedToken.getData());
				}
				else
				{
					// Decrypt the payload using the checksum
					outputPayload = decipherPayload(key, parsedToken.getSeqNumBytes(), parsedToken.getData());
				}
			}
			else if (tokenId == 9)
			{
				// Set the privacy flag
				privacyFlag = false;

				// Set the payload
				outputPayload = parsedToken.getData();
			}
			else
			{
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings2[2], new Integer[]{new Integer(tokenId)});
			}

			// Validate the payload length
			if (outputPayload.length < 8 + 1)
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[4], new Integer[]{new Integer(outputPayload.length), new Integer(8 + 1)});

			// Strip the confounder and trailing byte
			byte[] tempArray = new byte[outputPayload.length - 8 - 1];
			System.arraycopy(outputPayload, 8, tempArray, 0, tempArray.length);

			// Create the token buffer
			byte[] tokenHeaderVal = parsedToken.getHeader();
			byte[] tokenBuffer = new byte[usageBytes.length + tokenHeaderVal.length + outputPayload.length];
			System.arraycopy(usageBytes, 0, tokenBuffer, 0, usageBytes.length);
			int bufferPos = usageBytes.length;
			System.arraycopy(tokenHeaderVal, 0, tokenBuffer, bufferPos, tokenHeaderVal.length);
			bufferPos += tokenHeaderVal.length;
			System.arraycopy(outputPayload, 0, tokenBuffer, bufferPos, outputPayload.length);
			bufferPos += outputPayload.length;

			// Compute the HMAC checksum
			byte[] checksumBytes = computeHmac(key, tokenBuffer);

			// Validate the checksum
			if (!Arrays.equals(checksumBytes, parsedToken.getChecksum()))
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings2[1]);

			// Create the return value
			MessageProp props = new MessageProp(false);
			props.setPrivacy(privacyFlag);

			// Determine the crypto suite to use
			CryptoSuite suite = selectCryptoSuite(tokenId, key);
    
			// Return the new WrapToken2
			return new WrapToken2(3, tempArray, 0, tempArray.length, props, seqNum, initiator, key, suite);
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[3], new String[]{e.toString()});
		}

		return null;
	}

	// Cipher the payload
	private byte[] cipherPayload(EncryptionKey baseKey, byte[] seqNumBytes, byte[] data, boolean privacyFlag)
		throws Exception
	{
		// Build the payload
		byte[] payload = new byte[data.length - 12];
			System.arraycopy(data, 12, payload, 0, payload.length);

			// If privacy is not enabled just return the payload
			if (privacyFlag == false)
				return payload;

		// Derive the sequence key
		byte[] seqKey = deriveSeqKey(baseKey, seqNumBytes);

		// Return the payload ciphered
		return com.ibm.security.krb5.internal.crypto.ArcFourHelper.crypt(seqKey, payload, 0, payload.length, true);
	}

	// Decipher the payload
	private byte[] decipherPayload(EncryptionKey baseKey, byte[] seqNumBytes, byte[] data)
		throws Exception
	{
		// Derive the sequence key and decipher the data
		byte[] deciphered = com.ibm.security.krb5.internal.crypto.ArcFourHelper.crypt(deriveSeqKey(baseKey, seqNumBytes), data, 0, data.length, false);

		// Validate the deciphered length
		int minLength = 9;
			if (deciphered.length < minLength)
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[4], new Integer[]{new Integer(deciphered.length), new Integer(minLength)});

		return deciphered;
	}

	// Derive the sequence key
	private byte[] deriveSeqKey(EncryptionKey baseKey, byte[] seqNumBytes)
		throws Exception
	{
		// Get the key bytes
		byte[] keyBytes = baseKey.getBytes();
		byte[] newBytes = new byte[keyBytes.length];
			// XOR each key byte with 0xF0
			for (int i = 0; i < keyBytes.length; i++)
				newBytes[i] = (byte)(keyBytes[i] ^ xorMask);

		// Create the base key
		EncryptionKey base = new EncryptionKey(newBytes, baseKey.getKeyType(), baseKey.getKeyVersionNumber());

		// Return the sequence key
		return new Rc4Cipher(base, seqNumBytes, 0).compute();
	}

	// Compute the HMAC
	private byte[] computeHmac(EncryptionKey baseKey, byte[] data)
		throws Exception
	{
		// Create  a MessageDigest object
		MessageDigest digest = MessageDigest.getInstance(strings2[7]);
    
		byte[] tempArray2 = digest.digest(data);

		// Compute the HMAC
		Mac mackey = Mac.getInstance(strings2[5]);
		byte[] tempArray = com.ibm.security.krb5.internal.crypto.ArcFourHelper.hmac(mackey, baseKey.getBytes(), com.ibm.security.krb5.internal.crypto.ArcFourHelper.SIGNING_CONSTANT);
		tempArray = com.ibm.security.krb5.internal.crypto.ArcFourHelper.hmac(mackey, tempArray, tempArray2);

		// Truncate the checksum to 8 bytes
		if (tempArray.length > 8)
		{
			byte[] checksum = new byte[8];
			System.arraycopy(tempArray, 0, checksum, 0, 8);
			tempArray = checksum;
		}
		else
		{
				if (tempArray.length != 8)
					I18NException.throwGSSException(GSSException.FAILURE, 0, strings2[6], new Integer[]{new Integer(tempArray.length), new Integer(8)});
		}

		return tempArray;
	}

	static
	{
		// Encoded string table
		String[] encoded = new String[]
		{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", ""
		};
		strings2 = new String[20];

		for (int index = 0; index < 20; index++)
		{
			char[] charArray = encoded[index].toCharArray();
			int offset = 0;
			while (offset < charArray.length)
			{
				// Perform the XOR decryption
				char xorChar = charArray[offset];

				byte keyByte;
				switch (offset % 5)
				{
					case 0:
						keyByte = (byte)0x01;
						break;
					case 1:
						keyByte = (byte)0x76;
						break;
					case 2:
						keyByte = (byte)0x09;
						break;
					case 3:
						keyByte = (byte)0x1a;
						break;
					default:
						keyByte = (byte)0x2d;
						break;
				}

				charArray[offset] = (char)(xorChar ^ keyByte);
				offset++;
			}

			strings2[index] = new String(charArray).intern();
		}

		usageBytes = com.ibm.security.krb5.internal.crypto.ArcFourHelper.intToBytes(usageKeySign);
	}
}
