/*
 * Checks how DRProfile treats extra request headers: the headers helper builds an ordered map from
 * name/value pairs and detects with it, and each test checks that the model still comes from the
 * user agent while proxy, cookie and language headers fill fields of the profile's headers object.
 */
package com.telbeto.core;

import static com.telbeto.core.SampleDB.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HeadersTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	/**
	 * An odd number of arguments throws ArrayIndexOutOfBoundsException on the last name.
	 */
	static DRProfile headers(String... nameValue) throws Exception
	{
		LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
		for (int i = 0; i < nameValue.length; i += 2) {
			headers.put(nameValue[i], nameValue[i + 1]);
		}
		return DRProfile.getProfileFromHeaders(headers);
	}

	@Test
	void cleaningProxyHeaders() throws Exception
	{
		// a Skyfire version without its phone header, an Opera Mini phone without "#"
		assertEquals("Galaxy S10", headers("User-Agent", S10, "X-Skyfire-Version", "2.0.1").getValue("model"));
		assertEquals("Galaxy S10", headers("User-Agent", S10, "X-OperaMini-Phone", "SonyEricsson W810i").getValue("model"));
		// the real-IP marker in any letter case
		DRProfile p = headers("User-Agent", S10 + " (Real IP: 203.0.113.9)");
		assertEquals("Galaxy S10", p.getValue("model"));
		assertEquals("203.0.113.9", p.headers.ip.ip);
	}

	@Test
	void cookies() throws Exception
	{
		// The identity and bearer-type cookies are expected to be read out of the Cookie header,
		// with the bearer type lower-cased; the lang cookie is passed alongside them.
		DRProfile p = headers("User-Agent", S10, "Cookie", "lang=en; user-identity-forward-msisdn=447700900123; bearer-type=WIFI");
		assertEquals("447700900123", p.headers.uid);
		assertEquals("wifi", p.headers.connection.stack);
	}

	@Test
	void preferredLanguage() throws Exception
	{
		HTTPLocale language = headers("User-Agent", S10, "Accept-Language", "en-GB,en;q=0.9,fr;q=0.5").headers.language;
		// Asked twice to show the result stays the same; only en-GB, at the implicit q of 1.0, is
		// preferred over en at 0.9 and fr at 0.5.
		assertEquals(Arrays.asList("en-GB"), language.getPreferred());
		assertEquals(Arrays.asList("en-GB"), language.getPreferred());
		assertEquals(1.0, language.qlevel("en-GB"));
		assertEquals(0.9, language.qlevel("en"));
	}
}
