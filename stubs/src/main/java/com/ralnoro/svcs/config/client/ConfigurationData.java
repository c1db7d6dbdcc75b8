// Stand-in reader of the platform's configuration data file (platform-config.txt): sections "[kind name]" of
// "key=value" lines; '#' starts a comment line.
package com.ralnoro.svcs.config.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public final class ConfigurationData {

	/** One section: its kind, its name and its entries. */
	public static final class Section {
		public final String kind;
		public final String name;
		public final Properties entries = new Properties();

		Section(String kind, String name) {
			this.kind = kind;
			this.name = name;
		}
	}

	public static final Resource DEFAULT = new ClassPathResource("platform-config.txt");

	private ConfigurationData() {
	}

	public static List<Section> read(Resource resource) {
		List<Section> sections = new ArrayList<Section>();
		Section current = null;
		try {
			InputStream in = resource.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try {
				for (String line; (line = r.readLine()) != null;) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;
					if (line.startsWith("[") && line.endsWith("]")) {
						String head = line.substring(1, line.length() - 1).trim();
						int sp = head.indexOf(' ');
						current = new Section(sp < 0 ? head : head.substring(0, sp), sp < 0 ? "" : head.substring(sp + 1).trim());
						sections.add(current);
						continue;
					}
					int eq = line.indexOf('=');
					if (current == null || eq < 0)
						throw new IOException("Bad line in " + resource + ": " + line);
					current.entries.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the configuration data " + resource, e);
		}
		return sections;
	}
}
