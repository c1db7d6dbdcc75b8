package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.security.authentication.service.registry.ConfigurationServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jasig.cas.services.ReloadableServicesManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The logon service's REST tickets, CAS validation, services, sessions and single logout. */
public class LogonServiceTest extends WebAppTestBase {

	/** Stands for the configuration data's "Logon Test Service": records the requests it receives (path + body). */
	static HttpServer receiver;
	static final List<String> received = new CopyOnWriteArrayList<String>();
	static String service;

	@BeforeClass
	public static void startReceiver() throws Exception {
		int port = Integer.parseInt(System.getProperty("logon.test.service.port"));
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		receiver.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				InputStream in = x.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) >= 0;)
					body.write(b);
				received.add(x.getRequestURI().getPath() + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
				x.sendResponseHeaders(200, -1);
				x.close();
			}
		});
		receiver.start();
		service = "http://127.0.0.1:" + port + "/ext/app";
	}

	@AfterClass
	public static void stopReceiver() {
		receiver.stop(0);
	}

	static String logon(String user, String password) throws Exception {
		Response r = post("/v1/tickets", "application/x-www-form-urlencoded", "username=" + user + "&password=" + password);
		assertEquals(r.body, 201, r.status);
		return r.header("Location");
	}

	static String serviceTicket(String tgtUrl, String service) throws Exception {
		Response r = post(tgtUrl, "application/x-www-form-urlencoded", "service=" + service);
		assertEquals(200, r.status);
		return r.body;
	}

	static boolean eventually(String path, String text, boolean present) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			if (get(path).body.contains(text) == present)
				return true;
		return false;
	}

	@Test
	public void plainTextLogonCreatesTicketGrantingTicket() throws Exception {
		Response r = post("/v1/tickets", "text/plain", "username=sasdemo&password=Demo123");
		assertEquals(201, r.status);
		assertTrue(r.header("Location"), r.header("Location").matches(baseUrl + "/v1/tickets/TGT-[^.]+"));
		// parameters of the query string stay beside those of the body
		assertEquals(201, post("/v1/tickets?username=sasdemo", "text/plain", "password=Demo123").status);
	}

	@Test
	public void serviceTicketValidatesCaseInsensitively() throws Exception {
		String st = serviceTicket(logon("sasdemo", "Demo123"), service);
		assertTrue(st, st.startsWith("ST-"));
		Response r = get("/serviceValidate?ticket=" + st + "&service=" + service.toUpperCase().replace("HTTP:", "http:"));
		assertTrue(r.body, r.body.contains("<cas:user>sasdemo</cas:user>") && r.body.contains("<cas:person>SAS Demo User</cas:person>"));
		assertTrue(get("/proxyValidate?ticket=" + st + "&service=" + service).body.contains("INVALID_TICKET"));
	}

	@Test
	public void logoffSendsSingleLogoutToInternalUrlAndEndsSession() throws Exception {
		String tgtUrl = logon("sastrust@saspw", "Trust123");
		String tgt = tgtUrl.substring(tgtUrl.lastIndexOf('/') + 1);
		String st = serviceTicket(tgtUrl, service);
		String unused = serviceTicket(tgtUrl, service + "/other");
		assertTrue(get("/v1/users").body.contains(tgt));
		assertEquals(200, http("DELETE", tgtUrl, null, null).status);
		for (int i = 0; i < 50 && received.size() < 2; i++)
			Thread.sleep(100);
		assertTrue(received.toString(), received.toString().contains("/int/app logoutRequest=<samlp:LogoutRequest")
				&& received.toString().contains("<samlp:SessionIndex>" + st + "</samlp:SessionIndex>"));
		assertTrue(eventually("/v1/users", tgt, false));
		assertTrue(get("/serviceValidate?ticket=" + unused + "&service=" + service + "/other").body.contains("INVALID_TICKET"));
	}

	@Test
	public void usersListsLiveSessions() throws Exception {
		String tgtUrl = logon("sasdemo", "Demo123");
		Response r = get("/v1/users");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("\"ticketId\":\"" + tgtUrl.substring(tgtUrl.lastIndexOf('/') + 1) + "\"")
				&& r.body.contains("\"person\":\"SAS Demo User\""));
	}

	@Test
	public void servicesComeFromConfigurationService() throws Exception {
		String tgtUrl = logon("sasdemo", "Demo123");
		serviceTicket(tgtUrl, baseUrl + "/any/app");
		assertEquals(400, post(tgtUrl, "application/x-www-form-urlencoded", "service=http://unregistered.invalid/app").status);

		// with the check off any service gets a ticket; turned on again, the services load again
		Properties settings = root().getBean(ConfigurationServiceInterface.class).getSettings("Logon Manager 9.4");
		ConfigurationServiceRegistry registry = root().getBean(ConfigurationServiceRegistry.class);
		settings.setProperty("ServiceUrl.PerformCheck", "false");
		try {
			registry.loadServices();
			root().getBean(ReloadableServicesManager.class).reload();
			assertTrue(serviceTicket(tgtUrl, "http://unregistered.invalid/app").startsWith("ST-"));
		} finally {
			settings.setProperty("ServiceUrl.PerformCheck", "true");
			registry.loadServices();
			root().getBean(ReloadableServicesManager.class).reload();
		}
		assertEquals(400, post(tgtUrl, "application/x-www-form-urlencoded", "service=http://unregistered.invalid/app").status);
		assertTrue(serviceTicket(tgtUrl, service).startsWith("ST-"));
		assertTrue(serviceTicket(tgtUrl, "http://tgt.keepali.ve").startsWith("ST-"));
	}

	@Test
	public void serviceAllowedByTheLogonSettingsGetsATicket() throws Exception {
		Properties settings = root().getBean(ConfigurationServiceInterface.class).getSettings("Logon Manager 9.4");
		settings.setProperty("ServiceUrl.Allowed", "http://allowed.invalid/**");
		try {
			root().getBean(ConfigurationServiceRegistry.class).loadServices();
			root().getBean(ReloadableServicesManager.class).reload();
			assertTrue(serviceTicket(logon("sasdemo", "Demo123"), "http://allowed.invalid/app").startsWith("ST-"));
		} finally {
			settings.setProperty("ServiceUrl.Allowed", "");
		}
	}

	@Test
	public void wrongPasswordAndUnknownTicket() throws Exception {
		Response r = post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=wrong");
		assertEquals(400, r.status);
		assertEquals("error.authentication.credentials.bad", r.body);
		assertEquals(404, post("/v1/tickets/TGT-1-unknown", "application/x-www-form-urlencoded", "service=" + service).status);
	}

	@Test
	public void concurrentLogonDenied() throws Exception {
		Properties settings = root().getBean(ConfigurationServiceInterface.class).getSettings("Logon Manager 9.4");
		String tgtUrl = logon("sasadm@saspw", "Admin123");
		int sessions = get("/v1/users").body.split("SAS Administrator", -1).length;
		settings.setProperty("Policy.DisableConcurrentUserLogins", "true");
		try {
			assertEquals(500, post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasadm@saspw&password=Admin123").status);
			assertEquals(sessions, get("/v1/users").body.split("SAS Administrator", -1).length);
		} finally {
			settings.setProperty("Policy.DisableConcurrentUserLogins", "false");
			http("DELETE", tgtUrl, null, null);
		}
	}
}
