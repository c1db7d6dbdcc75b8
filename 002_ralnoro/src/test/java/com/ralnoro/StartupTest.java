package com.ralnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends WebAppTestBase {

	@Test
	public void applicationStartsAndItsRootAnswers() throws Exception {
		assertTrue(webapp.isAvailable());
		Response r = get("/");
		assertEquals(200, r.status);
		assertTrue(r.body.contains("BI web services"));
	}
}
