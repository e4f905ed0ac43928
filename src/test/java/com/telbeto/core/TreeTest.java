package com.telbeto.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TreeTest
{
	@BeforeAll
	static void db() throws Exception
	{
		SampleDB.connect();
	}

	static ArrayList<String> list(String... items)
	{
		return new ArrayList<String>(Arrays.asList(items));
	}

	static QuantumDataTree tree(String... messages) throws Exception
	{
		return QuantumDataTree.unpackage(list(messages));
	}

	static String query(QuantumDataTree qdt, String map, boolean useSubtree) throws Exception
	{
		Dataquery dq = new Dataquery(map);
		dq.useSubtree = useSubtree;
		dq.queryQDTWithPath(qdt);
		return dq.result.toString();
	}

	@Test
	void messagePaths() throws Exception
	{
		// a UAProfile link in a path stays one node
		QuantumDataTree qdt = tree("UAP//http://example.com/s10.xml//status->1");
		assertEquals("[http://example.com/s10.xml]", qdt.getChildren().get("UAP").getChildren().keySet().toString());
		// ":*" gives each wildcard, as validated (galaxy_s: 911B is S23), a node with the edits
		qdt.deliverQDTMessage(new QDTMessage("Device:Samsung:*//useSubtree->1", list("911B"), 0, "", "galaxy_s"));
		assertTrue(qdt.getQDT("Device:Samsung:S23").useSubtree);
	}

	@Test
	void cloneIsItsOwnTree() throws Exception
	{
		QuantumDataTree qdt = tree("Device:Samsung:Galaxy S10//status->1");
		QuantumDataTree copy = qdt.clone();
		assertEquals(qdt.getQDT("Device").packageMe(), copy.getQDT("Device").packageMe());
		// reads of the copy count in the copy only
		copy.getQDT("Device:Samsung:Galaxy S10").recordAccess();
		assertEquals(1, qdt.getChildren().get("Device").access_count);
	}

	@Test
	void inListWithPrefix() throws Exception
	{
		QuantumDataTree qdt = tree("Device:Nokia:E71//status->1");
		assertEquals("[1]", query(qdt, "Device:Nokia:E71//(description in N95,E*)", false));
	}

	@Test
	void closedNodesAfterPreprune() throws Exception
	{
		QuantumDataTree qdt = tree("Device:Samsung:Galaxy S10//status->1", "Browser:Google:Chrome//status->1");
		qdt.getQDT("Device:Samsung:Galaxy S10");
		// the unread Browser branch is closed and stays in the map
		qdt.preprune();
		assertEquals("[Device, Device:Samsung, Device:Samsung:Galaxy S10, Browser]", qdt.getDescriptors().toString());
		assertEquals("[Device%/%0, Browser%/%0]", query(qdt, "entitytype", true));
		assertEquals("[1]", query(qdt, "(entitytype=Browser)", true));
		// the walks above read Browser, so prune keeps it
		qdt.setSource("sample");
		qdt.prune();
		qdt.insertPackage(list("Browser//name={value:Chrome;flag:1;importance:50}"));
		assertEquals(1, qdt.getChildren().get("Browser").qdcCount());
		qdt.subsume(tree("Browser:Google:Chrome//status->1"));
		assertNotNull(qdt.getQDT("Browser:Google:Chrome"));
	}

	@Test
	void brands() throws Exception
	{
		QuantumDataCollection qdc = new QuantumDataCollection(list("alice"));
		qdc.addDatapoint(new Datapoint("width={value:1440;flag:1;importance:50}"));
		// its creator's collection is already branded; a new user's brand reaches every datapoint
		qdc.addBrand("alice");
		qdc.addBrand("bob");
		assertEquals("[bob]", qdc.properties.get("width").datapoints.values().iterator().next().brand.toString());
	}
}
