/*
 * Checks that Validator.validate normalises a dimension and turns 1.5gb into 1.5 * 1073741824
 * bytes, and that Reflection sets a private field and a private static ThreadLocal read back on
 * the same thread.
 */
package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	@Test
	void typedValues() throws Exception
	{
		assertEquals("240x320x16", Validator.validate("dimension", "240 x 320 x 16"));
		assertEquals("1610612736", Validator.validate("bytesize", "1.5gb"));
	}

	static class Holder
	{
		private String name;
		private static final ThreadLocal<Object> local = new ThreadLocal<Object>();
	}

	@Test
	void reflectionSetsPrivateFields()
	{
		Holder h = new Holder();
		assertTrue(Reflection.setValue(h, "name", "S10"));
		assertEquals("S10", h.name);
		assertTrue(Reflection.setThreadedLocal("ValidatorTest$Holder", "local", "S10"));
		assertEquals("S10", Holder.local.get());
	}
}
