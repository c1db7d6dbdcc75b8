// Stand-in for the maker's identity service ("Web Infra Platform Identity Services 9.4"), served over REST on this
// machine at the URL of its registration (an embedded JDK HTTP server on that port and context). Every call needs
// HTTP Basic auth of an admin user of the stand-in's user store (else 401). Users: those of the user store and those
// created here. HEAD <ctx>/rest/users/{id} (200 | 404); POST <ctx>/rest/users (application/vnd.sas.identity.user+json,
// 200, 409 if the id exists); GET <ctx>/rest/groups/{g} (the configured groups; links rel=members); POST to that link
// ({id, type}: adds the member) and GET it (the member ids as a JSON array).
package com.ralnoro.svcs.identities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralnoro.services.user.UserDirectory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class IdentityService implements HttpHandler {

	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");

	private URI url;
	private final Map<String, String> createdUsers = new ConcurrentHashMap<String, String>();
	private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
	private HttpServer server;

	/** The registration's URL, e.g. http://127.0.0.1:8090/identities. */
	public void setUrl(String url) {
		this.url = URI.create(url);
	}

	/** The groups the service knows, comma separated. */
	public void setGroups(String names) {
		for (String g : names.split(","))
			groups.put(g.trim(), new CopyOnWriteArraySet<String>());
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath() + "/rest/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().substring(url.getPath().length() + "/rest/".length());
			String[] p = path.split("/");
			String method = x.getRequestMethod();
			String body = read(x.getRequestBody());
			if (!admin(x.getRequestHeaders().getFirst("Authorization")))
				send(x, 401, "{\"errorCode\":401,\"message\":\"Not an administrator\"}");
			else if (p[0].equals("users") && p.length == 2 && method.equals("HEAD"))
				send(x, createdUsers.containsKey(p[1]) || UserDirectory.getDefault().getUser(p[1]) != null ? 200 : 404, null);
			else if (p[0].equals("users") && p.length == 1 && method.equals("POST")) {
				Matcher m = ID.matcher(body);
				if (!"application/vnd.sas.identity.user+json".equals(x.getRequestHeaders().getFirst("Content-Type")) || !m.find())
					send(x, 400, "{\"errorCode\":400,\"message\":\"Not a user\"}");
				else if (UserDirectory.getDefault().getUser(m.group(1)) != null || createdUsers.putIfAbsent(m.group(1), body) != null)
					send(x, 409, "{\"errorCode\":409,\"message\":\"User exists\"}");
				else
					send(x, 200, body);
			} else if (p[0].equals("groups") && p.length >= 2 && groups.containsKey(p[1])) {
				String members = "http://" + x.getRequestHeaders().getFirst("Host") + url.getPath() + "/rest/groups/" + p[1] + "/members";
				Matcher m = ID.matcher(body);
				if (p.length == 2 && method.equals("GET"))
					send(x, 200, "{\"id\":\"" + p[1] + "\",\"name\":\"" + p[1] + "\",\"links\":[{\"rel\":\"members\",\"href\":\"" + members + "\"}]}");
				else if (p.length == 3 && p[2].equals("members") && method.equals("POST") && m.find()) {
					groups.get(p[1]).add(m.group(1));
					send(x, 200, body);
				} else if (p.length == 3 && p[2].equals("members") && method.equals("GET")) {
					StringBuilder ids = new StringBuilder();
					for (String id : groups.get(p[1]))
						ids.append(ids.length() == 0 ? "\"" : ",\"").append(id).append('"');
					send(x, 200, "[" + ids + "]");
				} else
					send(x, 400, "{\"errorCode\":400,\"message\":\"Bad request\"}");
			} else
				send(x, 404, "{\"errorCode\":404,\"message\":\"Not found: " + path + "\"}");
		} finally {
			x.close();
		}
	}

	private static boolean admin(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		UserDirectory.User u = up.length == 2 ? UserDirectory.getDefault().authenticate(up[0], up[1]) : null;
		return u != null && u.hasFlag("admin");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange x, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = x.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
