/*
 * Exercises DRProfile values and overrides for the sample S10 user agent, and DRProfileResult
 * typed values built directly by the result helper. A profile keeps detected data and overrides
 * apart: getValue and getAllValues show an override over the detected value, while getValue with
 * false and getAllData show only what was detected. The boolean format passed at detection decides
 * how booleans read.
 */
package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	/**
	 * Builds a result for one schema property named "k" of the given type, holding the given raw
	 * values, so a type's conversion is tested without a detection.
	 */
	static DRProfileResult result(String type, String... values) throws Exception
	{
		SchemaPropertyCore sp = new SchemaPropertyCore();
		sp.property = sp.display_name = "k";
		sp.type = type;
		return DRProfileResult.newResult("k", new ArrayList<String>(Arrays.asList(values)), new LinkedHashMap<String, Integer>(), sp);
	}

	@Test
	void readAndTestProfile() throws Exception
	{
		DRProfile p = DRProfile.getProfileFromUA(SampleDB.S10, "", "", "YesNo");
		assertEquals("1440", p.getValue("screen_width"));
		assertEquals("Yes", p.getValue("touchscreen"));
		assertTrue(p.matches("screen_width", "1440"));
		assertFalse(p.matches("screen_width", "1"));
		// is_mobile arrives as an override from detection itself, which is why it shows in
		// getAllValues but not in getAllData.
		assertTrue(p.matchesOverride("is_mobile", "true"));
		assertFalse(p.matchesOverride("is_mobile", "false"));
		assertEquals("true", p.getAllValues().get("is_mobile"));
		assertFalse(p.getAllData().containsKey("is_mobile"));

		p.addOverride("screen_width", "1");
		assertEquals("1", p.getValue("screen_width"));
		assertEquals("1440", p.getValue("screen_width", false));
		assertEquals("1", p.getAllValues().get("screen_width"));
		p.clearOverrides();
		assertEquals("1440", p.getValue("screen_width"));
		assertTrue(p.getAllOverrides().isEmpty());

		LinkedHashMap<String, Object> meta = p.getAllMetadata();
		assertEquals("9aefa0c89d7ae82db9e4a6b420640a63", meta.get("deviceid"));
		assertEquals("Device:Samsung:Galaxy S10", meta.get("devicedescriptor"));
		assertEquals("Device", meta.get("type"));
	}

	@Test
	void overrideRules() throws Exception
	{
		DRProfile p = DRProfile.getProfileFromUA(SampleDB.S10, "", "", "YesNo");
		// a schema key keeps its type, and the profile's boolFormat
		p.addOverride("touchscreen", "0");
		assertEquals("No", p.getValue("touchscreen"));
		// matches accepts either the detected value (Yes) or the override (No), while
		// matchesOverride looks at the override only.
		assertTrue(p.matches("touchscreen", "false"));
		assertTrue(p.matches("touchscreen", "true"));
		assertFalse(p.matchesOverride("touchscreen", "true"));
		// unforced: dropped when it matches the detected value or an override exists
		p.addOverride("screen_width", "1");
		p.addOverride("screen_width", "2", false);
		p.addOverride("os_name", "Android", false);
		p.addOverride("model", "S10", false);
		// Tracing the calls: forced screen_width 1 is kept, unforced 2 is dropped because
		// screen_width already has an override, unforced os_name Android is dropped as it equals
		// the detected value, and unforced model S10 is kept; touchscreen is stored already
		// converted to No.
		assertEquals("{is_mobile=true, touchscreen=No, screen_width=1, model=S10}", p.getAllOverrides().toString());
	}

	@Test
	void typedValues() throws Exception
	{
		String[][] formats = {{"truefalse", "true", "false"}, {"TrueFalse", "True", "False"}, {"YesNo", "Yes", "No"},
				{"yesno", "yes", "no"}, {"ZeroOne", "1", "0"}};
		for (String[] f : formats) {
			DRProfileResult yes = result("Boolean", "1"), no = result("Boolean", "no");
			yes._boolFormat = no._boolFormat = f[0];
			// "1" reads as true and "no" as false, and each format writes them its own way, for
			// example ZeroOne gives "1" and "0".
			assertEquals(f[1] + f[2], "" + yes.getValue() + no.getValue());
		}
		assertTrue(result("Boolean", "true").matches("Yes"));
		assertFalse(result("Boolean", "true").matches("0"));

		DRProfileResult bytes = result("ByteSize", "1048576");
		assertEquals("1048576", bytes.getValue());
		assertTrue(bytes.matches("1048576"));
		DRProfileResult set = new DRProfileResult("memory");
		set.setType("ByteSize");
		set.setValue("2048", 0);
		assertEquals("ByteSize", set.getType());
		assertEquals("2048", set.getValue());

		DRProfileResult list = result("LiteralArray", "mp3", "aac");
		assertEquals(Arrays.asList("mp3", "aac"), list.getValue());
		assertTrue(list.matches("aac"));
		assertFalse(list.matches("wav"));

		DRProfileResult dim = result("Dimension", "480x320");
		assertEquals("480/320/null", dim.getDimensionX() + "/" + dim.getDimensionY() + "/" + dim.getDimensionZ());
		assertTrue(dim.matches("480x320"));
		// An empty Integer value matches nothing, not even an empty string.
		assertFalse(result("Integer", "").matches(""));
	}
}
