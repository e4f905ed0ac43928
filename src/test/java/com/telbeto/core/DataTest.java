package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	@Test
	void datapointCommands() throws Exception
	{
		assertEquals("integer", new Datapoint("Display.width={value:1440;}|integer").type);
		assertTrue(new Datapoint("Input.touchscreen={flag:1;}").isFlagOnly());
		assertFalse(new Datapoint("Display.width={value:1440;}").isFlagOnly());
	}

	@Test
	void propertyLookupAfterPrune() throws Exception
	{
		Property p = new Property("width");
		p.addDatapoint(new Datapoint("Display.width={value:1440;}"));
		p.addDatapoint(new Datapoint("Camera.width={value:4000;}"));
		assertEquals(1, p.getValueFromExampleDP(new Datapoint("Camera.width={value:*;}")).size());
		p.prune();
		assertTrue(p.getValueFromExampleDP(new Datapoint("Display.width={value:*;}")).isEmpty());
	}

	@Test
	void pointers() throws Exception
	{
		TelbeTo.singleDataSource = true;
		try {
			assertEquals("PhoneID", PointerCore.get(1).pointertype);
			assertEquals("PhoneID", PointerCore.get(1).pointertype);
		} finally {
			TelbeTo.singleDataSource = false;
		}
		assertTrue(PointerCore.get().toString().contains("pointertype = null"));
	}

	@Test
	void profileTree() throws Exception
	{
		EntityProfileCore ep = EntityProfileCore.get(1001);
		ep.getQDT();
		ep.close();
		assertFalse(ep.getQDT().isEmpty());

		LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("ID", 1005);
		row.put("data", "\u001f\u008b\u0008\u0000");
		assertNotNull(EntityProfileCore.getEPFromRow(row).getQDT());
	}

	@Test
	void learnedSchemaItemNotWritten() throws Exception
	{
		LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("property", "battery");
		row.put("schema", "DR");
		TelbeTo.canLearn = true;
		try {
			assertNull(SchemaPropertyCore.tempSchemaProperty(row, true));
		} finally {
			TelbeTo.canLearn = false;
		}
	}
}
