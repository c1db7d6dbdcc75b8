package com.ralnoro.svcs.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.svcs.security.authentication.filters.UserAutoProvisioningFilter;
import com.ralnoro.svcs.security.authentication.listeners.QuartzListener;
import com.ralnoro.svcs.security.authentication.web.ServiceCheckResult;
import com.ralnoro.svcs.security.authentication.web.ServiceValidityChecker;
import com.ralnoro.svcs.security.authentication.web.ServiceValidityCheckerImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EventListener;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.InvalidTicketException;
import org.jasig.cas.ticket.registry.TicketRegistry;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/** The logon service, part 3 (issue 11): delegation, provisioning, audit, Quartz shutdown, JPA registry, ST check. */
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
		final List<String> lines = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				lines.add(String.valueOf(e.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("com.ralnoro.audit").addAppender(appender);
		try {
			String tgt = post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=Demo123").header("Location");
			http("DELETE", tgt, null, null);
			post("/v1/tickets", "application/x-www-form-urlencoded", "username=sasdemo&password=bad");
		} finally {
			Logger.getLogger("com.ralnoro.audit").removeAppender(appender);
		}
		assertEquals(lines.toString(), 3, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("user=SAS Demo User") && lines.get(0).contains("action=LOGIN succeeded=true")
				&& lines.get(0).contains("client_ip_address=127.0.0.1"));
		assertFalse(lines.get(0), lines.get(0).contains("session=null"));
		assertTrue(lines.get(1), lines.get(1).contains("action=LOGOUT succeeded=true"));
		assertTrue(lines.get(2), lines.get(2).contains("action=LOGIN succeeded=false"));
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
		Scheduler scheduler = root().getBean(Scheduler.class);
		assertFalse(scheduler.isShutdown());
		for (EventListener l : webapp.getEventListeners())
			if (l instanceof QuartzListener)
				((QuartzListener) l).contextDestroyed(new ServletContextEvent(webapp.getServletContext()));
		assertTrue(scheduler.isShutdown());
	}

	/** The JPA alternative (logon.sessionStore=jpa): CAS's core over the JPA registry chain of the running context. */
	@Test
	public void jpaTicketRegistryKeepsAndRemovesTickets() throws Exception {
		ApplicationContext root = root();
		TicketRegistry jpa = root.getBean("jpaTicketRegistryDecorator", TicketRegistry.class);
		GenericBeanDefinition core = new GenericBeanDefinition(((DefaultListableBeanFactory) root.getAutowireCapableBeanFactory()).getMergedBeanDefinition("casCore"));
		core.getPropertyValues().add("ticketRegistry", new RuntimeBeanReference("jpaTicketRegistryDecorator"));
		GenericApplicationContext child = new GenericApplicationContext(root);
		child.registerBeanDefinition("cas", core);
		child.refresh();
		CentralAuthenticationService cas = child.getBean(CentralAuthenticationService.class);
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
		credentials.setUsername("sasdemo");
		credentials.setPassword("Demo123");
		String tgt = cas.createTicketGrantingTicket(credentials);
		String st = cas.grantServiceTicket(tgt, new SimpleWebApplicationServiceImpl(service()));
		ServiceValidityCheckerImpl checker = new ServiceValidityCheckerImpl();
		checker.setTicketRegistry(jpa);
		assertTrue(checker.check(st, new SimpleWebApplicationServiceImpl(service())).isValid());
		assertNotNull(jpa.getTicket(tgt));
		cas.destroyTicketGrantingTicket(tgt);
		assertNull(jpa.getTicket(tgt));
		child.close();
	}
}
