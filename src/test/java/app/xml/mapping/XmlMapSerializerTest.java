/*
 * Writes a StringKeyMap as XML with XmlMapSerializer and reads it back, going through byte streams
 * in UTF-8. Each value is written as a V element with its key in n and its type in t. The first
 * test sends one value of each type, plus a nested map with a null, through a round trip and
 * checks the keys and values. The second expects a NetworkException naming the key or the type
 * when a value's type is not supported, whether writing or reading.
 */
package app.xml.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.collection.StringKeyMap;
import app.error.NetworkException;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmlMapSerializerTest {

	private static String write(StringKeyMap<Object> map) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new XmlMapSerializer().write(map, out);
		// The bytes are decoded as UTF-8 so the element text can be searched.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static StringKeyMap<Object> read(String xml) {
		return new XmlMapSerializer().read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void everyTypeComesBackAsWrittenNestedMapsIncluded() {
		StringKeyMap<Object> inner = new StringKeyMap<Object>();
		inner.add("N_State", 2);
		inner.add("S_Note", null);
		StringKeyMap<Object> map = new StringKeyMap<Object>();
		// The newline checks that line breaks inside a value survive the round trip.
		map.add("strSql", "SELECT *\nFROM ITEMS");
		map.add("intCount", 7);
		map.add("blnPublic", Boolean.TRUE);
		map.add("dblPrice", 3.25);
		// This value is beyond the int range, so it must come back as a long without being cut
		// short.
		map.add("lngVersion", 12345678901L);
		map.add("datSync", new Date(1700000000000L));
		// Null values, at the top level and nested, are expected to come back as keys mapped to
		// null.
		map.add("objNothing", null);
		map.add("cltRow", inner);

		String xml = write(map);
		assertTrue(xml.contains("<V n=\"intCount\" t=\"Integer\">7</V>"));
		StringKeyMap<Object> back = read(xml);

		// Comparing the key sets as text checks both the names and their order.
		assertEquals(map.keySet().toString(), back.keySet().toString());
		assertEquals("SELECT *\nFROM ITEMS", back.strGet("strSql"));
		assertEquals(7, back.intGet("intCount"));
		assertTrue(back.blnGet("blnPublic"));
		assertEquals(3.25, back.dblGet("dblPrice"), 0);
		assertEquals(12345678901L, back.lngGet("lngVersion"));
		assertEquals(new Date(1700000000000L), back.datGet("datSync"));
		assertNull(back.get("objNothing"));
		StringKeyMap<Object> row = back.cltGetStringKey("cltRow");
		assertEquals(2, row.intGet("N_State"));
		assertNull(row.get("S_Note"));
	}

	@Test
	public void aTypeOutsideTheProtocolIsRefusedBothWays() {
		StringKeyMap<Object> map = new StringKeyMap<Object>();
		map.add("objList", new java.util.ArrayList<Object>());
		try {
			write(map);
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getMessage().contains("Key: objList"));
		}
		try {
			// Float is numeric but not one of the accepted types, so reading must refuse it rather
			// than convert it.
			read("<VS><V n=\"x\" t=\"Float\">1.5</V></VS>");
			fail();
		} catch (NetworkException e) {
			assertTrue(e.getMessage().contains("Data type: Float"));
		}
	}
}
