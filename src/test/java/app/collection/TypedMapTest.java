/*
 * Checks StringKeyMap's typed getters and its key rules, each test on a fresh map standing for one
 * row. The suppressing getters turn null into a type's zero value or a given default, and
 * strGetSuppressingEmpty does the same for an empty string. A value of the wrong type or a missing
 * key ends in an AppException. add refuses a key that is already present, set refuses a missing
 * one, and the map is left as it was.
 */
package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.error.AppException;
import app.error.ClientException;
import app.error.ServerException;

public class TypedMapTest {

	@Test
	public void nullAndEmptyValuesAreSuppressedByTheirDefaults() {
		StringKeyMap<Object> row = new StringKeyMap<Object>();
		row.add("N_Units", null);
		row.add("F_Price", null);
		row.add("S_Description", "");
		row.add("S_Category", null);
		// Without a default argument, null reads as 0 for numbers and as the empty string for
		// text, as the asserts below show.
		assertEquals(0, row.intGetSuppressingNull("N_Units"));
		assertEquals(0d, row.dblGetSuppressingNull("F_Price"), 0);
		assertEquals(1.5d, row.dblGetSuppressingNull("F_Price", 1.5d), 0);
		assertEquals("[Empty]", row.strGetSuppressingEmpty("S_Description", "[Empty]"));
		assertEquals("", row.strGetSuppressingNull("S_Category"));
		assertEquals("Nothing", row.strGetSuppressingNull("S_Category", "Nothing"));
	}

	@Test
	public void aValueOfAnotherTypeFailsWithItsKeyAndCauses() {
		StringKeyMap<Object> row = new StringKeyMap<Object>();
		row.add("ID", "7");
		try {
			// The stored "7" is a String, so reading it as an int must fail rather than parse it.
			row.intObjGet("ID");
			fail();
		} catch (AppException e) {
			// The message is expected to name the wanted type and the key, then list the causes
			// starting from the ClassCastException.
			assertTrue(e.getMessage().startsWith("Unexpected error trying to return a int value\nKey: ID"));
			assertTrue(e.getMessage().contains("Causality Chain:\nError: java.lang.ClassCastException"));
		}
	}

	@Test
	public void keysMustBeMissingToAddAndPresentToReadOrSet() {
		StringKeyMap<Object> row = new StringKeyMap<Object>();
		row.add("ID", 1);
		try {
			row.add("ID", 2);
			fail();
		} catch (ClientException e) {
			// The refused second add must not have replaced the first value.
			assertEquals(1, row.intGet("ID"));
		}
		try {
			row.strGet("S_Missing");
			fail();
		} catch (AppException e) {
			// A missing key is reported as the cause, a ServerException, not as the thrown
			// exception itself.
			assertTrue(e.getCause() instanceof ServerException);
			assertEquals("Key not found: S_Missing", e.getCause().getMessage());
		}
		try {
			row.set("S_Missing", "x");
			fail();
		} catch (ClientException e) {
			// A refused set must not create the missing key.
			assertTrue(!row.containsKey("S_Missing"));
		}
	}
}
