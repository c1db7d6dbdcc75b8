// Stand-in for the content of the maker's metadata repository: folders, stored processes and deployed components,
// read from one plain catalog file (README, "metadata catalog"): the resource /metadata-catalog.txt of the stubs jar,
// or the file named by the system property ralnoro.metadata.catalog. ${name:default} is replaced by the system
// property name (or default) when a value is read.
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.metadata.remote.SoftwareComponent;
import com.ralnoro.metadata.remote.TCPIPConnection;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.storedprocess.metadata.CatalogStoredProcess;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Catalog {
	public static final String PROPERTY = "ralnoro.metadata.catalog";
	public static final String RESOURCE = "/metadata-catalog.txt";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");
	private static volatile Catalog current;

	private String repositoryUrl = "";
	private final Map<String, CatalogStoredProcess> byPath = new LinkedHashMap<String, CatalogStoredProcess>();
	private final Map<String, CatalogStoredProcess> byKey = new LinkedHashMap<String, CatalogStoredProcess>();
	private final Map<String, MetadataInterface> folders = new LinkedHashMap<String, MetadataInterface>();
	private final Map<String, DeployedComponent> components = new LinkedHashMap<String, DeployedComponent>();

	/** The catalog, read at first use. */
	public static Catalog get() {
		Catalog c = current;
		if (c == null)
			synchronized (Catalog.class) {
				if (current == null)
					current = read();
				c = current;
			}
		return c;
	}

	/** Reads the catalog file again. */
	public static synchronized void reload() {
		current = read();
	}

	/** Replaces ${name:default} by the system property name, or default. */
	public static String resolve(String s) {
		Matcher m = PLACEHOLDER.matcher(s);
		StringBuffer b = new StringBuffer();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group(2) == null ? "" : m.group(2))));
		return m.appendTail(b).toString();
	}

	private static Catalog read() {
		String file = System.getProperty(PROPERTY);
		try {
			InputStream in = file != null ? new FileInputStream(file) : Catalog.class.getResourceAsStream(RESOURCE);
			if (in == null)
				throw new IllegalStateException("No metadata catalog " + RESOURCE);
			try {
				return new Catalog(new BufferedReader(new InputStreamReader(in, "UTF-8")));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the metadata catalog " + (file != null ? file : RESOURCE), e);
		}
	}

	private Catalog(BufferedReader r) throws IOException {
		CatalogStoredProcess sp = null;
		int n = 0;
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			n++;
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#"))
				continue;
			List<String> args = new ArrayList<String>();
			Map<String, String> options = new LinkedHashMap<String, String>();
			String word = tokens(t, args, options);
			if (word.equals("repository"))
				repositoryUrl = args.get(0);
			else if (word.equals("folder"))
				addFolder(args.get(0));
			else if (word.equals("component"))
				addComponent(args.get(0), options);
			else if (word.equals("storedprocess")) {
				String path = args.get(0);
				sp = new CatalogStoredProcess(path, options.containsKey("key") ? options.get("key") : "StoredProcess:" + path);
				addFolder(path.substring(0, Math.max(1, path.lastIndexOf('/'))));
				byPath.put(path, sp);
				byKey.put(sp.getEntityKey(), sp);
			} else if (word.equals("program") && sp != null) {
				for (line = r.readLine(); line != null && !line.trim().equals("end"); line = r.readLine()) {
					n++;
					sp.addProgramLine(line);
				}
				n++;
			} else if (sp == null || !sp.set(word, args, options))
				throw new IOException("Metadata catalog line " + n + " not understood: " + t);
		}
	}

	/** Splits a line into its first word, plain arguments and name=value options (values may be in double quotes). */
	private static String tokens(String line, List<String> args, Map<String, String> options) {
		Matcher m = Pattern.compile("([A-Za-z_]+)=\"([^\"]*)\"|([A-Za-z_]+)=(\\S+)|\"([^\"]*)\"|(\\S+)").matcher(line);
		String first = null;
		while (m.find()) {
			if (first == null) {
				first = m.group();
				continue;
			}
			if (m.group(1) != null)
				options.put(m.group(1).toLowerCase(), m.group(2));
			else if (m.group(3) != null)
				options.put(m.group(3).toLowerCase(), m.group(4));
			else {
				String a = m.group(5) != null ? m.group(5) : m.group(6);
				args.add(a);
				if (m.group(6) != null && a.matches("[a-z]+"))
					options.put(a, "");
			}
		}
		return first.toLowerCase();
	}

	private void addFolder(String path) {
		for (int i = path.indexOf('/', 1); ; i = path.indexOf('/', i + 1)) {
			folders.put(i < 0 ? path : path.substring(0, i), new MetadataInterface() {
				public void refresh() {
					reload();
				}
			});
			if (i < 0)
				break;
		}
	}

	private void addComponent(String name, Map<String, String> o) {
		List<Object> connections = new ArrayList<Object>();
		if (o.containsKey("host"))
			connections.add(new TCPIPConnection(o.get("protocol"), o.get("host"), o.get("port"), o.get("service")));
		DeployedComponent dc = new DeployedComponent(name, connections);
		components.put(name, dc);
		String software = o.get("software");
		if (software != null) {
			SoftwareComponent sc = null;
			for (DeployedComponent other : components.values())
				if (other.getDescriptiveComponent() != null && other.getDescriptiveComponent().getName().equals(software))
					sc = other.getDescriptiveComponent();
			if (sc == null)
				sc = new SoftwareComponent(software);
			sc.add(dc);
		}
	}

	/** URL of the foundation repository. */
	public String getRepositoryUrl() {
		return resolve(repositoryUrl);
	}

	/** The stored process or folder at a path ("/" first or not); type "StoredProcess" or "Folder" or null. */
	public MetadataInterface byPath(String path, String type) {
		String p = path.startsWith("/") ? path : "/" + path;
		if (type == null || type.equalsIgnoreCase("StoredProcess")) {
			CatalogStoredProcess sp = byPath.get(p);
			if (sp != null || type != null)
				return sp;
		}
		return folders.get(p);
	}

	public CatalogStoredProcess byKey(String key) {
		return byKey.get(key);
	}

	public Collection<CatalogStoredProcess> storedProcesses() {
		return byPath.values();
	}

	/** The deployed component of that name (e.g. the web service maker), or null. */
	public DeployedComponent getDeployedComponent(String name) {
		return components.get(name);
	}
}
