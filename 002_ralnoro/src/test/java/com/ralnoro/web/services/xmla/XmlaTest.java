package com.ralnoro.web.services.xmla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralnoro.WebAppTestBase;

/** XML for Analysis: Discover and Execute, posted as SOAP 1.1 envelopes to /services/XMLA. */
public class XmlaTest extends WebAppTestBase {

	static final String ECHO = "/Shared Data/Samples/Echo XML";
	static final String SASSPS = "<DataSourceInfo>Provider=SASSPS</DataSourceInfo>";
	static final String ROWSET = "<r:root xmlns:r=\"urn:schemas-microsoft-com:xml-analysis:rowset\"";

	static Response xmla(String op, String body, String properties) throws Exception {
		return soap("/services/XMLA", null, null, "<" + op + " xmlns=\"urn:schemas-microsoft-com:xml-analysis\">" + body
				+ "<Properties><PropertyList>" + properties + "</PropertyList></Properties></" + op + ">");
	}

	static Response discover(String requestType, String restrictions, String properties) throws Exception {
		return xmla("Discover", "<RequestType>" + requestType + "</RequestType><Restrictions><RestrictionList>" + restrictions
				+ "</RestrictionList></Restrictions>", properties);
	}

	static Response execute(String storedProcess, String children) throws Exception {
		return xmla("Execute", "<Command><StoredProcess name=\"" + storedProcess + "\">" + children + "</StoredProcess></Command>",
				SASSPS + "<Content>Data</Content>");
	}

	static void assertOk(Response r) {
		assertEquals(r.body, 200, r.status);
	}

	static void assertFault(Response r, String faultcode, int errorCode) {
		assertEquals(r.body, 500, r.status);
		assertTrue(r.body, r.body.contains(":" + faultcode + "</faultcode>"));
		assertTrue(r.body, r.body.contains("ErrorCode=\"" + errorCode + "\""));
	}

	@Test
	public void discoverDataSourcesListsTheXmlaStoredProcessesByNameAndUrl() throws Exception {
		Response r = discover("DISCOVER_DATASOURCES", "", SASSPS + "<Content>Data</Content>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("Echo XML(StoredProcess)</DataSourceName>"));
		assertTrue(r.body, r.body.contains("<URL>" + baseUrl + "/services/XMLA</URL>"));
		assertTrue(r.body, r.body.contains("<DataSourceInfo>Provider=SASSPS</DataSourceInfo>"));
		assertFalse(r.body, r.body.contains("Order Total"));

		r = discover("DISCOVER_DATASOURCES", "<DataSourceName>" + ECHO + "</DataSourceName><URL>" + baseUrl + "/services/XMLA</URL>",
				SASSPS + "<Content>Data</Content>");
		assertTrue(r.body, r.body.contains("Echo XML(StoredProcess)</DataSourceName>"));
		r = discover("DISCOVER_DATASOURCES", "<DataSourceName>/Shared Data/Samples/Nothing</DataSourceName>", SASSPS);
		assertOk(r);
		assertFalse(r.body, r.body.contains("<row"));
	}

	@Test
	public void discoverPropertiesAndSchemaRowsetsAreFixedTablesFilteredByRestriction() throws Exception {
		Response r = discover("DISCOVER_PROPERTIES", "<PropertyName><Value>Content</Value><Value>ProviderName</Value></PropertyName>",
				SASSPS + "<Content>Data</Content>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("<PropertyName>Content</PropertyName>"));
		assertTrue(r.body, r.body.contains("<Value>SAS XML for Analysis StoredProcess Provider</Value>"));
		assertFalse(r.body, r.body.contains("StateSupport"));
		assertFalse(r.body, r.body.contains("xsd:schema"));

		r = discover("DISCOVER_SCHEMA_ROWSETS", "<SchemaName>STOREDPROCESS_PARAMETERS</SchemaName>", SASSPS);
		assertOk(r);
		assertTrue(r.body, r.body.contains("xsd:schema"));
		assertTrue(r.body, r.body.contains("<SchemaGuid>{F43A2DE6-1E14-48ee-8CAE-8AAB564BBC56}</SchemaGuid>"));
		assertFalse(r.body, r.body.contains("<SchemaName>DISCOVER_PROPERTIES</SchemaName>"));
	}

	@Test
	public void schemaOnlyRequestTypesHonourContent() throws Exception {
		Response r = discover("DISCOVER_KEYWORDS", "", SASSPS + "<Content>Schema</Content>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("xsd:schema"));
		assertFalse(r.body, r.body.contains("<row"));
		r = discover("DISCOVER_KEYWORDS", "", SASSPS + "<Content>None</Content>");
		assertOk(r);
		assertTrue(r.body, r.body.contains(ROWSET + "/>"));
	}

	@Test
	public void storedProcessParametersListPromptsAndStreams() throws Exception {
		Response r = discover("STOREDPROCESS_PARAMETERS", "<StoredProcessName>" + ECHO + "</StoredProcessName>",
				SASSPS + "<Content>Data</Content>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("<StoredProcessName>SBIP://METASERVER" + ECHO + "(StoredProcess)</StoredProcessName>"));
		assertTrue(r.body, r.body.contains("<Name>CODE</Name>"));
		assertTrue(r.body, r.body.contains("<Type>Integer</Type>"));
		assertTrue(r.body, r.body.contains("<Stream><Name>INSTREAM</Name>"));
	}

	@Test
	public void executeRunsTheStoredProcessAndReturnsItsWebout() throws Exception {
		Response r = execute(ECHO, "<Parameter name=\"CODE\">0</Parameter>"
				+ "<Stream name=\"INSTREAM\"><rows xmlns=\"\"><row id=\"1\">a &amp; b</row></rows></Stream>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("<n:return><rows><row id=\"1\">a &amp; b</row></rows></n:return>"));
	}

	@Test
	public void callerSignsInWithUserNameAndPassword() throws Exception {
		Response r = discover("DISCOVER_DATASOURCES", "", SASSPS + "<UserName>sasdemo</UserName><Password>Demo123</Password>");
		assertOk(r);
		assertTrue(r.body, r.body.contains("Echo XML(StoredProcess)</DataSourceName>"));
		assertFault(discover("DISCOVER_DATASOURCES", "", SASSPS + "<UserName>sasdemo</UserName><Password>wrong</Password>"),
				"Client", 1000);
	}

	@Test
	public void errorsComeBackAsXmlaFaults() throws Exception {
		assertFault(execute("/Shared Data/Samples/Nothing", ""), "Client", 2000);
		assertFault(discover("DISCOVER_DATASOURCES", "", "<DataSourceInfo>Provider=MSOLAP</DataSourceInfo>"), "Client", 2000);
		Response r = execute(ECHO, "<Parameter name=\"CODE\">4</Parameter><Stream name=\"INSTREAM\"><rows xmlns=\"\"/></Stream>");
		assertFault(r, "Server", 3000);
	}
}
