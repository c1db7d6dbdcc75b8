package com.ralnoro.web.services.maker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

/**
 * An input table of a stored process: a table on the server (library and
 * member) or a client table sent in the request as an XML document.
 */
public class SourceTable {

	private String tablename;
	private boolean clientTable;
	private String xmlLibnameOptions;
	private String libname;
	private String membername;
	private OMElement value;

	public SourceTable(String tablename) {
		this.tablename = tablename;
	}

	public String getTablename() {
		return tablename;
	}

	public boolean isClientTable() {
		return clientTable;
	}

	public void setClientTable(boolean clientTable) {
		this.clientTable = clientTable;
	}

	public String getXmlLibnameOptions() {
		return xmlLibnameOptions;
	}

	public void setXmlLibnameOptions(String xmlLibnameOptions) {
		this.xmlLibnameOptions = xmlLibnameOptions;
	}

	public String getLibname() {
		return libname;
	}

	public void setLibname(String libname) {
		this.libname = libname;
	}

	public String getMembername() {
		return membername;
	}

	public void setMembername(String membername) {
		this.membername = membername;
	}

	/**
	 * @param value the Value element of a client table, holding the table document
	 */
	public void setValue(OMElement value) {
		this.value = value;
	}

	/**
	 * @return the table document of a client table (the first element in
	 *         its Value) as UTF-8 XML, for the XML libname engine
	 */
	public InputStream getInputStream() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n".getBytes("UTF-8"));
		if (value != null) {
			Iterator<?> children = value.getChildElements();
			if (children.hasNext()) {
				try {
					((OMElement) children.next()).serialize(out);
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
