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
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		s.addConnector(connector);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase("src/main/webapp");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		s.setHandler(context);
		s.start();
		baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		webapp = context;
		server = s;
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
}
