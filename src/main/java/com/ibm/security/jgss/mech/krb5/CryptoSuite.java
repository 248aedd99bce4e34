package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithms of a per-message token. The algorithm is 2 (DES), 4 (RC4-HMAC)
 * or 5 (DES3); the sign algorithm 6 (DES), 7 (RC4-HMAC), 8 (DES3) or 9 (taken
 * from the key). The 2-byte fields are SGN_ALG and SEAL_ALG of RFC 1964 and RFC 4757.
 */
class CryptoSuite {

	private final int algorithm;
	private final int signAlg;

	CryptoSuite(int algorithm, int signAlg) {
		this.algorithm = algorithm;
		this.signAlg = signAlg;
	}

	int getAlgorithm() {
		return algorithm;
	}

	int getSignAlg() {
		return signAlg;
	}

	/** The SGN_ALG field of a MIC token. */
	byte[] toBytes() {
		return getSignAlgBytes();
	}

	/** SGN_ALG: 00 00 DES MAC MD5, 11 00 HMAC MD5, 04 00 HMAC SHA1 DES3-KD. */
	byte[] getSignAlgBytes() {
		return new byte[] { (byte) (algorithm == 4 ? 0x11 : algorithm == 5 ? 0x04 : 0x00), 0 };
	}

	/** SEAL_ALG: 00 00 DES, 10 00 RC4, 02 00 DES3-KD. */
	byte[] getSealAlgBytes() {
		return new byte[] { (byte) (algorithm == 4 ? 0x10 : algorithm == 5 ? 0x02 : 0x00), 0 };
	}

	/** The algorithm (2, 4, 5) of a SGN_ALG field, -1 if unknown. */
	static int fromBytes(byte[] b) {
		return b[1] != 0 ? -1 : b[0] == 0x00 ? 2 : b[0] == 0x11 ? 4 : b[0] == 0x04 ? 5 : -1;
	}

	/** The sign algorithm (6, 7, 8) of a SGN_ALG field, -1 if unknown. */
	static int readSignAlg(byte[] b) {
		int a = fromBytes(b);
		return a == 2 ? 6 : a == 4 ? 7 : a == 5 ? 8 : -1;
	}

	/** The seal algorithm of a SEAL_ALG field: 6 DES, 7 RC4, 8 DES3, 9 none (ff ff), -1 if unknown. */
	static int readSealAlg(byte[] b) {
		if (b[0] == (byte) 0xFF && b[1] == (byte) 0xFF) {
			return 9;
		}
		return b[1] != 0 ? -1 : b[0] == 0x00 ? 6 : b[0] == 0x10 ? 7 : b[0] == 0x02 ? 8 : -1;
	}

	public String toString() {
		return "CryptoSuite[" + algorithm + ", " + signAlg + "]";
	}
}
