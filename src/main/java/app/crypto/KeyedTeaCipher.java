/*
 * Cipher that delegates to Tea with a string key. setKey must be called before encrypt or decrypt;
 * text is encoded as hex.
 */
package app.crypto;

import app.codec.BinaryTextCodec;
import app.codec.HexCodec;

public class KeyedTeaCipher extends Cipher {
	String key;

	@Override
	public byte[] decrypt(byte[] i_vector) {
		return Tea.decrypt(i_vector, key);
	}

	@Override
	public byte[] encrypt(byte[] i_vector) {
		return Tea.encrypt(i_vector, key);
	}

	@Override
	protected BinaryTextCodec createEngine() {
		return new HexCodec();
	}

	public void setKey(String i_strKey) {
		key = i_strKey;
	}

}
