/*
 * Checks that each lookup route in DRProfile, by phone ID, profile URL, TAC, device ID and type,
 * manufacturer and model, reaches the same device as the matching user agent, by comparing six
 * values joined into one string. The errors test checks that empty or unknown keys throw.
 */
package com.telbeto.core;

import static com.telbeto.core.SampleDB.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LookupTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	static String values(DRProfile p) throws Exception
	{
		// Joining the six values with "/" compares them in one assertEquals; a null value prints
		// as null, so a field missing on both sides still matches.
		return p.getValue("manufacturer") + "/" + p.getValue("model") + "/" + p.getValue("screen_width") + "/" + p.getValue("screen_height") + "/" + p.getValue("touchscreen") + "/" + p.getValue("os_name");
	}

	@Test
	void phoneID() throws Exception
	{
		assertEquals(values(DRProfile.getProfileFromUA(S10)), values(DRProfile.getProfileFromPhoneID("SM-G973F")));
	}

	@Test
	void uaProfile() throws Exception
	{
		assertEquals(values(DRProfile.getProfileFromUA(S10)), values(DRProfile.getProfileFromUAProfile("http://wap.samsungmobile.com/uaprof/SM-G973F.xml")));
	}

	@Test
	void tac() throws Exception
	{
		// Both the eight-digit TAC and a fifteen-digit number that starts with it are expected to
		// give the same device.
		assertEquals(values(DRProfile.getProfileFromUA(IPHONE)), values(DRProfile.getProfileFromTAC("35123456")));
		assertEquals(values(DRProfile.getProfileFromUA(IPHONE)), values(DRProfile.getProfileFromTAC("351234560000001")));
	}

	@Test
	void deviceID() throws Exception
	{
		String tab = values(DRProfile.getProfileFromUA(TAB)), s10 = values(DRProfile.getProfileFromUA(S10));
		// The ID may be given as a long or as a numeric string, and either of the two 32-character
		// strings below is expected to lead to the same device.
		assertEquals(tab, values(DRProfile.getProfileFromDeviceID(103L)));
		DRProfile p = DRProfile.getProfileFromDeviceID("103");
		assertEquals(tab, values(p));
		// For an ID given as a number, the deviceid metadata is expected to hold this string form
		// instead.
		assertEquals("9fb957891444699460c915fb818d38be", String.valueOf(p.getAllMetadata().get("deviceid")));
		assertEquals(s10, values(DRProfile.getProfileFromDeviceID("9aefa0c89d7ae82db9e4a6b420640a63")));
		assertEquals(s10, values(DRProfile.getProfileFromDeviceID("499f38db680a502eea9b3161e228d9da")));
	}

	@Test
	void device() throws Exception
	{
		assertEquals(values(DRProfile.getProfileFromUA(TAB)), values(DRProfile.getProfileFromDevice("Tablet", "Samsung", "Galaxy Tab S6")));
		// exact hash, alias, the category/description row for a type-less Tablet, the search
		// columns, and the fuzzy last part of the model
		String[][] cases = { {"Galaxy S10", S10}, {"SM-G973F", S10}, {"Galaxy Tab S6", TAB}, {"GalaxyS10", S10}, {"S10", S10} };
		// Each case runs on a fresh profile, and its first element is the failure message.
		for (String[] c : cases) {
			DRProfile p = new DRProfile();
			// detectDevice returns true on a match, and getProfile is called before the values are
			// read.
			assertTrue(p.detectDevice("Samsung", c[0]));
			p.getProfile();
			assertEquals(values(DRProfile.getProfileFromUA(c[1])), values(p), c[0]);
		}
	}

	@Test
	void errors() throws Exception
	{
		// assertThrows also accepts subclasses, so each TelbeToException case passes whichever
		// subtype is thrown, while the DeviceNotFoundException cases need that type for unknown
		// keys.
		assertThrows(TelbeToException.class, () -> DRProfile.getProfileFromPhoneID(""));
		assertThrows(TelbeToException.class, () -> DRProfile.getProfileFromDeviceID(""));
		assertThrows(DeviceNotFoundException.class, () -> DRProfile.getProfileFromPhoneID("XX-NOPE"));
		assertThrows(DeviceNotFoundException.class, () -> DRProfile.getProfileFromUAProfile("http://example.com/nope.xml"));
		assertThrows(DeviceNotFoundException.class, () -> DRProfile.getProfileFromTAC("99999999"));
		assertThrows(TelbeToException.class, () -> DRProfile.getProfileFromTAC("351234"));
		assertThrows(TelbeToException.class, () -> new DRProfile().detectDevice("Samsung", ""));
		assertThrows(TelbeToException.class, () -> new DRProfile().detectDevice("", "Galaxy S10"));
		assertThrows(TelbeToException.class, () -> DRProfile.getProfileFromDevice("Tablet", "", "Galaxy Tab S6"));
	}
}
