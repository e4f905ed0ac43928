package com.telbeto.core;

import java.util.LinkedHashMap;

/**
 * The library's start: wires the database named by a connection string, detects a device from a
 * user agent or from header name=value pairs, and prints the profile's values and metadata.
 *
 * Usage: Example CONNECTION (USER_AGENT | NAME=VALUE...)
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.err.println("Usage: Example CONNECTION (USER_AGENT | NAME=VALUE...)");
			System.exit(2);
		}
		Cache.init();
		DBLink.assign("TelbeTo", args[0]);
		DBLink.init();

		DRProfile profile;
		if (args.length > 1 && args[1].matches("[A-Za-z0-9_-]+=.*")) {
			LinkedHashMap<String, Object> headers = new LinkedHashMap<String, Object>();
			for (int i = 1; i < args.length; i++) {
				int pos = args[i].indexOf('=');
				headers.put(args[i].substring(0, pos), args[i].substring(pos + 1));
			}
			profile = DRProfile.getProfileFromHeaders(headers);
		} else {
			profile = DRProfile.getProfileFromUA(args.length > 1 ? args[1] : "");
		}
		System.out.println("values: " + (profile.esc == null ? new LinkedHashMap<String, String>() : profile.getAllValues()));
		LinkedHashMap<String, Object> metadata = profile.getAllMetadata(false);
		for (String key : new String[] {"deviceid", "devicedescriptor", "type"}) {
			System.out.println(key + ": " + Functions.nn(metadata.get(key)));
		}
	}
}
