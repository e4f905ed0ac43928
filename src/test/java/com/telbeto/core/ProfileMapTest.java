/*
 * Checks the map DRProfile.getProfileMap returns after DRProfile.getProfileFromUA has detected a
 * user agent, against the sample database SampleDB.connect sets up before the tests. The map holds
 * the latest detection's metadata, so a second detection replaces the first, and a thread that has
 * detected nothing gets TelbeToException.
 */
package com.telbeto.core;

import static com.telbeto.core.SampleDB.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfileMapTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	@Test
	void profileMapFollowsTheLastDetection() throws Exception
	{
		DRProfile.getProfileFromUA(S10);
		Map<String, Object> map = DRProfile.getProfileMap();
		assertEquals("9aefa0c89d7ae82db9e4a6b420640a63", map.get("deviceid"));
		assertEquals("Device:Samsung:Galaxy S10", map.get("devicedescriptor"));
		assertEquals("Device", map.get("type"));
		assertEquals("1440", String.valueOf(map.get("screen_width")));

		DRProfile.getProfileFromUA(IPHONE);
		// Given a schema name, the map also carries it under "schema".
		map = DRProfile.getProfileMap("DR");
		assertEquals("Device:Apple:iPhone", map.get("devicedescriptor"));
		assertEquals("DR", map.get("schema"));
	}

	@Test
	void userAgentNamedAsItsDeviceType() throws Exception
	{
		// The user agent text is replaced by the device type; when the two are equal that ends
		DRProfile.getProfileFromUA("Desktop");
		Map<String, Object> map = DRProfile.getProfileMap();
		assertEquals("Desktop", map.get("type"));
	}

	@Test
	void profileMapWithoutDetectionThrows() throws Exception
	{
		AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
		// The call runs on a new thread that has detected nothing; the throwable is kept in the
		// AtomicReference because one thrown inside the thread would not fail the test.
		Thread t = new Thread(() -> {
			try {
				DRProfile.getProfileMap();
			} catch (Throwable e) {
				thrown.set(e);
			}
		});
		t.start();
		t.join();
		assertTrue(thrown.get() instanceof TelbeToException);
	}

	@Test
	void isMobile() throws Exception
	{
		assertTrue(DRProfile.getProfileFromUA(S10).esc.getNominativeEntity().isMobile());
		assertFalse(DRProfile.getProfileFromUA(DESKTOP).esc.getNominativeEntity().isMobile());
	}
}
