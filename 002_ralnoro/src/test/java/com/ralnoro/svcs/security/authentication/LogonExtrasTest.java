package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.svcs.security.authentication.filters.UserAutoProvisioningFilter;
import com.ralnoro.svcs.security.authentication.listeners.QuartzListener;
import com.ralnoro.svcs.security.authentication.web.ServiceCheckResult;
import com.ralnoro.svcs.security.authentication.web.ServiceValidityChecker;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;

import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.InvalidTicketException;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** The logon service: delegation, provisioning, audit, Quartz shutdown, ST check. */
public class LogonExtrasTest extends WebAppTestBase {

	/** A request to /login as the container's SPNEGO authenticator sees it for a Kerberos principal. */
	static Response negotiate(String kerberosName) throws Exception {
		return get("/login", "Authorization", "Negotiate " + Base64.getEncoder().encodeToString(kerberosName.getBytes(StandardCharsets.UTF_8)));
	}

	static Response identity(String method, String path) throws Exception {
		String url = "http://127.0.0.1:" + System.getProperty("identity.service.port") + "/identities/rest/" + path;
		return http(method, url, null, null, "Authorization", "Basic " + Base64.getEncoder().encodeToString("sasadm@saspw:Admin123".getBytes()));
	}

	static String service() {
		return "http://127.0.0.1:" + System.getProperty("logon.test.service.port") + "/ext/app";
	}

	@Test
	public void delegatedCredentialGivesTokenAndNoneGives400() throws Exception {
		negotiate("sasdemo@EXAMPLE.COM");
		Response r = post("/v1/gss/?username=sasdemo", "application/x-www-form-urlencoded", "");
		assertEquals(200, r.status);
		assertEquals("sasdemo@EXAMPLE.COM -> HTTP/127.0.0.1", new String(Base64.getDecoder().decode(r.body), StandardCharsets.UTF_8));
		assertEquals(400, post("/v1/gss", "application/x-www-form-urlencoded", "username=nobody").status);
	}

	@Test
	public void unknownContainerUserIsProvisionedKnownIsLeftAlone() throws Exception {
		assertEquals(404, identity("HEAD", "users/kerbuser").status);
		negotiate("kerbuser@EXAMPLE.COM");
		negotiate("sasdemo@EXAMPLE.COM");
		assertEquals(200, identity("HEAD", "users/kerbuser").status);
		String members = identity("GET", "groups/AutoProvisionedUsers/members").body;
		assertTrue(members, members.contains("\"kerbuser\"") && !members.contains("sasdemo"));
	}

	@Test
	public void identityServiceRefusingLeavesUserUnprovisioned() throws Exception {
		UserAutoProvisioningFilter filter = root().getBean("userAutoProvisioningFilter", UserAutoProvisioningFilter.class);
		filter.setAdminPassword("wrong");
		try {
			assertTrue(negotiate("refused@EXAMPLE.COM").status < 500);
		} finally {
			filter.setAdminPassword("Admin123");
		}
		assertEquals(404, identity("HEAD", "users/refused").status);
	}

	@Test
	public void logonAndLogoffBecomeAuditRecords() throws Exception {
		List<String> lines;
		try (AuditRecords audit = new AuditRecords()) {
			lines = audit.records;
			String tgt = post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=Demo123").header("Location");
			http("DELETE", tgt, null, null);
		}
		assertEquals(lines.toString(), 2, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("user=SAS Demo User") && lines.get(0).contains("action=LOGIN succeeded=true")
				&& lines.get(0).contains("client_ip_address=127.0.0.1"));
		assertFalse(lines.get(0), lines.get(0).contains("session=null"));
		assertTrue(lines.get(1), lines.get(1).contains("action=LOGOUT succeeded=true"));
	}

	@Test
	public void aFailedLogonCarriesNoOtherLogonsSession() throws Exception {
		// logons served at once, so that many of the server's threads have served one
		ExecutorService callers = Executors.newFixedThreadPool(16);
		for (int i = 0; i < 32; i++)
			callers.submit(() -> post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=Demo123"));
		callers.shutdown();
		assertTrue(callers.awaitTermination(60, TimeUnit.SECONDS));
		try (AuditRecords audit = new AuditRecords()) {
			for (int i = 0; i < 4; i++)
				post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=bad");
			assertEquals(audit.records.toString(), 4, audit.records.size());
			for (String line : audit.records)
				assertTrue(line, line.contains("action=LOGIN succeeded=false") && line.contains("session=null"));
		}
	}

	@Test
	public void serviceTicketCheckedAgainstService() throws Exception {
		String tgt = post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=Demo123").header("Location");
		String st = post(tgt, "application/x-www-form-urlencoded", "service=" + service()).body;
		ServiceValidityChecker checker = root().getBean("serviceValidityChecker", ServiceValidityChecker.class);
		ServiceCheckResult ok = checker.check(st, new SimpleWebApplicationServiceImpl(service()));
		assertTrue(ok.isValid());
		assertEquals(service(), ok.getService());
		assertFalse(checker.check(st, new SimpleWebApplicationServiceImpl(service() + "/other")).isValid());
		try {
			checker.check("ST-0-unknown", new SimpleWebApplicationServiceImpl(service()));
			fail();
		} catch (InvalidTicketException expected) {
		}
		http("DELETE", tgt, null, null);
	}

	@Test
	public void quartzListenerStopsSchedulerOnShutdown() throws Exception {
		// a scheduler of its own in a root context of its own, not the one the other tests share
		Properties quartz = new Properties();
		quartz.setProperty("org.quartz.scheduler.instanceName", "quartzListenerTest");
		quartz.setProperty("org.quartz.threadPool.threadCount", "1");
		quartz.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		Scheduler scheduler = new StdSchedulerFactory(quartz).getScheduler();
		GenericWebApplicationContext root = new GenericWebApplicationContext();
		root.getBeanFactory().registerSingleton("scheduler", scheduler);
		AnnotationConfigUtils.registerAnnotationConfigProcessors(root);
		root.refresh();
		ServletContextEvent event = new ServletContextEvent(new ServletContextHandler().getServletContext());
		event.getServletContext().setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		QuartzListener listener = new QuartzListener();
		listener.contextInitialized(event);
		assertFalse(scheduler.isShutdown());
		listener.contextDestroyed(event);
		assertTrue(scheduler.isShutdown());
	}
}
