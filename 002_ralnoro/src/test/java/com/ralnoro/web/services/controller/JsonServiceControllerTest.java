package com.ralnoro.web.services.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.services.session.SessionContext;

/** The JSON front door: form fields in, converted by prompt type, output parameters out as JSON. */
public class JsonServiceControllerTest extends WebAppTestBase {

	static final String ORDER_TOTAL = "/json/storedProcesses/Shared%20Data/Samples/Order%20Total";

	@BeforeClass
	public static void makeService() throws Exception {
		makeWebService("JsonSamples", "/Shared Data/Samples/Order Total", "/Shared Data/Samples/Package Greeting");
	}

	@Test
	public void runsAStoredProcessByPathWithTypedFormFields() throws Exception {
		Response r = post(ORDER_TOTAL, "application/x-www-form-urlencoded",
				"CUSTOMER=Ann&QUANTITY=3&PRICE=2.5&ORDERED=2024-05-06T07:08:09Z&ITEMS=a");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/json"));
		assertTrue(r.body, r.body.contains("\"TOTAL\":\"7.5\"") && r.body.contains("\"CUSTOMER_NAME\":\"Ann\"")
				&& r.body.contains("\"ORDERED_AT\":\"2024-05-06T07:08:09\""));
		// a field that is no prompt (a reserved one) is passed on as text
		r = post(ORDER_TOTAL, "application/x-www-form-urlencoded", "CUSTOMER=Ann&QUANTITY=3&PRICE=2.5&ITEMS=a&_debug=log");
		assertEquals(r.body, 200, r.status);
		// QUANTITY is an Integer prompt: a value that is no integer fails its conversion, and the caller's session ends
		Logger sessions = Logger.getLogger(SessionContext.class);
		Level level = sessions.getLevel();
		sessions.setLevel(Level.DEBUG);
		try (AuditRecords ended = new AuditRecords(SessionContext.class.getName())) {
			assertEquals(500, post(ORDER_TOTAL, "application/x-www-form-urlencoded", "CUSTOMER=Ann&QUANTITY=three&PRICE=1&ITEMS=a",
					"Authorization", "Basic " + Base64.getEncoder().encodeToString("sasdemo:Demo123".getBytes())).status);
			assertTrue(ended.records.toString(), ended.records.toString().contains("of sasdemo destroyed"));
		} finally {
			sessions.setLevel(level);
		}
		r = get("/json/storedProcesses/Shared%20Data/Samples/Package%20Greeting");
		assertEquals(r.body, 200, r.status);
		assertEquals("{\"outputParameters\":{}}", r.body);
	}

	@Test
	public void runsAnOperationOfAMadeServiceOr404() throws Exception {
		Response r = post("/json/JsonSamples/orderTotal", "application/x-www-form-urlencoded", "CUSTOMER=Bo&QUANTITY=2&PRICE=4&ORDERED=2024-05-06T07:08:09Z&ITEMS=a");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("\"TOTAL\":\"8\"") && r.body.contains("\"CUSTOMER_NAME\":\"Bo\""));
		assertEquals(200, get("/json/JsonSamples/packageGreeting").status);
		assertEquals(404, get("/json/NoSuchService/packageGreeting").status);
	}
}
