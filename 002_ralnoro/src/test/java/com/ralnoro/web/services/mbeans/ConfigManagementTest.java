package com.ralnoro.web.services.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;

/** The configuration management bean over JMX, and who may call when anonymous is off. */
public class ConfigManagementTest extends WebAppTestBase {

	static final String GREETING = "/json/storedProcesses/Shared%20Data/Samples/Package%20Greeting";
	static final String DEMO = "Basic " + java.util.Base64.getEncoder().encodeToString("sasdemo:Demo123".getBytes());


	static void invoke(String operation) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.invoke(new ObjectName("com.ralnoro.web.services:type=ConfigMBean"), operation, null, null);
	}

	@Test
	public void reloadEmptiesTheCachesAndAnonymousOffAsksForCredentials() throws Exception {
		// looked up before it exists: its empty properties are cached
		assertEquals(404, get("/json/LateSamples/packageGreeting").status);
		makeWebService("LateSamples", "/Shared Data/Samples/Package Greeting");
		root().getBean("soapRegistry", SoapRegistryInterface.class).getSoapService("LateSamples").addProperty("AnonymousExecution", "false");
		assertEquals(200, get("/json/LateSamples/packageGreeting").status);

		// the reload runs on the caller's thread and leaves the caller's sign-in there
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("sasadm@saspw", "id"));
		try {
			invoke("reload");
			assertEquals("sasadm@saspw", SecurityContextHolder.getContext().getAuthentication().getName());
		} finally {
			SecurityContextHolder.clearContext();
		}
		Response r = get("/json/LateSamples/packageGreeting");
		assertEquals(401, r.status);
		assertTrue(r.header("WWW-Authenticate"), r.header("WWW-Authenticate").startsWith("Basic"));
		assertEquals(200, get("/json/LateSamples/packageGreeting", "Authorization", DEMO).status);
		assertEquals(200, get("/rest/LateSamples/packageGreeting", "Authorization", DEMO).status);
		// a wrong password is refused before the call
		assertEquals(401, get("/rest/LateSamples/packageGreeting", "Authorization", DEMO.substring(0, DEMO.length() - 4)).status);
	}

	@Test
	public void refreshAnonymousContextLogsTheAnonymousUserOnAgain() throws Exception {
		assertEquals(200, get(GREETING).status);
		PlatformServices platform = root().getBean(PlatformServices.class);
		SessionContextInterface before = platform.getAnonymousContext().getSessionContext();
		invoke("refreshAnonymousContext");
		assertTrue(before.isDestroyed());
		assertNotSame(before, platform.getAnonymousContext().getSessionContext());
		assertEquals(200, get(GREETING).status);
	}
}
