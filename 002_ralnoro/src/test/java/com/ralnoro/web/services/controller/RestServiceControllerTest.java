package com.ralnoro.web.services.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.WebAppTestBase;

/** The REST (XML) front door: operations of a made service, their sub-resources, stored processes by path. */
public class RestServiceControllerTest extends WebAppTestBase {

	static final String NS = "http://tempuri.org/RestSamples";
	static final String ORDER = "<n:orderTotal xmlns:n='" + NS + "'><n:parameters><n:CUSTOMER>Ann</n:CUSTOMER>"
			+ "<n:QUANTITY>3</n:QUANTITY><n:PRICE>2.5</n:PRICE><n:ORDERED>2024-05-06T07:08:09Z</n:ORDERED>"
			+ "<n:ITEMS><n:Item>a</n:Item></n:ITEMS></n:parameters></n:orderTotal>";

	@BeforeClass
	public static void makeService() throws Exception {
		makeWebService("RestSamples", "/Shared Data/Samples/Order Total", "/Shared Data/Samples/Make Report",
				"/Shared Data/Samples/Package Greeting");
	}

	@Test
	public void runsAnOperationOfAMadeService() throws Exception {
		Response r = get("/rest/RestSamples/packageGreeting");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("packageGreetingResponse") && r.body.contains("Package"));
		r = post("/rest/RestSamples", "text/xml", ORDER);
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("orderTotalResponse") && r.body.contains(">7.5<"));
	}

	@Test
	public void subResourcesOfAResult() throws Exception {
		Response r = get("/rest/RestSamples/packageGreeting/packages/2");
		assertEquals(200, r.status);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertEquals("World", r.body);
		r = get("/rest/RestSamples/packageGreeting/packageEntries/9");
		assertEquals(404, r.status);
		assertTrue(r.body, r.body.contains("The result package has no entry 9."));

		r = post("/rest/RestSamples/parameters/TOTAL", "text/xml", ORDER);
		assertEquals(200, r.status);
		assertEquals("7.5", r.body);
		r = post("/rest/RestSamples/outputParameters/NOPE", "text/xml", ORDER);
		assertEquals(404, r.status);
		assertTrue(r.body, r.body.contains("The output parameter NOPE was not found."));

		r = post("/rest/RestSamples/streams/REPORT", "application/xml", "<n:makeReport xmlns:n='" + NS + "'>"
				+ "<n:parameters><n:TITLE>T:</n:TITLE></n:parameters>"
				+ "<n:streams><n:DATA><n:Value>YWJj</n:Value></n:DATA></n:streams></n:makeReport>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.startsWith("T:") && r.body.endsWith("abc"));
		r = get("/rest/RestSamples/packageGreeting/dataTargets/NOPE");
		assertEquals(404, r.status);
	}

	@Test
	public void runsAStoredProcessByItsPath() throws Exception {
		Response r = get("/rest/storedProcesses/Shared%20Data/Samples/Package%20Greeting");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/xml"));
		assertTrue(r.body, r.body.contains("packageGreetingResponse"));
		r = post("/rest/storedProcesses/Shared%20Data/Samples/Order%20Total/parameters/TOTAL", "text/xml",
				"<orderTotal><parameters><CUSTOMER>Bo</CUSTOMER><QUANTITY>2</QUANTITY><PRICE>4</PRICE>"
				+ "<ORDERED>2024-05-06T07:08:09Z</ORDERED><ITEMS><Item>a</Item></ITEMS></parameters></orderTotal>");
		assertEquals(r.body, 200, r.status);
		assertEquals("8", r.body);
		// a stream's XML document sent as escaped text
		r = post("/rest/storedProcesses/Shared%20Data/Samples/Echo%20XML", "text/xml",
				"<echoXML><streams><INSTREAM><Value>&lt;doc&gt;hi&lt;/doc&gt;</Value></INSTREAM></streams></echoXML>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("<doc>hi</doc>"));
	}
}
