package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DetectTest
{
	static final String S10 = "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	@Test
	void userAgent() throws Exception
	{
		DRProfile p = DRProfile.getProfileFromUA(S10);
		assertEquals("Samsung", p.getValue("manufacturer"));
		assertEquals("Galaxy S10", p.getValue("model"));
	}
}
