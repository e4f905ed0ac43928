/*
 * Checks detection end to end on the sample data: user-agent strings and header maps go through
 * DRProfile to values and metadata, Sig.detect turns a string into entity descriptors, and
 * EntitySigCollection is tested for how it takes entities and merges descriptors. The user-agent
 * constants come from SampleDB by static import, and connect runs once for the whole class.
 */
package com.telbeto.core;

import static com.telbeto.core.SampleDB.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DetectTest
{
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
		// getAllValues holds values as strings, so the screen sizes are compared as text.
		assertEquals("1440", p.getAllValues().get("screen_width"));
		assertEquals("3040", p.getAllValues().get("screen_height"));
		assertEquals("Device", p.getAllMetadata().get("type"));

		p = DRProfile.getProfileFromUA(TAB);
		assertEquals("Galaxy Tab S6", p.getValue("model"));
		assertEquals("1600", p.getAllValues().get("screen_width"));
		assertEquals("Tablet", p.getAllMetadata().get("type"));

		// An empty user agent is expected to detect nothing at all rather than throw.
		assertTrue(DRProfile.getProfileFromUA("").getAllData().isEmpty());
	}

	@Test
	void headers() throws Exception
	{
		LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("User-Agent", S10);
		// The profile header keeps its surrounding double quotes, the way a client sends it.
		headers.put("X-Wap-Profile", "\"http://wap.samsungmobile.com/uaprof/SM-G973F.xml\"");
		headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		headers.put("Accept-Language", "en-GB,en;q=0.9");
		headers.put("Via", "1.1 proxy.example.com");
		headers.put("X-Forwarded-For", "203.0.113.5");
		DRProfile p = DRProfile.getProfileFromHeaders(headers);
		assertEquals("Galaxy S10", p.getValue("model"));
		assertEquals("1440", p.getAllValues().get("screen_width"));

		// any Map of headers will do
		assertEquals("Galaxy S10", DRProfile.getProfileFromHeaders(new HashMap<String, Object>(headers)).getValue("model"));

		// The Opera Mini phone header names the device; its parts are escaped once, by EntitySig
		headers.put("X-OperaMini-Phone", "SonyEricsson # W810i/R4EA");
		// The phone header's device name is expected to replace the model from the user agent.
		// escapeDescriptor turns "/" into %2F; a second escape would turn that into %252F, and one
		// unescape would then leave %2F in the model, so the "/" only survives if the parts are
		// escaped once.
		assertEquals("W810i/R4EA", DRProfile.getProfileFromHeaders(headers).getValue("model"));

		// A null map is rejected with this exact message rather than a NullPointerException.
		TelbeToException e = assertThrows(TelbeToException.class, () -> DRProfile.getProfileFromHeaders(null));
		assertEquals("Null headers passed in", e.getMessage());
	}

	@Test
	void sigsMatchIntoDescriptors() throws Exception
	{
		ArrayList<String> found = new ArrayList<String>();
		for (EntityCore e : Sig.detect(S10, "HTTP_USER_AGENT").entities) {
			found.add(e.descriptor());
		}
		// A descriptor joins type, manufacturer and description with ":", and the failure message
		// prints the whole list found.
		assertTrue(found.contains("Device:Samsung:Galaxy S10"), found.toString());
		assertTrue(found.contains("Browser:Google:Chrome"), found.toString());
	}

	@Test
	void collectionAdds() throws Exception
	{
		// forced adds take a second entity of a type already present
		EntitySigCollection esc = new EntitySigCollection();
		// 101 is added normally; 102 and 103 are forced, the last naming its type, and the
		// EntitySig built from an exploded descriptor is forced too, so all four are kept.
		esc.addEntity(EntityCore.get(101L));
		esc.addEntity(EntityCore.get(102L), true);
		esc.addEntity(EntityCore.get(103L), true, "Device");
		esc.addES(new EntitySig(Functions.explode(":", "Device:Google:Pixel 6"), ""), true);
		assertEquals(4, esc.entities.size());

		// a known device with a revision fills in the stored one, and its sig stays at its index
		esc = new EntitySigCollection();
		esc.addDescriptor("Device:Samsung:Galaxy S10");
		// This descriptor adds an empty part and a revision to the same device; it is expected to
		// take the first one's place, leaving a single descriptor.
		esc.addDescriptor("Device:Samsung:Galaxy S10::10");
		assertEquals(Arrays.asList("Device:Samsung:Galaxy S10::10"), esc.getDescriptors());

		// a descriptor without a description finds no entity
		assertEquals(0, new EntitySig(Functions.explode(":", "Device:Samsung"), "").entityid());
	}

	@Test
	void desktopBrowserIsNoNominativeAndGetsDefaults() throws Exception
	{
		// A desktop user agent gives no device, so the nominative entity is of the UserAgent type,
		// the default deviceNotFoundBehavior, and fields without data come back as defaults: -1
		// for the width and unknown for the OS.
		DRProfile p = DRProfile.getProfileFromUA(DESKTOP);
		assertEquals("UserAgent", p.esc.getNominativeEntity().entitytype);
		assertEquals("Desktop", p.getAllMetadata().get("type"));
		assertEquals("Chrome", p.getValue("browser_name"));
		assertEquals("-1", p.getAllValues().get("screen_width"));
		assertEquals("unknown", p.getValue("os_name"));
	}
}
