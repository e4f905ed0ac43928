package com.telbeto.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * PHP-style helpers used across the package. Every member is static, and null input never throws
 * a NullPointerException.
 */
public final class Functions
{
	private Functions()
	{
	}

	private static final Pattern NUMERIC = Pattern.compile("\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?\\s*");
	private static final Pattern EXPRESSION = Pattern.compile("(?i)==|!=|<>|<=|>=|<|>|&&|\\|\\||^\\s*!|\\s(and|or)\\s");
	private static final List<String> TRUE = Arrays.asList("1", "true", "yes", "on", "y", "t");
	private static final List<String> FALSE = Arrays.asList("0", "false", "no", "off", "n", "f", "");

	// ---- Emptiness and type tests ----

	/** Empty: null, "", an empty collection, map or array, or a number equal to 0. "0" and false are not empty. */
	public static boolean isEmpty(Object o)
	{
		if (o == null) { return true; }
		if (o instanceof CharSequence) { return ((CharSequence) o).length() == 0; }
		if (o instanceof Collection) { return ((Collection<?>) o).isEmpty(); }
		if (o instanceof Map) { return ((Map<?,?>) o).isEmpty(); }
		if (o.getClass().isArray()) { return Array.getLength(o) == 0; }
		if (o instanceof Number) { return ((Number) o).doubleValue() == 0; }
		return false;
	}

	/** A primitive number is empty when it is 0. */
	public static boolean isEmpty(long n)
	{
		return n == 0;
	}

	/** PHP is_null. */
	public static boolean is_null(Object o)
	{
		return o == null;
	}

	/** PHP is_object: non-null and neither a scalar, a string nor an array-like value. */
	public static boolean is_object(Object o)
	{
		return o != null && !(o instanceof CharSequence || o instanceof Number || o instanceof Boolean
			|| o instanceof Character || is_array(o));
	}

	/** True for a Map, a Collection or a Java array. */
	public static boolean is_array(Object o)
	{
		return o instanceof Map || o instanceof Collection || (o != null && o.getClass().isArray());
	}

	/** PHP is_numeric: optional whitespace and sign, decimal digits, optional fraction and exponent; no hex. */
	public static boolean is_numeric(String s)
	{
		return s != null && NUMERIC.matcher(s).matches();
	}

	/** Version numeric: only digits and dots, with at least one digit ("1.2.3", ".5", "1.2."). */
	public static boolean isNumeric(String s)
	{
		return s != null && s.matches("[0-9.]*[0-9][0-9.]*");
	}

	/** At least one digit, and more than half of the characters are digits or dots. */
	public static boolean isMostlyNumeric(String s)
	{
		if (isEmpty(s) || !s.matches(".*[0-9].*")) { return false; }
		int count = s.replaceAll("[^0-9.]", "").length();
		return count * 2 > s.length();
	}

	/** An optional minus sign followed by digits only. */
	public static boolean is_integer(String s)
	{
		return s != null && s.matches("-?\\d+");
	}

	/** True when the trimmed value is a known true or false word (see to_boolean). */
	public static boolean is_boolean(String s)
	{
		if (s == null) { return false; }
		String v = s.trim().toLowerCase(Locale.ROOT);
		return TRUE.contains(v) || FALSE.contains(v);
	}

	/** True when the text holds a comparison or logical operator. */
	public static boolean is_expression(String s)
	{
		return s != null && EXPRESSION.matcher(s).find();
	}

	/** False only when the keys are exactly "0","1",...,"n-1" in order; an empty or null map is false. */
	public static boolean isAssociativeArray(Map<?,?> m)
	{
		if (isEmpty(m)) { return false; }
		int i = 0;
		for (Object key : m.keySet())
		{
			if (!String.valueOf(i++).equals(String.valueOf(key))) { return true; }
		}
		return false;
	}

	/** Whether the class can be loaded, without initialising it; a short name is looked up in this package. */
	public static boolean class_exists(String name, boolean autoload)
	{
		if (isEmpty(name)) { return false; }
		try
		{
			Class.forName(name.contains(".") ? name : Reflection.cn(name), false, Functions.class.getClassLoader());
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	// ---- Strings ----

	/** null becomes "", anything else its toString(). */
	public static String nn(Object o)
	{
		return o == null ? "" : o.toString();
	}

	/** PHP 8 substr to the end of the string. */
	public static String substr(String s, int start)
	{
		return substr(s, start, Integer.MAX_VALUE);
	}

	/** PHP 8 substr: negative start counts from the end, negative length drops chars from the end; never throws. */
	public static String substr(String s, int start, int length)
	{
		if (s == null) { return ""; }
		int len = s.length();
		if (start < 0) { start = Math.max(0, len + start); }
		if (start >= len) { return ""; }
		int end = length >= 0 ? (int) Math.min((long) start + length, len) : len + length;
		return end <= start ? "" : s.substring(start, end);
	}

	/** Length of the string; null gives 0. */
	public static int strlen(String s)
	{
		return s == null ? 0 : s.length();
	}

	/** Index of needle in haystack, or -1 when absent or either is null. */
	public static int strpos(String haystack, String needle)
	{
		return haystack == null || needle == null ? -1 : haystack.indexOf(needle);
	}

	/** Case-insensitive strpos. */
	public static int stripos(String haystack, String needle)
	{
		return haystack == null || needle == null ? -1
			: haystack.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
	}

	/** Whether needle (first argument) occurs in haystack. */
	public static boolean in(String needle, String haystack)
	{
		return needle != null && haystack != null && haystack.contains(needle);
	}

	/** Trims whitespace; null stays null. */
	public static String trim(String s)
	{
		return s == null ? null : s.trim();
	}

	/** Lower case (Locale.ROOT); null gives "". */
	public static String strtolower(String s)
	{
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}

	/** Literal replace; an empty search leaves the subject unchanged and a null subject gives null. */
	public static String str_replace(String search, String replace, String subject)
	{
		if (subject == null || isEmpty(search)) { return subject; }
		return subject.replace(search, nn(replace));
	}

	/** Applies the pairs in order; a missing replacement counts as "". */
	public static String str_replace(String[] search, String[] replace, String subject)
	{
		if (search == null) { return subject; }
		for (int i = 0; i < search.length; i++)
		{
			subject = str_replace(search[i], replace != null && i < replace.length ? replace[i] : "", subject);
		}
		return subject;
	}

	/** Replaces every search string with the same replacement. */
	public static String str_replace(List<String> search, String replace, String subject)
	{
		if (search == null) { return subject; }
		for (String s : search)
		{
			subject = str_replace(s, replace, subject);
		}
		return subject;
	}

	/** Literal, case-insensitive replace; an empty search leaves the subject unchanged and a null subject gives null. */
	public static String str_ireplace(String search, String replace, String subject)
	{
		if (subject == null || isEmpty(search)) { return subject; }
		return Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
			.matcher(subject).replaceAll(Matcher.quoteReplacement(nn(replace)));
	}

	/** PHP str_pad with STR_PAD_RIGHT. */
	public static String str_pad(String input, int length, String pad)
	{
		String s = nn(input);
		if (isEmpty(pad) || s.length() >= length) { return s; }
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) { sb.append(pad); }
		return sb.substring(0, length);
	}

	/** PHP stripslashes: a backslash is dropped and the following character kept; null gives "". */
	public static String stripslashes(String s)
	{
		if (s == null) { return ""; }
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				if (++i < s.length()) { sb.append(s.charAt(i)); }
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Removes whitespace and punctuation (as PointerCore.punctClean) but keeps the case; null gives "". */
	public static String punctClean(String s)
	{
		if (s == null) { return ""; }
		return s.replaceAll("[\\s\\-_/*\\[\\],?!&@#'=><{}|%\\\\$]", "");
	}

	/** Drops control characters and surrounding whitespace and quotes; null gives "". */
	public static String cleanURL(String s)
	{
		if (s == null) { return ""; }
		return s.replaceAll("\\p{Cntrl}", "").replaceAll("^[\\s\"']+|[\\s\"']+$", "");
	}

	/** Lenient base64 decoding to a UTF-8 string; invalid input gives "". */
	public static String base64_decodeStr(String s)
	{
		if (s == null) { return ""; }
		try
		{
			return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	/** Lowercase hex MD5 of the UTF-8 bytes; null is hashed as "". */
	public static String md5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(nn(s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** PHP explode: literal delimiter, empty pieces kept; an empty or null delimiter gives null. */
	public static ArrayList<String> explode(String delim, String s)
	{
		return explode(delim, s, 0);
	}

	/** PHP explode with a positive limit: at most limit pieces, the last holding the rest. Other limits split fully. */
	public static ArrayList<String> explode(String delim, String s, int limit)
	{
		if (isEmpty(delim)) { return null; }
		s = nn(s);
		ArrayList<String> out = new ArrayList<String>();
		int from = 0, pos;
		while ((limit <= 0 || out.size() < limit - 1) && (pos = s.indexOf(delim, from)) != -1)
		{
			out.add(s.substring(from, pos));
			from = pos + delim.length();
		}
		out.add(s.substring(from));
		return out;
	}

	/** Joins the string forms with glue; a null element counts as "". */
	public static String implode(String glue, Collection<?> pieces)
	{
		if (pieces == null) { return ""; }
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object piece : pieces)
		{
			if (!first) { sb.append(nn(glue)); }
			sb.append(nn(piece));
			first = false;
		}
		return sb.toString();
	}

	/** Splits at the earliest delimiter: {before, rest}, rest starting at the delimiter. Not found gives {s, ""}. */
	public static String[] splitFirstDelimiter(String s, String[] delims)
	{
		return splitFirstDelimiter(s, delims, false);
	}

	/** As splitFirstDelimiter(s, delims); with dropDelimiter the delimiter itself is left out of rest. */
	public static String[] splitFirstDelimiter(String s, String[] delims, boolean dropDelimiter)
	{
		s = nn(s);
		int best = -1, bestLength = 0;
		if (delims != null)
		{
			for (String d : delims)
			{
				int pos = isEmpty(d) ? -1 : s.indexOf(d);
				if (pos != -1 && (best == -1 || pos < best))
				{
					best = pos;
					bestLength = d.length();
				}
			}
		}
		if (best == -1) { return new String[] { s, "" }; }
		return new String[] { s.substring(0, best), s.substring(dropDelimiter ? best + bestLength : best) };
	}

	/** Left-pads each dot-separated part with zeros to the width of its partner: "2.9","2.10" give "2.09","2.10". */
	public static ArrayList<String> dpAlign(String a, String b)
	{
		ArrayList<String> pa = explode(".", a), pb = explode(".", b);
		for (int i = 0; i < Math.min(pa.size(), pb.size()); i++)
		{
			int width = Math.max(pa.get(i).length(), pb.get(i).length());
			pa.set(i, "0".repeat(width - pa.get(i).length()) + pa.get(i));
			pb.set(i, "0".repeat(width - pb.get(i).length()) + pb.get(i));
		}
		return new ArrayList<String>(Arrays.asList(implode(".", pa), implode(".", pb)));
	}

	/** PHP parse_str without array syntax: URL-decoded String values put into out; a later key wins. */
	public static void parse_str(String query, LinkedHashMap<String,Object> out)
	{
		if (isEmpty(query) || out == null) { return; }
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty()) { continue; }
			int eq = pair.indexOf('=');
			String key = eq == -1 ? pair : pair.substring(0, eq);
			String value = eq == -1 ? "" : pair.substring(eq + 1);
			try
			{
				key = URLDecoder.decode(key, StandardCharsets.UTF_8);
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				// A malformed escape keeps the raw text.
			}
			out.put(key, value);
		}
	}

	// ---- Numbers, booleans, comparison ----

	/** Integer.parseInt of the trimmed text; throws NumberFormatException on null or non-integer text. */
	public static int parseInt(String s)
	{
		if (s == null) { throw new NumberFormatException("null"); }
		return Integer.parseInt(s.trim());
	}

	/** Parses the leading number ("2.1.3" gives 2.1, "3b" gives 3); throws NumberFormatException when there is none. */
	public static double parseDoubleLoose(String s)
	{
		Matcher m = Pattern.compile("^\\s*[+-]?(\\d+(\\.\\d*)?|\\.\\d+)").matcher(nn(s));
		if (!m.find()) { throw new NumberFormatException("Not a number: " + s); }
		return Double.parseDouble(m.group().trim());
	}

	/** PHP round: half away from zero. */
	public static double round(double v, int places)
	{
		if (Double.isNaN(v) || Double.isInfinite(v)) { return v; }
		return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/** Random integer between min and max, both inclusive. */
	public static int rand(int min, int max)
	{
		if (max < min) { int t = min; min = max; max = t; }
		return (int) (min + (long) (Math.random() * ((long) max - min + 1)));
	}

	/** True for 1/true/yes/on/y/t (trimmed, any case) and for a non-zero number; anything else is false. */
	public static boolean to_boolean(String s)
	{
		if (s == null) { return false; }
		String v = s.trim().toLowerCase(Locale.ROOT);
		if (TRUE.contains(v)) { return true; }
		if (FALSE.contains(v)) { return false; }
		return is_numeric(v) && Double.parseDouble(v) != 0;
	}

	/** "1" for a true word, "0" for a false word, otherwise (null included) null. */
	public static String to_booleanString(String s)
	{
		if (s == null) { return null; }
		String v = s.trim().toLowerCase(Locale.ROOT);
		if (TRUE.contains(v)) { return "1"; }
		if (FALSE.contains(v)) { return "0"; }
		return null;
	}

	/** Equal string forms, with null counting as "". */
	public static boolean isEqual(Object a, Object b)
	{
		return nn(a).equals(nn(b));
	}

	/** Compares a and b with =, !=, <>, !, <, >, <= or >= (PHP rules, see phpCompare); an unknown operator gives false. */
	public static boolean compares(String a, String b, String op)
	{
		int c = phpCompare(a, b);
		switch (op == null ? "" : op.trim())
		{
			case "=": return c == 0;
			case "!=": case "<>": case "!": return c != 0;
			case "<": return c < 0;
			case ">": return c > 0;
			case "<=": return c <= 0;
			case ">=": return c >= 0;
			default: return false;
		}
	}

	/** Evaluates a simple boolean expression (||, or, &&, and, !, comparisons, literals); anything else gives false. */
	public static boolean eval(String e)
	{
		try
		{
			String s = nn(e).trim();
			String[] parts = s.split("(?i)\\|\\||\\s+or\\s+");
			if (parts.length > 1)
			{
				for (String p : parts) { if (eval(p)) { return true; } }
				return false;
			}
			parts = s.split("(?i)&&|\\s+and\\s+");
			if (parts.length > 1)
			{
				for (String p : parts) { if (!eval(p)) { return false; } }
				return true;
			}
			if (s.startsWith("(") && s.endsWith(")")) { return eval(s.substring(1, s.length() - 1)); }
			Matcher m = Pattern.compile("^(.*?)(==|!=|<>|<=|>=|<|>|=)(.*)$").matcher(s);
			if (m.matches()) { return compares(m.group(1).trim(), m.group(3).trim(), m.group(2).equals("==") ? "=" : m.group(2)); }
			if (s.startsWith("!")) { return !eval(s.substring(1)); }
			return to_boolean(s);
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}

	// ---- Time ----

	/** Current time in epoch milliseconds (the unit DBLink._ts2Date expects). */
	public static long time()
	{
		return System.currentTimeMillis();
	}

	/** Current time in seconds as a double, like PHP microtime(true). */
	public static double mt()
	{
		return System.currentTimeMillis() / 1000.0;
	}

	/** Epoch milliseconds of a DB date-time ("yyyy-MM-dd HH:mm:ss", ISO, or "yyyy-MM-dd") in the default zone; otherwise 0. */
	public static long strtotime(String ts)
	{
		if (isEmpty(ts)) { return 0; }
		String t = ts.trim().replace(' ', 'T');
		ZoneId zone = ZoneId.systemDefault();
		try { return LocalDateTime.parse(t).atZone(zone).toInstant().toEpochMilli(); } catch (RuntimeException e) { }
		try { return OffsetDateTime.parse(t).toInstant().toEpochMilli(); } catch (RuntimeException e) { }
		try { return LocalDate.parse(t).atStartOfDay(zone).toInstant().toEpochMilli(); } catch (RuntimeException e) { }
		return 0;
	}

	// ---- Maps and lists ----

	/** m.get(key), or null. */
	public static Object gv(Map<?,?> m, String key)
	{
		return m == null ? null : m.get(key);
	}

	/** m.get(key), or dflt when the map is null, the key is missing or the value is null. */
	public static Object gv(Map<?,?> m, String key, Object dflt)
	{
		Object v = gv(m, key);
		return v == null ? dflt : v;
	}

	/** String form of m.get(key); "" when missing or null. */
	public static String gvString(Map<?,?> m, String key)
	{
		return gvString(m, key, "");
	}

	/** String form of m.get(key); dflt when the map is null, the key is missing or the value is null. */
	public static String gvString(Map<?,?> m, String key, String dflt)
	{
		Object v = gv(m, key);
		return v == null ? dflt : String.valueOf(v);
	}

	/** The value as a long; dflt when missing, null or unparsable. */
	public static long gvLong(Map<?,?> m, String key, long dflt)
	{
		Object v = gv(m, key);
		if (v instanceof Number) { return ((Number) v).longValue(); }
		if (v == null) { return dflt; }
		String s = v.toString().trim();
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			try { return (long) Double.parseDouble(s); } catch (NumberFormatException e2) { return dflt; }
		}
	}

	/** The value as a LinkedHashMap (a list goes through arr2hm); never null. */
	@SuppressWarnings("unchecked")
	public static LinkedHashMap<String,Object> gvHashSO(Map<?,?> m, String key)
	{
		Object v = gv(m, key);
		if (v instanceof LinkedHashMap) { return (LinkedHashMap<String,Object>) v; }
		LinkedHashMap<String,Object> out = new LinkedHashMap<String,Object>();
		if (v instanceof Map)
		{
			for (Map.Entry<?,?> e : ((Map<?,?>) v).entrySet()) { out.put(String.valueOf(e.getKey()), e.getValue()); }
		}
		else if (v instanceof List)
		{
			out = arr2hm((List<?>) v);
		}
		return out;
	}

	/** A new list of the keys' string forms (null keys stay null); a null map gives an empty list. */
	public static ArrayList<String> array_keys_string(Map<?,?> m)
	{
		ArrayList<String> out = new ArrayList<String>();
		if (m == null) { return out; }
		for (Object key : m.keySet()) { out.add(key == null ? null : key.toString()); }
		return out;
	}

	/** A new list of the keys, keeping their type. */
	public static <K> ArrayList<K> array_keys(Map<K,?> m)
	{
		return m == null ? new ArrayList<K>() : new ArrayList<K>(m.keySet());
	}

	/** The indexes 0..size-1 of a list. */
	public static ArrayList<Integer> array_keys(List<?> l)
	{
		ArrayList<Integer> out = new ArrayList<Integer>();
		for (int i = 0; l != null && i < l.size(); i++) { out.add(i); }
		return out;
	}

	/** A new list of the values in order. */
	public static ArrayList<Object> array_values(Map<?,?> m)
	{
		return m == null ? new ArrayList<Object>() : new ArrayList<Object>(m.values());
	}

	/** A new list of the values' string forms (null gives ""). */
	public static ArrayList<String> array_values_string(Map<?,?> m)
	{
		ArrayList<String> out = new ArrayList<String>();
		if (m == null) { return out; }
		for (Object v : m.values()) { out.add(nn(v)); }
		return out;
	}

	/** Removes and returns the first element; empty or null gives null. */
	public static Object array_shift(List<?> l)
	{
		return isEmpty(l) ? null : l.remove(0);
	}

	/** Removes and returns the first value; keys are not re-indexed. */
	public static Object array_shift(Map<?,?> m)
	{
		if (isEmpty(m)) { return null; }
		Object key = m.keySet().iterator().next();
		return m.remove(key);
	}

	/** Removes and returns the last element; empty or null gives null. */
	public static Object array_pop(List<?> l)
	{
		return isEmpty(l) ? null : l.remove(l.size() - 1);
	}

	/** Removes and returns the last value; empty or null gives null. */
	public static Object array_pop(Map<?,?> m)
	{
		if (isEmpty(m)) { return null; }
		Object key = null;
		for (Object k : m.keySet()) { key = k; }
		return m.remove(key);
	}

	/** Inserts v at the front of the list and returns the new size. */
	@SuppressWarnings("unchecked")
	public static int array_unshift(List<?> l, Object v)
	{
		if (l == null) { return 0; }
		((List<Object>) l).add(0, v);
		return l.size();
	}

	/** Appends v under the next integer key (largest integer key + 1, or "0"). */
	public static void array_push(Map<String,Object> m, Object v)
	{
		if (m == null) { return; }
		long next = 0;
		for (String key : m.keySet())
		{
			if (is_integer(key) && key.length() < 19) { next = Math.max(next, Long.parseLong(key) + 1); }
		}
		m.put(String.valueOf(next), v);
	}

	/** A new list without duplicates; the first occurrence wins. */
	public static <T> ArrayList<T> array_unique(List<T> l)
	{
		return l == null ? new ArrayList<T>() : new ArrayList<T>(new LinkedHashSet<T>(l));
	}

	/** Splits the list into ArrayList chunks of at most size elements. */
	public static ArrayList<Object> array_chunk(List<?> l, int size)
	{
		ArrayList<Object> out = new ArrayList<Object>();
		if (l == null) { return out; }
		size = Math.max(1, size);
		for (int i = 0; i < l.size(); i += size)
		{
			out.add(new ArrayList<Object>(l.subList(i, Math.min(l.size(), i + size))));
		}
		return out;
	}

	/** Whether the map holds the key. */
	public static boolean array_key_exists(Object key, Map<?,?> m)
	{
		return m != null && m.containsKey(key);
	}

	/** The key of the first value equal to needle (equals, else equal string forms), or null. */
	public static Object array_search(Object needle, Map<?,?> m)
	{
		if (m == null) { return null; }
		for (Map.Entry<?,?> e : m.entrySet())
		{
			Object v = e.getValue();
			if (Objects.equals(v, needle) || (v != null && needle != null && v.toString().equals(needle.toString())))
			{
				return e.getKey();
			}
		}
		return null;
	}

	/** Whether the collection holds needle (equals). */
	public static boolean in_array(Object needle, Collection<?> c)
	{
		return c != null && c.contains(needle);
	}

	/** Whether the map holds needle as a value (equals). */
	public static boolean in_array(Object needle, Map<?,?> m)
	{
		return m != null && m.containsValue(needle);
	}

	/** Whether the array holds needle (equals). */
	public static boolean in_array(Object needle, Object[] a)
	{
		return a != null && Arrays.asList(a).contains(needle);
	}

	/** A new map with the keys upper-cased ("UPPER") or lower-cased (anything else); a later duplicate wins. */
	public static LinkedHashMap<String,Object> array_change_key_case(Map<String,Object> m, String mode)
	{
		LinkedHashMap<String,Object> out = new LinkedHashMap<String,Object>();
		if (m == null) { return out; }
		boolean upper = "UPPER".equalsIgnoreCase(mode);
		for (Map.Entry<String,Object> e : m.entrySet())
		{
			String key = e.getKey() == null ? null : upper ? e.getKey().toUpperCase(Locale.ROOT) : e.getKey().toLowerCase(Locale.ROOT);
			out.remove(key);
			out.put(key, e.getValue());
		}
		return out;
	}

	/** A map of the list under the keys "0".."n-1". */
	public static LinkedHashMap<String,Object> arr2hm(List<?> l)
	{
		LinkedHashMap<String,Object> out = new LinkedHashMap<String,Object>();
		for (int i = 0; l != null && i < l.size(); i++) { out.put(String.valueOf(i), l.get(i)); }
		return out;
	}

	/** The first value without removing it; empty or null gives null. */
	public static Object get_first_value(Map<?,?> m)
	{
		return isEmpty(m) ? null : m.values().iterator().next();
	}

	/** A distinct copy; nested LinkedHashMaps are copied too and nested ArrayLists are new lists. */
	@SuppressWarnings("unchecked")
	public static LinkedHashMap<String,Object> lhmCopy(Map<String,Object> m)
	{
		if (m == null) { return null; }
		LinkedHashMap<String,Object> out = new LinkedHashMap<String,Object>();
		for (Map.Entry<String,Object> e : m.entrySet())
		{
			Object v = e.getValue();
			if (v instanceof LinkedHashMap) { v = lhmCopy((LinkedHashMap<String,Object>) v); }
			else if (v instanceof ArrayList) { v = new ArrayList<Object>((ArrayList<?>) v); }
			out.put(e.getKey(), v);
		}
		return out;
	}

	/** A mutable list of the items. */
	public static ArrayList<String> array(String... items)
	{
		return new ArrayList<String>(Arrays.asList(items));
	}

	/** Sorts the map by key, ascending, in place. */
	public static void ksort(Map<?,?> m)
	{
		sortMap(m, (a, b) -> phpCompare(a.getKey(), b.getKey()));
	}

	/** Sorts the map by key, descending, in place. */
	public static void krsort(Map<?,?> m)
	{
		sortMap(m, (a, b) -> phpCompare(b.getKey(), a.getKey()));
	}

	/** Sorts the map by value, ascending, in place; keys are kept and ties keep their order. */
	public static void asort(Map<?,?> m)
	{
		sortMap(m, (a, b) -> phpCompare(a.getValue(), b.getValue()));
	}

	/** Sorts the map by value, descending, in place; keys are kept and ties keep their order. */
	public static void arsort(Map<?,?> m)
	{
		sortMap(m, (a, b) -> phpCompare(b.getValue(), a.getValue()));
	}

	/** Sorts the list ascending, in place. */
	public static void sort(List<String> l)
	{
		sortList(l, (a, b) -> phpCompare(a, b));
	}

	/** Sorts the list descending, in place. */
	public static void rsort(List<String> l)
	{
		sortList(l, (a, b) -> phpCompare(b, a));
	}

	/** PHP krsort on a list: reverses it in place. */
	public static void krSortArr(List<String> l)
	{
		if (l != null) { Collections.reverse(l); }
	}

	// ---- Objects, serialization, packing ----

	/** The object's fields, from Reflection.get_object_vars (null on an internal failure). */
	public static LinkedHashMap<String,Object> get_object_vars(Object o)
	{
		return Reflection.get_object_vars(o);
	}

	/** The object's fields as a map, from Reflection.get_object_vars. */
	public static LinkedHashMap<String,Object> objectToArray(Object o)
	{
		return Reflection.get_object_vars(o);
	}

	/** PHP serialize, by PHPSerializer. */
	public static String serialize(Object o)
	{
		return PHPSerializer.serialize(o);
	}

	/** PHP unserialize, by PHPDeserializer; null, empty or unparsable text gives null. */
	public static Object unserialize(String s)
	{
		if (isEmpty(s)) { return null; }
		return PHPDeserializer.unserialize(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Inflates gzip or zlib text (or base64 of it), otherwise takes the text as is, then unserializes
	 * it when it looks serialized. null or broken compressed data gives null.
	 */
	public static Object ungz(String s)
	{
		if (s == null) { return null; }
		byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
		try
		{
			if (!isGzOrZlib(bytes) && s.trim().matches("[A-Za-z0-9+/=\\s]{8,}"))
			{
				byte[] decoded = Base64.getMimeDecoder().decode(s.trim());
				if (isGzOrZlib(decoded)) { bytes = decoded; }
			}
		}
		catch (IllegalArgumentException e)
		{
			// Not base64: the text is used as is.
		}
		String text = s;
		if (isGzOrZlib(bytes))
		{
			try (InputStream in = bytes[0] == (byte) 0x1f ? new GZIPInputStream(new ByteArrayInputStream(bytes))
				: new InflaterInputStream(new ByteArrayInputStream(bytes)))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				text = out.toString(StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return PHPDeserializer.isSerialized(text) ? unserialize(text) : text;
	}

	// ---- IP ----

	/** Dotted IPv4 (or IPv4-mapped IPv6) to an unsigned 32-bit value; anything else gives 0. */
	public static long inet_pton(String ip)
	{
		if (ip == null) { return 0; }
		Matcher m = Pattern.compile("^(?:(?:0{0,4}:){1,5}:?ffff:)?(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
			.matcher(ip.trim().toLowerCase(Locale.ROOT));
		if (!m.matches()) { return 0; }
		long out = 0;
		for (int i = 1; i <= 4; i++)
		{
			int part = Integer.parseInt(m.group(i));
			if (part > 255) { return 0; }
			out = (out << 8) | part;
		}
		return out;
	}

	/** The low 32 bits as a dotted quad. */
	public static String inet_ntop(long ip)
	{
		return ((ip >> 24) & 255) + "." + ((ip >> 16) & 255) + "." + ((ip >> 8) & 255) + "." + (ip & 255);
	}

	// ---- Output and errors ----

	/** Prints to stdout. */
	public static void echo(String s)
	{
		System.out.print(s);
	}

	/** Debug print to stdout. */
	public static void dr_echo(String s)
	{
		System.out.print(s);
	}

	/** Reports an error on stderr and returns. */
	public static void trigger_error(String msg)
	{
		trigger_error(msg, null, false);
	}

	/** Reports an error and its exception on stderr and returns. */
	public static void trigger_error(String msg, Exception e)
	{
		trigger_error(msg, e, false);
	}

	/** Reports an error on stderr and returns, even when fatal. */
	public static void trigger_error(String msg, boolean fatal)
	{
		trigger_error(msg, null, fatal);
	}

	/** Reports an error and its exception on stderr and returns; callers go on even when fatal. */
	public static void trigger_error(String msg, Exception e, boolean fatal)
	{
		System.err.println((fatal ? "Fatal error: " : "Warning: ") + msg + (e == null ? "" : " (" + e + ")"));
	}

	// ---- Private helpers ----

	/** PHP 8 comparison: null is "", numbers and numeric strings compare numerically, anything else as strings. */
	private static int phpCompare(Object a, Object b)
	{
		String sa = nn(a), sb = nn(b);
		if ((a instanceof Number || is_numeric(sa)) && (b instanceof Number || is_numeric(sb)))
		{
			try
			{
				return new BigDecimal(sa.trim()).compareTo(new BigDecimal(sb.trim()));
			}
			catch (NumberFormatException e)
			{
				return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
			}
		}
		return sa.compareTo(sb);
	}

	/** Stable sort in place; mixed values that break the sort contract fall back to an insertion sort. */
	private static <T> void sortList(List<T> l, Comparator<? super T> c)
	{
		if (l == null) { return; }
		ArrayList<T> copy = new ArrayList<T>(l);
		try
		{
			copy.sort(c);
		}
		catch (IllegalArgumentException e)
		{
			copy = new ArrayList<T>(l);
			for (int i = 1; i < copy.size(); i++)
			{
				for (int j = i; j > 0 && c.compare(copy.get(j - 1), copy.get(j)) > 0; j--) { Collections.swap(copy, j - 1, j); }
			}
		}
		for (int i = 0; i < copy.size(); i++) { l.set(i, copy.get(i)); }
	}

	/** Sorts the entries of a map with sortList and re-inserts them in the new order. */
	@SuppressWarnings("unchecked")
	private static void sortMap(Map<?,?> m, Comparator<Map.Entry<Object,Object>> c)
	{
		if (isEmpty(m)) { return; }
		Map<Object,Object> map = (Map<Object,Object>) m;
		ArrayList<Map.Entry<Object,Object>> entries = new ArrayList<Map.Entry<Object,Object>>();
		for (Map.Entry<Object,Object> e : map.entrySet()) { entries.add(new AbstractMap.SimpleEntry<Object,Object>(e)); }
		sortList(entries, c);
		map.clear();
		for (Map.Entry<Object,Object> e : entries) { map.put(e.getKey(), e.getValue()); }
	}

	/** Whether the bytes start with a gzip or zlib header. */
	private static boolean isGzOrZlib(byte[] b)
	{
		if (b == null || b.length < 2) { return false; }
		if (b[0] == (byte) 0x1f && b[1] == (byte) 0x8b) { return true; }
		return b[0] == (byte) 0x78 && (b[1] == 0x01 || b[1] == 0x5e || b[1] == (byte) 0x9c || b[1] == (byte) 0xda);
	}
}
