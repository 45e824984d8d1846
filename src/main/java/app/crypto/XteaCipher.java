/*
 * XTEA over big-endian words with a 16-byte key. encrypt puts the plaintext length in word 0 and
 * packs the data after it, zero-padded to whole 8-byte blocks. It then runs 32 rounds on each word
 * pair from index 1 and unpacks every word to bytes. decrypt reverses these steps and trims the
 * result to the stored length after checking that it fits.
 */
package app.crypto;

/**
 * Simple XTEA implementation.
 */
public class XteaCipher extends Cipher {

	/**
	 * Four key words, filled once by loadKey.
	 */
	private int key[] = new int[4];

	public XteaCipher(String i_strKey) {
		// Key bytes use the platform default charset; fewer than 16 bytes throws, and bytes past
		// 16 are ignored.
		loadKey(i_strKey.getBytes());
	}

	// XTEA Cipher: XTEA implementation works on blocks of 8 bytes organised as two 32 bit words.
	static private int deltaV = 0x9e3779b9;

	private void encipherBlocks(int inBlk[]) {
		// Pairs start at index 1, after the length word; encrypt's array has odd length, so j + 1
		// stays in bounds.
		for (int j = 1; j < inBlk.length; j = j + 2) {
			int sum = 0;
			int v1 = inBlk[j];
			int v0 = inBlk[j + 1];
			for (int i = 32; i-- > 0;) {
				sum += deltaV;
				v1 += ((v0 << 4) + key[0] ^ v0) + (v0 >>> 5 ^ sum) + key[1];
				v0 += ((v1 << 4) + key[2] ^ v1) + (v1 >>> 5 ^ sum) + key[3];
			}
			inBlk[j] = v1;
			inBlk[j + 1] = v0;
		}
	}

	private void loadKey(byte[] i_vector) {
		if (i_vector == null) {
			throw new RuntimeException("Invalid key: Key was null");
		}
		if (i_vector.length < 16) {
			throw new RuntimeException("Invalid key: Length was less than 16 bytes");
		}
		int off = 0;
		for (int i = 0; i < 4; i++) {
			// Little-endian: the first key byte becomes the lowest byte of key[0].
			key[i] = (i_vector[off++] & 0xff) | ((i_vector[off++] & 0xff) << 8)
					| ((i_vector[off++] & 0xff) << 16) | ((i_vector[off++] & 0xff) << 24);
		}
	}

	// Packs the bytes big-endian into words, starting at the given word index.
	private void packBytes(byte[] i_vector, int[] outBlk, int i_intBlockIndex) {
		outBlk[i_intBlockIndex] = 0;
		int b, p = 24;
		for (int j = 0; j < i_vector.length; j++) {
			b = i_vector[j];
			outBlk[i_intBlockIndex] |= (b & 0xFF) << p;
			if (p == 0) {
				i_intBlockIndex++;
				// Guard for the byte that fills the final word: the index may step one past the
				// end, but nothing is written there.
				if (i_intBlockIndex < outBlk.length) {
					outBlk[i_intBlockIndex] = 0;
				}
				p = 24;
			} else {
				p -= 8;
			}
		}
	}

	private void decipherBlocks(int[] inBlk) {
		for (int j = 1; j < inBlk.length; j = j + 2) {
			// The value encipherBlocks reaches after 32 additions of deltaV, so the rounds unwind
			// in reverse order.
			int sum = 0xc6ef3720;
			int v1 = inBlk[j];
			int v0 = inBlk[j + 1];
			for (int i = 32; i-- > 0;) {
				v0 -= ((v1 << 4) + key[2] ^ v1) + (v1 >>> 5 ^ sum) + key[3];
				v1 -= ((v0 << 4) + key[0] ^ v0) + (v0 >>> 5 ^ sum) + key[1];
				sum -= deltaV;
			}
			inBlk[j] = v1;
			inBlk[j + 1] = v0;
		}
	}

	private byte[] unpackBytes(int[] i_vector, int i_intOffset, int i_intLength) {
		byte[] buffer = new byte[i_intLength];
		int j, p = 0;
		for (j = 0; j < i_intLength; j++) {
			// Takes bytes from the high end of each word down, matching packBytes.
			buffer[j] = (byte) ((i_vector[i_intOffset] >> (24 - (p * 8))) & 0xFF);
			p++;
			if (p == 4) {
				i_intOffset++;
				p = 0;
			}
		}
		return buffer;
	}

	@Override
	public byte[] decrypt(byte i_vector[]) {
		// Expects encrypt's layout: 4 length bytes followed by a multiple of 8 bytes.
		int[] outBlk = new int[i_vector.length / 4];
		packBytes(i_vector, outBlk, 0);
		decipherBlocks(outBlk);
		int intLength = outBlk[0]; // first word holds the original length
		// For example, 12 bytes give 3 words, so the length must be 0 to 8; a length of 5 returns
		// 5 bytes.
		if (intLength < 0 || intLength > 4 * (outBlk.length - 1)) {
			throw new RuntimeException("Invalid data: Length word out of range");
		}
		return unpackBytes(outBlk, 1, intLength);
	}

	@Override
	public byte[] encrypt(byte i_vector[]) {
		// Example: 5 bytes need one 8-byte block, so 2 words plus the length word make 3 words and
		// 12 output bytes; 16 bytes give 5 words.
		int[] outBlk = new int[(i_vector.length / 8 + (i_vector.length % 8 == 0 ? 0 : 1)) * 2 + 1];
		outBlk[0] = i_vector.length;
		packBytes(i_vector, outBlk, 1);
		encipherBlocks(outBlk);
		return unpackBytes(outBlk, 0, 4 * outBlk.length);
	}
}
