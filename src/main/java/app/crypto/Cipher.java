/*
 * Base for byte ciphers. Subclasses supply encrypt and decrypt, and createEngine supplies the text
 * codec, which is hex by default. encryptToString encrypts and then encodes; decryptFromString
 * decodes and then decrypts. Strings use the platform default charset.
 */
package app.crypto;

import app.codec.BinaryTextCodec;
import app.codec.HexCodec;

public abstract class Cipher {
	private BinaryTextCodec engine;

	public Cipher() {
		// Runs during construction, before a subclass's own field initialisers.
		engine = createEngine();
	}

	public byte[] encryptToBytes(String i_strText) {
		return encrypt(i_strText.getBytes());
	}

	protected BinaryTextCodec createEngine() {
		return new HexCodec();
	}

	public String decryptFromString(String i_strText) {
		return decryptToString(engine.decode(i_strText));
	}

	public String decryptToString(byte i_content[]) {
		byte bteContent[] = decrypt(i_content);
		return new String(bteContent);
	}

	public String encodeToString(String i_strText) {
		// Encodes the bytes only; no encryption is applied.
		return engine.encode(i_strText.getBytes());
	}

	public String encryptToString(String i_strText) {
		byte bteContent[] = encryptToBytes(i_strText);
		return engine.encode(bteContent);
	}

	public abstract byte[] decrypt(byte i_vector[]);

	public abstract byte[] encrypt(byte i_vector[]);
}
