/*
 * Runs the same detections against each database engine. wire clears the global link and connects
 * the sample through a connection string; detects checks the class of the live link and the
 * answers for one user agent and one phone ID. The tests cover file, read-only, server and
 * in-memory links, closed links and missing files, using source to make a private copy with an
 * extra table where a test writes or closes links. plainSQLite runs after this class so later test
 * classes find the plain SQLite file wired again.
 */
package com.telbeto.core;

import static com.telbeto.core.SampleDB.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The same answers from SQLite, SQLitePlus, MySQL (MariaDB, address from TELBETO_MYSQL)
 * and an in-memory copy. Each test wires its engine; the plain SQLite file is wired again last.
 */
class EngineTest
{
	/** copyToGlobal's link would otherwise answer for every connection string wired later. */
	static void wire(String connection) throws Exception
	{
		DBLink.global = null;
		// A connection string is the engine name, a double slash, then its parameters, such as
		// SQLite// followed by the file path.
		SampleDB.connect(connection);
	}

	@AfterAll
	static void plainSQLite() throws Exception
	{
		wire("SQLite//" + SampleDB.file());
	}

	static void detects(Class<?> engine) throws Exception
	{
		// The class of the live link shows which engine the connection string chose.
		assertEquals(engine, TelbeTo.getDBLink().getClass());
		DRProfile p = DRProfile.getProfileFromUA(S10);
		assertEquals("Samsung", p.getValue("manufacturer"));
		assertEquals("Galaxy S10", p.getValue("model"));
		// String.valueOf lets the width compare as text whether an engine returns a number or a
		// string.
		assertEquals("1440", String.valueOf(p.getValue("screen_width")));
		assertEquals("Galaxy S10", DRProfile.getProfileFromPhoneID("SM-G973F").getValue("model"));
	}

	@Test
	void sqlitePlusReadOnly() throws Exception
	{
		wire("SQLitePlus//" + SampleDB.file());
		detects(SQLitePlus.class);
	}

	@Test
	void mysql() throws Exception
	{
		String connection = System.getenv("TELBETO_MYSQL");
		assertNotNull(connection, "TELBETO_MYSQL is not set: run .ci/run, or start MariaDB as it does and export MySQL//host//port//user//password//database");
		wire(connection);
		detects(MySQL.class);
	}

	@Test
	void inMemoryCopies() throws Exception
	{
		wire("SQLite//" + SampleDB.file());
		// copyToGlobal is expected to fill DBLink.global with an in-memory copy, and init then
		// gives TelbeTo that same object in place of the file link, so its address reads :memory:.
		assertTrue(SQLite.copyToGlobal(TelbeTo.getDBLink()));
		DBLink.init();
		assertSame(DBLink.global, TelbeTo.getDBLink());
		assertEquals(":memory:", TelbeTo.getDBLink().params.get("address"));
		detects(SQLite.class);

		// wire clears global first, so the SQLitePlus copy is made fresh rather than reusing the
		// SQLite one.
		wire("SQLitePlus//" + SampleDB.file());
		assertTrue(SQLitePlus.copyToGlobal(TelbeTo.getDBLink()));
		DBLink.init();
		assertSame(DBLink.global, TelbeTo.getDBLink());
		detects(SQLitePlus.class);
	}

	/** target/<name>.db: the sample data plus an AUTOINCREMENT table with a UNIQUE column, row 2 deleted. */
	static String source(String name) throws Exception
	{
		File f = new File("target/" + name + ".db");
		Files.copy(new File(SampleDB.file()).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Plain JDBC adds the table here, and try-with-resources closes both the statement and the
		// connection before the path is returned.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath()); Statement s = c.createStatement()) {
			// After rows 1 and 2 go in and row 2 is deleted, the AUTOINCREMENT sequence stays at
			// 2: a copy that keeps it gives the next row ID 3, while one that lost it would reuse
			// 2.
			s.executeUpdate("CREATE TABLE extra (ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE);"
				+ " INSERT INTO extra (name) VALUES ('a'), ('b'); DELETE FROM extra WHERE ID = 2");
		}
		return f.getAbsolutePath();
	}

	@Test
	void copiesAutoincrementAndUnique() throws Exception
	{
		String source = source("autoincrement");
		for (String engine : new String[] { "SQLite", "SQLitePlus" }) {
			wire(engine + "//" + source);
			DBLink from = TelbeTo.getDBLink();
			// Each engine has its own copyToGlobal, chosen by the loop's engine name.
			assertTrue(engine.equals("SQLite") ? SQLite.copyToGlobal(from) : SQLitePlus.copyToGlobal(from));
			DBLink.init();
			assertSame(DBLink.global, TelbeTo.getDBLink());
			detects(from.getClass());
			// the copy is writable and keeps the source's sequence, so the new row takes ID 3
			ArrayList<ArrayList<String>> rows = new ArrayList<>(List.of(new ArrayList<>(List.of("c"))));
			assertTrue(DBLink.global.bulkInsert("extra", new ArrayList<>(List.of("name")), rows));
			// _query returns rows keyed by string index, so "0" is the first row, and the ID is
			// expected back as the text "3".
			assertEquals("3", ((Map<?, ?>) DBLink.global._query("SELECT ID FROM extra WHERE name = 'c'").get("0")).get("ID"));
		}
	}

	@Test
	void closedConnection() throws Exception
	{
		String source = source("closed"); // its own file, so the closed links stay out of the other tests
		wire("SQLitePlus//" + source);
		// Closing the JDBC connection under the link is expected to make testConnection report a
		// lost connection rather than a SQL error.
		TelbeTo.getDBLink().getConnectionObject().close();
		assertThrows(ConnectionLostException.class, () -> SQLitePlus.testConnection(TelbeTo.getDBLink()));
		wire("SQLite//" + source);
		TelbeTo.getDBLink().getConnectionObject().close();
		assertThrows(ConnectionLostException.class, () -> SQLite.testConnection(TelbeTo.getDBLink()));
		// With the link closed, detection is expected to fail with ConnectionLostException too.
		assertThrows(ConnectionLostException.class, () -> DRProfile.getProfileFromUA(S10));
	}

	@Test
	void badConnections()
	{
		// A string with nothing after the engine name is expected to fail as a lost connection.
		assertThrows(ConnectionLostException.class, () -> wire("SQLite"));
		String missing = new File("target/no-such.db").getAbsolutePath();
		for (String engine : new String[] { "SQLite//", "SQLitePlus//" }) {
			// Both file engines are expected to report a missing file with the same message rather
			// than create an empty database.
			ConnectionLostException e = assertThrows(ConnectionLostException.class, () -> wire(engine + missing));
			assertEquals("Database file does not exist", e.getMessage());
		}
	}
}
