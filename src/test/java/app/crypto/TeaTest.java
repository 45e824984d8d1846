/*
 * Round-trips data through three TEA ciphers. Tea works on bytes with a string key, XteaCipher
 * takes a 16-character key when it is built, and KeyedTeaCipher has its key set after
 * construction. Each test seals and then opens, and expects the original only when the same key is
 * used.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import app.codec.HexCodec;

public class TeaTest {

	@Test
	public void encryptsAndDecryptsBackWithTheSameKey() {
		byte[] plain = "the remote protocol's request, 41 bytes!".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = Tea.encrypt(plain, "a short key");
		// The sealed length is not assumed, so only its leading bytes are compared with the input.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(sealed, plain.length)));
		assertArrayEquals(plain, Tea.decrypt(sealed, "a short key"));
	}

	@Test
	public void aWrongKeyDoesNotGiveThePlainTextBack() {
		byte[] plain = "secret list".getBytes(StandardCharsets.UTF_8);
		byte[] opened = Tea.decrypt(Tea.encrypt(plain, "right key"), "wrong key");
		// A wrong key may give null or other bytes; either passes, and only getting the original
		// text back fails.
		assertFalse(opened != null && Arrays.equals(plain, opened));
	}

	@Test
	public void xteaCipherRoundTripsTextThroughHex() {
		XteaCipher cipher = new XteaCipher("0123456789abcdef");
		String sealed = cipher.encryptToString("milk, bread");
		assertNotEquals("milk, bread", sealed);
		assertEquals("milk, bread", cipher.decryptFromString(sealed));
	}

	@Test
	public void keyedTeaCipherSealsTextAsSignedHexAndOpensItBack() {
		// The remote protocol's cipher: TEA with the session key, written three characters a byte.
		KeyedTeaCipher cipher = new KeyedTeaCipher();
		cipher.setKey("session key");
		String sealed = cipher.encryptToString("<VS><V n=\"strUser\" t=\"String\">ana</V></VS>");
		// Each byte is written as three characters, a '0' or '-' sign and two hex digits, so the
		// whole text is a run of such triples.
		assertTrue(sealed.matches("([0-][0-9a-f]{2})+"));
		assertEquals("<VS><V n=\"strUser\" t=\"String\">ana</V></VS>", cipher.decryptFromString(sealed));
		// Too large a request is only encoded: no key is needed to read it.
		assertEquals("large", new String(HexCodec.parseHex(new KeyedTeaCipher().encodeToString("large"))));
	}
}
