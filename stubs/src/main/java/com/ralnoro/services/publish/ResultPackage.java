// Stand-in for the maker's result package (the implementation of ResultPackageInterface and its entries): filled by a
// stored process program's "entry" statements (services.storedprocess.LocalExecution).
package com.ralnoro.services.publish;

import com.ralnoro.services.util.AttributeMap;
import com.ralnoro.services.util.AttributeMapInterface;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ResultPackage implements ResultPackageInterface {
	private final String description, abstractText;
	private final AttributeMap nameValuePairs = new AttributeMap();
	private final List<EntryInterface> entries = new ArrayList<EntryInterface>();

	public ResultPackage(String description, String abstractText) {
		this.description = description;
		this.abstractText = abstractText;
	}

	public String getDescription() {
		return description;
	}

	public String getAbstract() {
		return abstractText;
	}

	public AttributeMap getNameValuePairs() {
		return nameValuePairs;
	}

	public EntryInterface[] getEntries() {
		return entries.toArray(new EntryInterface[0]);
	}

	/**
	 * Adds an entry of a kind (binary, text, html, reference) with a name, a MIME type (the reference type for a
	 * reference) and its content (the reference itself for a reference).
	 */
	public void addEntry(String kind, String name, String mimeType, String content) {
		String k = kind.toLowerCase();
		if (k.equals("binary"))
			entries.add(new Binary(name, mimeType, content));
		else if (k.equals("text"))
			entries.add(new Text(name, mimeType, content));
		else if (k.equals("html"))
			entries.add(new Html(name, mimeType, content));
		else if (k.equals("reference"))
			entries.add(new Reference(name, mimeType, content));
		else
			throw new IllegalArgumentException("Unknown package entry kind " + kind);
	}

	abstract static class Entry implements EntryInterface {
		final String name, mimeType, content;
		final AttributeMap pairs = new AttributeMap();

		Entry(String name, String mimeType, String content) {
			this.name = name;
			this.mimeType = mimeType;
			this.content = content;
			pairs.setAttribute("name", name);
		}

		public String getDescription() {
			return name;
		}

		public AttributeMapInterface getNameValuePairs() {
			return pairs;
		}

		public String getName() {
			return name;
		}

		public String getMIMEType() {
			return mimeType;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}

		public Reader getReader() {
			return new StringReader(content);
		}
	}

	static class Binary extends Entry implements BinaryFileEntryInterface {
		Binary(String name, String mimeType, String content) {
			super(name, mimeType, content);
		}
	}

	static class Text extends Entry implements TextFileEntryInterface {
		Text(String name, String mimeType, String content) {
			super(name, mimeType, content);
		}
	}

	static class Reference extends Entry implements ReferenceEntryInterface {
		Reference(String name, String type, String reference) {
			super(name, type, reference);
		}

		public String getReferenceType() {
			return mimeType;
		}

		public String getReference() {
			return content;
		}
	}

	static class Html extends Entry implements HTMLEntryInterface, HTMLFileInterface {
		Html(String name, String mimeType, String content) {
			super(name, mimeType, content);
		}

		public HTMLFileInterface getFile() {
			return this;
		}

		public HTMLFileInterface[] getCompanionFiles() {
			return new HTMLFileInterface[0];
		}

		public int getRole() {
			return 1;
		}

		public String getURL() {
			return name;
		}

		public String getEncoding() {
			return "UTF-8";
		}
	}
}
