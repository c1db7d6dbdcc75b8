package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.util.SasPasswordString;

/** The logon service's browser side: the login web flow, guest, customisation, logoff, timeout, direct authentication, ClearPass. */
public class BrowserLogonTest extends WebAppTestBase {

	private static ConfigurationServiceInterface config() {
		return root().getBean("configurationService", ConfigurationServiceInterface.class);
	}

	private static Properties logonSettings() {
		return config().getSettings("Logon Manager 9.4");
	}

	/** A service of the application: its external URL and a page. */
	private static String service(String app) throws Exception {
		return config().getRegistration(app).getExternalUrl() + "/app";
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** Opens the logon page for the service and posts its form with the given fields. */
	private static Response logOn(Browser b, String service, String fields) throws Exception {
		Response page = b.get("/login?service=" + enc(service));
		assertEquals(200, page.status);
		return b.post("/login?service=" + enc(service), fields + "&lt=" + field(page.body, "lt") + "&execution=" + field(page.body, "execution"));
	}

	private static String ticketOf(Response redirect, String service) {
		assertEquals(302, redirect.status);
		String location = redirect.header("Location");
		assertTrue(location, location.startsWith(service + "?ticket=ST-"));
		return location.substring(location.indexOf("ticket=") + 7);
	}

	private static String validatedUser(String service, String ticket) throws Exception {
		Response r = get("/serviceValidate?service=" + enc(service) + "&ticket=" + ticket);
		Matcher m = Pattern.compile("<cas:user>([^<]*)</cas:user>").matcher(r.body);
		return m.find() ? m.group(1) : r.body;
	}

	@Test
	public void formLogonSetsTheCookieAndRedirectsToTheServiceWithATicket() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		Response page = b.get("/login?service=" + enc(service));
		assertTrue(page.body.contains("name=\"username\"") && page.body.contains("name=\"password\""));
		assertFalse(page.body.contains("value=\"guest\""));

		String ticket = ticketOf(logOn(b, service, "_eventId=submit&username=sasdemo&password=Demo123"), service);
		assertNotNull(b.cookies.get("CASTGC"));
		assertEquals("sasdemo", validatedUser(service, ticket));
		// single sign-on: the cookie alone gets the next ticket
		assertEquals("sasdemo", validatedUser(service, ticketOf(b.get("/login?service=" + enc(service)), service)));
		// a password encoded before it was sent is marked as encoded and logs on as well
		String encoded = enc(SasPasswordString.encode("sas002", "Demo123"));
		assertEquals("sasdemo", validatedUser(service, ticketOf(logOn(new Browser(), service, "_eventId=submit&username=sasdemo&password=" + encoded), service)));
	}

	@Test
	public void refusedLogonsShowTheFormAgainWithTheError() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		Response bad = logOn(b, service, "_eventId=submit&username=sasdemo&password=wrong");
		assertEquals(200, bad.status);
		assertTrue(bad.body, bad.body.contains("The user ID or password is not correct.") && bad.body.contains("name=\"password\""));
		assertFalse(bad.body, bad.body.contains("error.authentication"));
		assertNull(b.cookies.get("CASTGC"));

		// a system user id, with its right password
		Response system = logOn(b, service, "_eventId=submit&username=" + enc("sasadm@saspw") + "&password=Admin123");
		assertTrue(system.body, system.body.contains("This user ID cannot log on here."));
		assertNull(b.cookies.get("CASTGC"));
	}

	private interface Body {
		void run() throws Exception;
	}

	/** The test service's application allows guests while the body runs. */
	private static void withGuestsAllowed(Body body) throws Exception {
		Properties app = config().getSettings("Logon Test Service");
		app.setProperty("App.AllowGuest", "true");
		try {
			body.run();
		} finally {
			app.setProperty("App.AllowGuest", "false");
		}
	}

	@Test
	public void guestLogsOnWhereTheApplicationAllowsGuests() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		withGuestsAllowed(() -> {
			assertTrue(b.get("/login?service=" + enc(service)).body.contains("value=\"guest\""));
			assertEquals("webanon", validatedUser(service, ticketOf(logOn(b, service, "_eventId=guest"), service)));
		});
	}

	@Test
	public void theGuestSessionIsRefusedWhereGuestsAreNotAllowed() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		withGuestsAllowed(() -> ticketOf(logOn(b, service, "_eventId=guest"), service));
		// the guest's session, for the same application once guests are not allowed
		Response refused = b.get("/login?service=" + enc(service));
		assertEquals(200, refused.status);
		assertTrue(refused.body, refused.body.contains("Guest access is not available") && refused.body.contains("name=\"password\""));
	}

	@Test
	public void thePagesShowTheCustomisationSettings() throws Exception {
		Properties settings = logonSettings();
		settings.setProperty("Logon.Title", "Example Co. Logon");
		settings.setProperty("Policy.DisplayCustomLogonMessage", "true");
		settings.setProperty("Policy.AllowUserLoginFromWebLogoff", "true");
		try {
			Response page = new Browser().get("/login");
			assertTrue(page.body, page.body.contains("<title>Example Co. Logon</title>") && page.body.contains("id=\"customLogonMessage\""));
			String again = service("Logon Test Service");
			Response logoff = new Browser().get("/logout?sas_svcs_logon_LogonUrl=" + enc(again));
			assertTrue(logoff.body, logoff.body.contains("id=\"logonAgain\" href=\"" + again + "\""));
		} finally {
			settings.remove("Logon.Title");
			settings.remove("Policy.DisplayCustomLogonMessage");
			settings.remove("Policy.AllowUserLoginFromWebLogoff");
		}
	}

	@Test
	public void logoffEndsTheSessionAndRedirectsToTheLogoffUrl() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		ticketOf(logOn(b, service, "_eventId=submit&username=sasdemo&password=Demo123"), service);
		Response logoff = b.get("/logout");
		assertTrue(logoff.body, logoff.body.contains("You have logged off."));
		assertNull(b.cookies.get("CASTGC"));
		assertTrue(b.get("/login?service=" + enc(service)).body.contains("name=\"password\""));

		logonSettings().setProperty("Logoff.Url", "http://127.0.0.1/loggedOff");
		try {
			ticketOf(logOn(b, service, "_eventId=submit&username=sasdemo&password=Demo123"), service);
			Response redirect = b.get("/logout");
			assertEquals(302, redirect.status);
			assertEquals("http://127.0.0.1/loggedOff", redirect.header("Location"));
			assertNull(b.cookies.get("CASTGC"));
		} finally {
			logonSettings().remove("Logoff.Url");
		}
	}

	@Test
	public void timeoutShowsTheTimeoutPageOrLogsOff() throws Exception {
		Browser b = new Browser();
		Response page = b.get("/timeout?x=1");
		assertTrue(page.body, page.body.contains("Session Timed Out") && page.body.contains("var params = 'x=1'"));

		String service = service("Logon Test Service");
		logonSettings().setProperty("Policy.LogoffOnTimeout", "true");
		try {
			ticketOf(logOn(b, service, "_eventId=submit&username=sasdemo&password=Demo123"), service);
			Response logoff = b.get("/timeout");
			assertTrue(logoff.body, logoff.body.contains("id=\"timedOut\"") && logoff.body.contains("You have logged off."));
			assertNull(b.cookies.get("CASTGC"));
		} finally {
			logonSettings().remove("Policy.LogoffOnTimeout");
		}
	}

	/** A service ticket for the service, got over REST. */
	private static String restServiceTicket(String service) throws Exception {
		Response tgt = post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=Demo123");
		assertEquals(201, tgt.status);
		Response st = post(tgt.header("Location"), "application/x-www-form-urlencoded", "service=" + enc(service));
		assertEquals(200, st.status);
		return st.body.trim();
	}

	@Test
	public void aDirectAuthenticationTicketBecomesTheBrowsersSession() throws Exception {
		String service = service("Logon Test Service");
		Browser b = new Browser();
		Response r = b.get("/login?service=" + enc(service) + "&direct_authentication_ticket=" + restServiceTicket(service));
		assertNotNull(b.cookies.get("CASTGC"));
		assertEquals("sasdemo", validatedUser(service, ticketOf(r, service)));
	}

	@Test
	public void clearPassReturnsTheUsersCredentialsToAValidatedService() throws Exception {
		String clearPass = baseUrl + "/clearPass";
		Response r = get("/clearPass?ticket=" + restServiceTicket(clearPass));
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("<cas:userName>sasdemo</cas:userName>") && r.body.contains("<cas:credentials>Demo123</cas:credentials>"));

		Response none = get("/clearPass");
		assertTrue(none.body, none.body.contains("<cas:clearPassFailure>No authentication information provided.</cas:clearPassFailure>"));
	}
}
