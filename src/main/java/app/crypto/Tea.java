/*
 * Block cipher over whole byte arrays. Bytes are packed little-endian into 32-bit words, and the
 * key is zero-padded or cut to 16 bytes to form four words. encrypt appends the plaintext length
 * as an extra word before mixing the words in rounds. decrypt reverses the rounds, then uses that
 * last word to trim the output, returning null when the word is out of range. Empty input is
 * returned as is.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;

public final class Tea {

	private static int mix(int sum, int y, int z, int p, int e, int[] k) {
		// (p & 3) ^ e always lies in 0..3, matching the four key words.
		return (((sum ^ y) + (k[((p & 3) ^ e)] ^ z)) ^ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)));
	}

	public static byte[] decrypt(byte[] i_vector, String i_strKey) {
		try {
			// The key is taken as UTF-8 bytes; UTF-8 is always available, so the null branch does
			// not run in practice.
			return decrypt(i_vector, i_strKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static byte[] decrypt(byte[] i_vector, byte[] i_vectorKey) {
		if (i_vector.length == 0) {
			return i_vector;
		}
		return toBytes(decodeWords(toWords(i_vector, false), toWords(padKey(i_vectorKey), false)), true);
	}

	private static int[] decodeWords(int[] v, int[] k) {
		final int DELTA = 0x9e3779b9;
		int n = v.length - 1;
		// A single word is returned unmixed.
		if (n < 1) {
			return v;
		}
		int z = v[n], y = v[0], sum, e;
		int p, q;
		// Round count: for 3 words, n = 2 and q = 6 + 52/3 = 23.
		q = 6 + 52 / (n + 1);
		// Starts from the sum encodeWords ends with and steps it back to zero, one subtraction per
		// round.
		sum = q * DELTA;
		while (sum != 0) {
			e = sum >>> 2 & 3;
			for (p = n; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= mix(sum, y, z, p, e, k);
			}
			z = v[n];
			y = v[0] -= mix(sum, y, z, p, e, k);
			sum -= DELTA;
		}
		return v;
	}

	public static byte[] encrypt(byte[] i_vector, String i_strKey) {
		try {
			return encrypt(i_vector, i_strKey.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static byte[] encrypt(byte[] i_vector, byte[] i_vectorKey) {
		if (i_vector.length == 0) {
			return i_vector;
		}
		// Example: 5 bytes become 2 data words plus a length word of 5, so the ciphertext is 12
		// bytes.
		return toBytes(encodeWords(toWords(i_vector, true), toWords(padKey(i_vectorKey), false)), false);
	}

	private static int[] encodeWords(int[] v, int[] k) {
		final int DELTA = 0x9e3779b9;
		int z, y, sum, e;
		int p, q, n = v.length - 1;
		if (n < 1) {
			return v;
		}
		z = v[n];
		sum = 0;
		q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum += DELTA;
			e = sum >>> 2 & 3;
			for (p = 0; p < n; p++) {
				y = v[p + 1];
				z = v[p] += mix(sum, y, z, p, e, k);
			}
			y = v[0];
			z = v[n] += mix(sum, y, z, p, e, k);
		}
		return v;
	}

	private static byte[] padKey(byte[] i_vectorKey) {
		if (i_vectorKey.length == 16) {
			return i_vectorKey;
		}
		byte[] padded = new byte[16];
		if (i_vectorKey.length < 16) {
			System.arraycopy(i_vectorKey, 0, padded, 0, i_vectorKey.length);
		} else {
			System.arraycopy(i_vectorKey, 0, padded, 0, 16);
		}
		return padded;
	}

	private static byte[] toBytes(int[] i_vector, boolean i_blnTryExtract) {
		int n = (i_vector.length << 2);
		if (i_blnTryExtract) {
			int m = i_vector[i_vector.length - 1];
			n -= 4;
			// The stored length must fall within the last data word: 12 bytes give n = 8, which
			// accepts m from 5 to 8, and m = 5 returns 5 bytes.
			if (m < n - 3 || m > n) {
				return null;
			}
			n = m;
		}
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) (i_vector[i >>> 2] >>> ((i & 3) << 3));
		}
		return bytes;
	}

	private static int[] toWords(byte[] i_vector, boolean fi_blnIncludeLength) {
		// Rounds up to whole words: 5 bytes give 2 words, the second zero-padded.
		int n = (((i_vector.length & 3) == 0) ? (i_vector.length >>> 2) : ((i_vector.length >>> 2) + 1));
		int[] result;
		if (fi_blnIncludeLength) {
			result = new int[n + 1];
			result[n] = i_vector.length;
		} else {
			result = new int[n];
		}
		n = i_vector.length;
		for (int i = 0; i < n; i++) {
			result[i >>> 2] |= (255 & i_vector[i]) << ((i & 3) << 3);
		}
		return result;
	}
}
