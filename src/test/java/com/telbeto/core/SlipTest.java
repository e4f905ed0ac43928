package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SlipTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	static String detect(String model) throws Exception
	{
		LinkedHashMap<String, String> v = DRProfile.getProfileFromUA("Mozilla/5.0 (Linux; Android 13; " + model
			+ ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36").getAllValues();
		return v.get("manufacturer") + ":" + v.get("model") + " " + v.get("screen_width") + "x" + v.get("screen_height") + " " + v.get("os_name");
	}

	@Test
	void sigMatchingAndSigData() throws Exception
	{
		// sig 5: "$Pixel 6" anchored after "{d;}", and a ^-separated property list
		assertEquals("Google:Pixel 6 1080x2400 unknown", detect("Pixel 6"));
		// sig 6: {|galaxy_s} maps the code and adds its data lines, only those of the code seen
		assertEquals("Samsung:Galaxy S23 1080x2340 Android", detect("SM-S911B"));
		assertEquals("Samsung:Galaxy S23 Ultra 1440x3088 unknown", detect("SM-S918B"));
		assertEquals("Samsung:Galaxy S23 1080x2340 Android", detect("SM-S911B"));
		// sig 7 fails after its mapping without "Knox", and leaves none of the code's data lines
		detect("SM-X911B");
		assertEquals("Samsung:Galaxy S23 Ultra 1440x3088 unknown", detect("SM-X918B; Knox"));
	}

	@Test
	void flushReloadsChangedSigs() throws Exception
	{
		assertEquals("Samsung:Galaxy 711B -1x-1 unknown", detect("SM-S711B"));
		// a sig added ahead of sig 6, then a flush
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + SampleDB.file()); Statement s = c.createStatement()) {
			s.executeUpdate("INSERT INTO sigs (ID, sig, header, path, importance, ordinal) VALUES (99, 'Device:Samsung:Galaxy S23 FE(SM-S711B)', 'HTTP_USER_AGENT', 'Device', 0, 55)");
			TelbeTo.flush = true;
			try {
				assertEquals("Samsung:Galaxy S23 FE -1x-1 unknown", detect("SM-S711B"));
			} finally {
				TelbeTo.flush = false;
				s.executeUpdate("DELETE FROM sigs WHERE ID = 99");
			}
		}
	}

	@Test
	void uaCleanSubstringRule() throws Exception
	{
		// lookup UAClean (exact 0): "SM-G973U" becomes "SM-G973F", which sig 1 knows
		assertEquals("Samsung:Galaxy S10 1440x3040 Android", detect("SM-G973U"));
	}
}
