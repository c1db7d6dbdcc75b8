package com.ralnoro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * Starts the real web application (web.xml and Spring contexts from src/main/webapp) once
 * in an embedded Jetty on a free port of 127.0.0.1; every job test of the module shares it.
 */
public abstract class WebAppTestBase {

	protected static Server server;
	protected static WebAppContext webapp;
	protected static String baseUrl;

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		if (server != null)
			return;
		// Jetty logs to stderr: the slf4j 1.5 that CAS 3.5 brings is too old for Jetty's slf4j bridge (its
		// warnings, e.g. of an exception thrown by a servlet, would fail and drop the connection)
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost("127.0.0.1");
		// a free port chosen first, so the application's settings (${jetty.port}) can name it
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		connector.setPort(free.getLocalPort());
		free.close();
		System.setProperty("jetty.port", String.valueOf(connector.getPort()));
		// the web service maker of the metadata catalog (client library) is this server
		System.setProperty("ralnoro.maker.port", String.valueOf(connector.getPort()));
		// the port of the test receiver that stands for the configuration data's "Logon Test Service"
		java.net.ServerSocket receiver = new java.net.ServerSocket(0);
		System.setProperty("logon.test.service.port", String.valueOf(receiver.getLocalPort()));
		receiver.close();
		// the port of the identity service stand-in (registration "Web Infra Platform Identity Services 9.4")
		java.net.ServerSocket identities = new java.net.ServerSocket(0);
		System.setProperty("identity.service.port", String.valueOf(identities.getLocalPort()));
		identities.close();
		s.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase("src/main/webapp");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		// JSP views: the JSP engine's initializer, as the Jetty distribution (and jetty:run) sets it up
		context.setAttribute("org.eclipse.jetty.containerInitializers", java.util.Collections.singletonList(
				new org.eclipse.jetty.plus.annotation.ContainerInitializer(new org.eclipse.jetty.apache.jsp.JettyJasperInitializer(), null)));
		context.setAttribute(org.apache.tomcat.InstanceManager.class.getName(), new org.apache.tomcat.SimpleInstanceManager());
		context.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(context), true);
		s.setHandler(context);
		s.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		webapp = context;
		server = s;
	}

	/** The application's root Spring context. */
	protected static org.springframework.web.context.WebApplicationContext root() {
		return org.springframework.web.context.support.WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
	}

	/** The audit records (log4j logger com.ralnoro.audit), or those of another logger, written while it is open. */
	public static class AuditRecords extends org.apache.log4j.AppenderSkeleton implements AutoCloseable {
		public final List<String> records = new java.util.concurrent.CopyOnWriteArrayList<String>();
		private final String logger;

		public AuditRecords() {
			this("com.ralnoro.audit");
		}

		public AuditRecords(String logger) {
			this.logger = logger;
			org.apache.log4j.Logger.getLogger(logger).addAppender(this);
		}

		protected void append(org.apache.log4j.spi.LoggingEvent event) {
			records.add(event.getRenderedMessage());
		}

		public void close() {
			org.apache.log4j.Logger.getLogger(logger).removeAppender(this);
		}

		public boolean requiresLayout() {
			return false;
		}
	}

	/** One HTTP exchange: the status, the headers and the body as text. */
	public static class Response {
		public int status;
		public String body;
		public Map<String, List<String>> headers;

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (name.equalsIgnoreCase(e.getKey()))
					return e.getValue().get(0);
			return null;
		}
	}

	protected static Response http(String method, String path, String contentType, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : baseUrl + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i + 1 < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			if (contentType != null)
				c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		Response r = new Response();
		r.status = c.getResponseCode();
		r.headers = c.getHeaderFields();
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			in.close();
		}
		r.body = bytes.toString("UTF-8");
		return r;
	}

	protected static Response get(String path, String... headers) throws Exception {
		return http("GET", path, null, null, headers);
	}

	protected static Response post(String path, String contentType, String body, String... headers) throws Exception {
		return http("POST", path, contentType, body, headers);
	}

	/** A SOAP 1.1 call; with a user, a WS-Security header (Timestamp and UsernameToken with a PasswordText). */
	protected static Response soap(String path, String user, String password, String payload) throws Exception {
		String header = "";
		if (user != null) {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis();
			header = "<soap:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
					+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsu:Timestamp><wsu:Created>"
					+ f.format(new java.util.Date(now)) + "</wsu:Created><wsu:Expires>" + f.format(new java.util.Date(now + 300000))
					+ "</wsu:Expires></wsu:Timestamp><wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username><wsse:Password Type=\""
					+ "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">" + password
					+ "</wsse:Password></wsse:UsernameToken></wsse:Security></soap:Header>";
		}
		return post(path, "text/xml; charset=UTF-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + header
				+ "<soap:Body>" + payload + "</soap:Body></soap:Envelope>", "SOAPAction", "\"\"");
	}

	/** Makes (MakeWebService, as sasdemo) a web service of the stored processes at the paths; returns the SOAP response. */
	protected static Response makeWebService(String serviceName, String... paths) throws Exception {
		StringBuilder p = new StringBuilder();
		for (String path : paths)
			p.append("<string>").append(path).append("</string>");
		Response r = soap("/services/WebServiceMaker", "sasdemo", "Demo123", "<MakeWebService xmlns=\""
				+ "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2\"><storedProcessPaths>" + p
				+ "</storedProcessPaths><serviceName>" + serviceName + "</serviceName></MakeWebService>");
		if (r.status != 200)
			throw new AssertionError("MakeWebService " + serviceName + ": " + r.body);
		return r;
	}

	/** A browser: keeps this server's cookies and follows redirects within this server (GET after a redirect). */
	public static class Browser {
		public final Map<String, String> cookies = new java.util.LinkedHashMap<String, String>();

		public Response get(String path) throws Exception {
			return send("GET", path, null);
		}

		/** Posts an application/x-www-form-urlencoded body. */
		public Response post(String path, String form) throws Exception {
			return send("POST", path, form);
		}

		private Response send(String method, String path, String form) throws Exception {
			while (true) {
				StringBuilder cookie = new StringBuilder();
				for (Map.Entry<String, String> e : cookies.entrySet())
					cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
				Response r = http(method, path, "application/x-www-form-urlencoded", form,
						cookie.length() == 0 ? new String[0] : new String[] { "Cookie", cookie.toString() });
				List<String> set = r.headers.get("Set-Cookie");
				for (String c : set == null ? java.util.Collections.<String>emptyList() : set) {
					String pair = c.split(";")[0];
					String name = pair.substring(0, pair.indexOf('=')).trim(), value = pair.substring(pair.indexOf('=') + 1).trim();
					if (value.isEmpty() || c.toLowerCase().contains("max-age=0"))
						cookies.remove(name);
					else
						cookies.put(name, value);
				}
				String location = r.header("Location");
				if (r.status / 100 != 3 || location == null || !(location.startsWith("/") || location.startsWith(baseUrl)))
					return r;
				method = "GET";
				path = location;
				form = null;
			}
		}
	}
}
