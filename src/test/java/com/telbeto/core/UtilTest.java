/*
 * Tests helpers that mirror PHP string and array calls, the descriptor escape, the PHP serialize
 * format both ways, and IPv4 helpers. No test needs the database, and the XML-safe setting one
 * test changes is put back in a finally block.
 */
package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest
{
	@Test
	void functionsStrings()
	{
		// Negative numbers count from the end: length -2 drops the last two characters, start -2
		// keeps them, and a start past the end gives an empty string.
		assertEquals("ab", Functions.substr("abcd", 0, -2));
		assertEquals("cd", Functions.substr("abcd", -2));
		assertEquals("", Functions.substr("abcd", 9));
		// Empty pieces are kept at both ends and between adjacent separators; with a limit of 2
		// the rest stays unsplit.
		assertEquals(Arrays.asList("", "a", "", "b", ""), Functions.explode("//", "//a////b//"));
		assertEquals(Arrays.asList("a", "b-->c"), Functions.explode("-->", "a-->b-->c", 2));
		assertEquals("a,b", Functions.implode(",", Functions.explode(",", "a,b")));
		assertEquals(-1, Functions.strpos("abc", "x"));
		assertEquals(1, Functions.stripos("aBc", "b"));
		assertEquals("x{IDD}y x", Functions.str_ireplace("NOW()", "x", "x{IDD}y now()"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.md5("abc"));
	}

	@Test
	void functionsValuesAndLists() throws Exception
	{
		assertTrue(Functions.isEmpty(""));
		assertTrue(Functions.isEmpty(0L));
		assertFalse(Functions.isEmpty("0"));
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("a", null);
		assertEquals("d", Functions.gvString(m, "a", "d"));
		assertEquals("", Functions.gvString(m, "missing"));
		assertEquals(7L, Functions.gvLong(m, "missing", 7));
		ArrayList<String> l = new ArrayList<String>(Arrays.asList("9", "10", "2"));
		Functions.rsort(l);
		assertEquals(Arrays.asList("10", "9", "2"), l);
		assertEquals("10", Functions.array_shift(l));
		assertEquals(Arrays.asList("9", "2"), l);
		assertNull(Functions.array_search("zz", m));
		assertTrue(Functions.compares("1.0", "1", "="));
		assertThrows(NumberFormatException.class, () -> Functions.parseInt("12abc"));
	}

	@Test
	void descriptorEscapeRoundTrip()
	{
		String ua = "Mozilla/5.0 (X11; rv:109.0) Gecko/20100101 +http://example.com/bot 100%3A";
		String escaped = TelbeTo.escapeDescriptor(ua);
		// Escaping removes every ':' and '/', yet the text, including its own "%3A", must come
		// back unchanged.
		assertFalse(escaped.contains(":") || escaped.contains("/"));
		assertEquals(ua, TelbeTo.unescapeDescriptor(escaped));
	}

	@Test
	void phpSerializeRoundTrip() throws Exception
	{
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("list", new ArrayList<Object>(Arrays.asList("a", "b")));
		map.put("name", "Galaxy S10");
		map.put("width", 1440);
		map.put("ratio", 2.5);
		map.put("touch", true);
		String s = PHPSerializer.serialize(map);
		Object back = new PHPDeserializer(s).parse();
		assertEquals(map.toString(), back.toString());
		assertEquals(back.toString(), Functions.unserialize(s).toString());
	}

	@Test
	void phpFormatAsPhpWritesIt() throws Exception
	{
		// lengths count UTF-8 bytes, ints reach 64 bits; values count from 1 (keys and R: take no place,
		// r: does) and an object's own static wakeUp(Map) builds it
		assertEquals("s:9:\"Galaxy \u00dc\";", PHPSerializer.serialize("Galaxy \u00dc"));
		assertEquals("{name=Galaxy \u00dc, seen=1700000000000}",
			Functions.unserialize("a:2:{s:4:\"name\";s:9:\"Galaxy \u00dc\";s:4:\"seen\";i:1700000000000;}").toString());
		// Numbering trace: the outer array is 1, the inner list 2, "x" 3; R:2 repeats the list
		// without a place; the object is 4 and its "S10" 5; r:4 repeats the object and takes 6;
		// "y" is 7, which R:7 repeats.
		assertEquals("[[x], [x], woken S10, woken S10, y, y]", Functions.unserialize("a:6:{i:0;a:1:{i:0;s:1:\"x\";}i:1;R:2;"
			+ "i:2;O:14:\"UtilTest$Waker\":1:{s:4:\"name\";s:3:\"S10\";}i:3;r:4;i:4;s:1:\"y\";i:5;R:7;}").toString());
		// equal lists, the same list twice, a Float in a fixed-size list
		ArrayList<Object> x = new ArrayList<Object>(Arrays.asList("x"));
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", x);
		map.put("b", new ArrayList<Object>(x));
		map.put("c", x);
		map.put("d", Arrays.asList(1.5f));
		// Equal lists and the same list twice are each written in full, and the Float in the
		// Arrays.asList list is written as d:1.5.
		assertEquals("a:4:{s:1:\"a\";a:1:{i:0;s:1:\"x\";}s:1:\"b\";a:1:{i:0;s:1:\"x\";}s:1:\"c\";a:1:{i:0;s:1:\"x\";}"
			+ "s:1:\"d\";a:1:{i:0;d:1.5;}}", PHPSerializer.serialize(map));
		// The setting also governs the static serialize, so finally resets it; with it on, "\r\n"
		// is written as "\n" and the length becomes 3.
		new PHPSerializer().setXMLSafe(true);
		try {
			assertEquals("s:3:\"a\nb\";", PHPSerializer.serialize("a\r\nb"));
		} finally {
			new PHPSerializer().setXMLSafe(false);
		}
	}

	/**
	 * Public with a public static wakeUp(Map), so the deserializer can build it from the
	 * 14-character name in O:14; toString makes the list print "woken S10".
	 */
	public static class Waker
	{
		public String name;

		public static Object wakeUp(Map<String, Object> data)
		{
			Waker w = new Waker();
			w.name = "woken " + data.get("name");
			return w;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	@Test
	void ipHelpers()
	{
		assertTrue(IP.checkLocalIP("192.168.1.10"));
		assertFalse(IP.checkLocalIP("203.0.113.5"));
		// 203*16777216 + 0*65536 + 113*256 + 5 = 3405774848 + 28928 + 5 = 3405803781.
		assertEquals(3405803781L, IP.tolong("203.0.113.5"));
		assertEquals("203.0.113.5", IP.toip(IP.tolong("203.0.113.5")));
		assertEquals(IP.tolong("203.0.113.5"), IP.Dot2LongIP("203.0.113.5"));
	}
}
