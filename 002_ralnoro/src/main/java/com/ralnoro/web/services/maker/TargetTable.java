package com.ralnoro.web.services.maker;

import java.io.ByteArrayOutputStream;

/**
 * An output table of a stored process: a table on the server (library and
 * member) or a client table returned in the response as an XML document.
 */
public class TargetTable {

	private String tablename;
	private boolean clientTable;
	private String xmlLibnameOptions;
	private String libname;
	private String membername;
	private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	public TargetTable(String tablename) {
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
	 * @return the stream the stored process writes a client table document
	 *         into; it is read after the execution
	 */
	public ByteArrayOutputStream getOutputStream() {
		return outputStream;
	}
}
