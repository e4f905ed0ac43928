/*
 * Exercises DBLink against the sample SQLite data. Each test starts from a freshly connected
 * sample link, and tests that write open their own link on a temporary copy made by copy(), so the
 * shared sample file stays unchanged. The map helper builds the ordered maps that DBLink takes as
 * where clauses, row values and order lists. The tests cover quoting, writes of numbers, booleans,
 * lists and objects, clause maps, grouped fetches, per-class link assignment, RecordSet reading,
 * delete and sync, and a bulk insert that runs only against the MySQL server named by
 * TELBETO_MYSQL.
 */
package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DBLink's SQL building and RecordSet, on the sample data. Writes go to a fresh copy of the sample
 * file, so the shared one stays as the other tests expect.
 */
class DBLinkTest
{
	@BeforeEach
	void db() throws Exception
	{
		// Without this, a link left in DBLink.global by copyToGlobal would answer for the sample
		// connection string too, as EngineTest.wire notes.
		DBLink.global = null;
		SampleDB.connect();
	}

	/** A new copy of the sample database, for tests that write. */
	static String copy() throws Exception
	{
		// createTempFile picks a unique name under target, so two writing tests never share a
		// file; the target directory must already exist or this throws IOException, and
		// deleteOnExit removes the file when the JVM ends.
		File f = File.createTempFile("sample", ".db", new File("target"));
		f.deleteOnExit();
		Files.copy(new File(SampleDB.file()).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getAbsolutePath();
	}

	/**
	 * Reads the arguments in pairs, key then value, keeping their order: map("ID", "101") gives
	 * {ID=101}. An odd count throws ArrayIndexOutOfBoundsException on the last key, and a
	 * non-String key throws ClassCastException.
	 */
	static LinkedHashMap<String, Object> map(Object... keysAndValues)
	{
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	@Test
	void quotedValuesKeepTheirText() throws Exception
	{
		DBLink db = DBLink.getConnection("SQLite//" + copy());
		// The test expects the {qd} marker written through insertData to read back as an
		// apostrophe, so the stored text is "it's".
		assertTrue(db.insertData("lookups", map("mapname", "quote", "map", "it{qd}s")) > 0);
		assertEquals(Arrays.asList("it's"), db.getIDs("lookups", "map", map("mapname", "quote")));
	}

	@Test
	void writesTakeNumbersBooleansAndNulls() throws Exception
	{
		DBLink db = DBLink.getConnection("SQLite//" + copy());
		// updateData gets an Integer and insertData a Boolean with 101 as its third argument,
		// which is expected back as the returned ID; the reads below expect 2020 and false as the
		// strings "2020" and "0".
		assertTrue(db.updateData("entity", map("year", 2020), map("ID", "101")));
		assertEquals(101, db.insertData("entity", map("status", Boolean.FALSE), 101));
		assertEquals(Arrays.asList("2020"), db.getIDs("entity", "year", map("ID", "101")));
		assertEquals(Arrays.asList("0"), db.getIDs("entity", "status", map("ID", "101")));
		// A list value is expected to be stored in the serialized text shown in the next
		// assertion: an array of one element, the string "a" at index 0.
		assertTrue(db.updateData("lookups", map("map", new ArrayList<String>(Arrays.asList("a"))), map("ID", "1")));
		assertEquals(Arrays.asList("a:1:{i:0;s:1:\"a\";}"), db.getIDs("lookups", "map", map("ID", "1")));

		// The profile sets no owner, so the row written by commitObject is expected to carry
		// SYSTEM, the default dataOwner in TelbeTo.
		EntityProfileCore profile = new EntityProfileCore();
		profile.entityid = 101;
		long id = db.commitObject(profile);
		assertTrue(id > 0);
		assertEquals(Arrays.asList("SYSTEM"), db.getIDs("entity_profiles", "owner", map("ID", String.valueOf(id))));
	}

	@Test
	void clauseMaps() throws Exception
	{
		DBLink db = TelbeTo.getDBLink();
		// A where value may itself be a map, here {value: 101} on ID; getIDs also accepts a clause
		// map whose tables entry lists the table under index "0".
		assertEquals(1, db.simpleFetch("entity", DBLink.allFields, map("ID", map("value", "101"))).size());
		assertEquals(Arrays.asList("Galaxy S10"), db.getIDs(map("tables", map("0", "entity")), "description", map("ID", "101")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void fillArrayFromSQLGathersRowsByKey() throws Exception
	{
		DBLink db = TelbeTo.getDBLink();
		String sql = "select * from entity order by ID";
		// fillArrayFromSQL groups rows by the category column, and each group holds its rows under
		// string indexes "0", "1" in query order, which is why the select orders by ID.
		Map<String, Object> samsung = (Map<String, Object>) db.fillArrayFromSQL(sql, "category").get("Samsung");
		assertEquals("Galaxy S10", ((Map<String, Object>) samsung.get("0")).get("description"));
		assertEquals("Galaxy Tab S6", ((Map<String, Object>) samsung.get("1")).get("description"));
		// With the two extra flags the group for that key is still expected to hold both rows.
		assertEquals(2, ((Map<String, Object>) db.fillArrayFromSQL(sql, "category", false, true).get("Samsung")).size());
	}

	@Test
	void initGivesEachClassItsOwnLink() throws Exception
	{
		// assign gives each named class its own connection string, and init is expected to hand
		// each class a link whose hash is that string; the finally block resets the connections
		// and reconnects the sample so later tests see the usual link.
		String sample = "SQLite//" + SampleDB.file(), other = "SQLite//" + copy();
		try {
			DBLink.initConnections();
			DBLink.assign("TelbeTo", sample);
			DBLink.assign("EntityCore", other);
			assertTrue(DBLink.init());
			assertEquals(sample, TelbeTo.getDBLink().hash);
			assertEquals(other, EntityCore.dbLink.get().hash);
		} finally {
			DBLink.initConnections();
			SampleDB.connect();
		}
	}

	@Test
	void recordSets() throws Exception
	{
		String file = copy();
		DBLink db = DBLink.getConnection("SQLite//" + file);
		ArrayList<String> values = new ArrayList<String>();
		// The %02d pad makes string order match number order, v09 before v10; values go in from
		// v59 down to v00, so reading back v00 upwards shows that the value ASC order, not
		// insertion order, decides.
		for (int i = 0; i < 60; i++) {
			values.add(String.format("v%02d", i));
			db.insertData("entity_overrides", map("entityhash", "paged", "key", "k", "value", String.format("v%02d", 59 - i)));
		}
		LinkedHashMap<String, Object> where = map("entityhash", "paged");

		// more rows than one buffer, in another column's order, then keyed by a column
		RecordSet rs = db.fetchRecordset("entity_overrides", DBLink.fieldMap("ID,value"), where, map("value", "ASC"));
		ArrayList<Object> read = new ArrayList<Object>();
		for (Map<String, Object> row; (row = rs.fetch()) != null;) read.add(row.get("value"));
		assertEquals(values, read);
		// Keyed by ID, the set must still give each of the 60 rows once, which the HashSet size
		// check confirms.
		rs = db.fetchRecordset("entity_overrides", DBLink.fieldMap("ID"), where, DBLink.emptyHash, DBLink.emptyHash, "ID");
		read.clear();
		for (Map<String, Object> row; (row = rs.fetch()) != null;) read.add(row.get("ID"));
		assertEquals(60, read.size());
		assertEquals(60, new java.util.HashSet<Object>(read).size());

		// rows without their ID cannot be deleted
		assertFalse(db.fetchRecordset("entity_overrides", DBLink.fieldMap("value"), where).delete());
		// The refused delete must leave all 60 rows in place.
		assertEquals(60, db.dcount("entity_overrides", "ID", where));

		// a sync whose inserts fail reports it; one that works keeps null columns null
		DBLink readOnly = DBLink.getConnection("SQLitePlus//" + copy());
		assertFalse(RecordSet.syncRS(db.fetchRecordset("entity_overrides", DBLink.allFields, where), readOnly.fetchRecordset("entity_overrides", DBLink.allFields, where)));
		DBLink other = DBLink.getConnection("SQLite//" + copy());
		assertTrue(RecordSet.syncRS(db.fetchRecordset("entity_overrides", DBLink.allFields, where), other.fetchRecordset("entity_overrides", DBLink.allFields, where)));
		assertEquals(60, other.dcount("entity_overrides", "ID", where));
		// None of the inserted rows sets ts, so select distinct is expected to give a single
		// value, the null that getIDs renders as an empty string.
		assertEquals(Arrays.asList(""), other.getIDs("entity_overrides", "ts", where, DBLink.emptyHash, DBLink.emptyHash, "select distinct"));
	}

	@Test
	void bulkInsertWritesEachRowsValues() throws Exception
	{
		// Needs a live server: with TELBETO_MYSQL unset the test fails on assertNotNull rather
		// than being skipped.
		String connection = System.getenv("TELBETO_MYSQL");
		assertNotNull(connection, "TELBETO_MYSQL is not set: run .ci/run");
		DBLink db = DBLink.getConnection(connection);
		LinkedHashMap<String, Object> where = map("mapname", "bulk");
		try {
			ArrayList<Object> rows = new ArrayList<Object>(Arrays.asList(map("mapname", "bulk", "map", "a=>b", "exact", "1"), map("mapname", "bulk", "map", "c=>d", "exact", "1")));
			assertTrue(db.bulkInsert("lookups", rows));
			assertEquals(Arrays.asList("a=>b", "c=>d"), db.getIDs("lookups", "map", where, map("ID", "ASC")));
		} finally {
			// Runs even when an assertion fails, so a rerun starts with no bulk rows and getIDs
			// sees exactly the two inserted here.
			db.deleteData("lookups", where);
			db.close();
		}
	}
}
