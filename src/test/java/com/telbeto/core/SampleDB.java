/*
 * Gives every test class one SQLite file built from the schema and sample data scripts, and
 * connects the library to it. The static built flag means the file is built once per JVM, and
 * later connect calls reuse it.
 */
package com.telbeto.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Builds target/sample.db from the shipped schema and sample data, and wires it the way the
 * example does: Cache.init(), DBLink.assign("TelbeTo", connection), DBLink.init().
 */
class SampleDB
{
	/** The sample devices' user agents. */
	static final String S10 = "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
	static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1";
	static final String TAB = "Mozilla/5.0 (Linux; Android 10; SM-T860) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	static final String DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	static final String path = new File("target/sample.db").getAbsolutePath();
	/**
	 * Read and set only inside the synchronized file(), so concurrent first calls cannot build the
	 * file twice.
	 */
	static boolean built = false;

	static synchronized String file() throws Exception
	{
		if (!built) {
			// Deleting first keeps the scripts from running over an earlier run's tables; built
			// turns true only after they ran, so a failure leaves the next call to try again.
			new File(path).delete();
			String sql = new String(Files.readAllBytes(Paths.get("src/main/resources/schema.sql")), StandardCharsets.UTF_8)
				+ new String(Files.readAllBytes(Paths.get("src/main/resources/sample-data.sql")), StandardCharsets.UTF_8);
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + path); Statement s = c.createStatement()) {
				s.executeUpdate(sql);
			}
			built = true;
		}
		return path;
	}

	static void connect() throws Exception
	{
		connect("SQLite//" + file());
	}

	static void connect(String connection) throws Exception
	{
		Cache.init();
		DBLink.assign("TelbeTo", connection);
		DBLink.init();
	}
}
