package com.ralnoro.web.services.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.util.ReflectionUtils;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.registry.client.SoapRegistryInterface;
import com.ralnoro.web.services.PlatformServices;

/** The configuration management bean over JMX, the ConfigDAO lock advice, and who may call when anonymous is off. */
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

		invoke("reload");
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

	@Test
	public void configReadsWaitWhileTheWriteLockIsHeld() throws Exception {
		assertTrue(AopUtils.isCglibProxy(root().getBean("configDAO")));
		Object advice = root().getBean("configDAOLockAdvice");
		Field field = ReflectionUtils.findField(advice.getClass(), null, ReentrantReadWriteLock.class);
		ReflectionUtils.makeAccessible(field);
		ReentrantReadWriteLock lock = (ReentrantReadWriteLock) field.get(advice);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		lock.writeLock().lock();
		try {
			Future<Integer> call = pool.submit(new Callable<Integer>() {
				public Integer call() throws Exception {
					return get(GREETING).status;
				}
			});
			try {
				call.get(500, TimeUnit.MILLISECONDS);
				assertFalse("the request did not wait for the lock", true);
			} catch (TimeoutException expected) {
			}
			lock.writeLock().unlock();
			assertEquals(Integer.valueOf(200), call.get(10, TimeUnit.SECONDS));
		} finally {
			if (lock.isWriteLockedByCurrentThread())
				lock.writeLock().unlock();
			pool.shutdown();
		}
	}
}
