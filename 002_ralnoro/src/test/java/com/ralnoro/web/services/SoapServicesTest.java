package com.ralnoro.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import com.ralnoro.WebAppTestBase;

/** The web service maker, generated services and their WSDL, through SOAP 1.1 over HTTP on /services/*. */
public class SoapServicesTest extends WebAppTestBase {

	private static final String NSM = "http://support.ralnoro.com/xml/namespace/biwebservices/webservicemaker-9.2";
	private static final String ORDER_TOTAL = "/Shared Data/Samples/Order Total";
	private static final String ORDER_PARAMS = "<parameters><CUSTOMER>Ann</CUSTOMER><QUANTITY>3</QUANTITY><PRICE>2.5</PRICE><ORDERED>2024-01-02T03:04:05</ORDERED><ITEMS><Item>a</Item><Item>b</Item></ITEMS></parameters>";

	static String httpDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(time));
	}

	static Response maker(String operation, String children) throws Exception {
		return soap("/services/WebServiceMaker", "sasdemo", "Demo123", "<" + operation + " xmlns=\"" + NSM + "\">" + children + "</" + operation + ">");
	}

	static Response list() throws Exception {
		return maker("ListWebServices", "");
	}

	@Test
	public void makeWebServiceRegistersTheServiceAndAnswersItsUrl() throws Exception {
		Response r = maker("MakeWebService", "<storedProcessPaths><string>" + ORDER_TOTAL + "</string></storedProcessPaths>"
				+ "<serviceName>Made Svc</serviceName><serviceNamespace>urn:made</serviceNamespace>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("MakeWebServiceResult>" + baseUrl + "/services/MadeSvc</"));
		assertTrue(list().body.contains(">MadeSvc<"));
	}

	@Test
	public void removeWebServiceUnregistersItAndDropsItsWsdl() throws Exception {
		makeWebService("RemovedSvc", ORDER_TOTAL);
		assertEquals(200, get("/services/RemovedSvc.wsdl").status);
		Response r = maker("RemoveWebService", "<serviceName>RemovedSvc</serviceName>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body.contains("RemoveWebServiceResponse"));
		assertFalse(list().body.contains(">RemovedSvc<"));
		assertEquals(404, get("/services/RemovedSvc.wsdl").status);
	}

	@Test
	public void generatedServiceRunsTheStoredProcess() throws Exception {
		makeWebService("OrderSvc", ORDER_TOTAL);
		Response r = soap("/services/OrderSvc", null, null, "<orderTotal xmlns=\"http://tempuri.org/OrderSvc\">" + ORDER_PARAMS.replace("</parameters>",
				"<DISCOUNT><LowerBound>0.1</LowerBound><UpperBound>0.3</UpperBound></DISCOUNT></parameters>") + "</orderTotal>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("orderTotalResponse"));
		assertTrue(r.body, r.body.matches("(?s).*<(\\w+:)?TOTAL[^>]*>7\\.5</.*"));
		assertTrue(r.body, r.body.matches("(?s).*<(\\w+:)?CUSTOMER_NAME[^>]*>Ann</.*"));
		assertTrue(r.body, r.body.matches("(?s).*<(\\w+:)?LINES[^>]*>2</.*"));
		assertTrue(r.body, r.body.matches("(?s).*<(\\w+:)?DISCOUNT_RANGE[^>]*>0\\.1 to 0\\.3</.*"));
	}

	@Test
	public void optionalPromptsMayBeLeftOut() throws Exception {
		Response r = soap("/services/Shared%20Data/Samples/Order%20Total", null, null,
				"<orderTotal xmlns=\"urn:any\"><parameters><CUSTOMER>Ann</CUSTOMER><PRICE>2</PRICE></parameters></orderTotal>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.matches("(?s).*<(\\w+:)?LINES[^>]*>0</.*"));
	}

	@Test
	public void storedProcessRunsByItsPath() throws Exception {
		Response r = soap("/services/Shared%20Data/Samples/Echo%20XML", null, null,
				"<echoXML xmlns=\"urn:any\"><streams><INSTREAM><Value><doc>hello</doc></Value></INSTREAM></streams></echoXML>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.contains("_WEBOUT"));
		assertTrue(r.body, r.body.matches("(?s).*<doc[^>]*>hello</doc>.*"));
		// the document sent as escaped text
		r = soap("/services/Shared%20Data/Samples/Echo%20XML", null, null,
				"<echoXML xmlns=\"urn:any\"><streams><INSTREAM><Value>&lt;doc&gt;hi&lt;/doc&gt;</Value></INSTREAM></streams></echoXML>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.body, r.body.matches("(?s).*<doc[^>]*>hi</doc>.*"));
		// a result package: an MTOM message (files under AttachmentOptimizedThreshold stay inline, base64)
		r = soap("/services/Shared%20Data/Samples/Package%20Greeting", null, null,
				"<packageGreeting xmlns=\"urn:any\"><parameters><NAME>Bob</NAME></parameters></packageGreeting>");
		assertEquals(r.body, 200, r.status);
		assertTrue(r.header("Content-Type"), r.header("Content-Type").contains("application/xop+xml"));
		assertTrue(r.body, r.body.contains("type=\"TEXTFILE\"") && r.body.contains(">SGVsbG8gQm9i<"));
	}

	@Test
	public void wsdlIsGeneratedCachedAndReloaded() throws Exception {
		makeWebService("WsdlSvc", ORDER_TOTAL);
		Response r = get("/services/WsdlSvc.wsdl");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("name=\"orderTotal\""));
		assertTrue(r.body, r.body.contains("LowerBound"));
		assertTrue(r.body, r.body.contains("location=\"" + baseUrl + "/services/WsdlSvc\""));
		assertTrue(get("/services/WsdlSvc?wsdl").header("Last-Modified") != null);	// now from the cache
		// HTTP dates have whole seconds; the container compares them with the cache's milliseconds
		assertEquals(304, get("/services/WsdlSvc?wsdl", "If-Modified-Since", httpDate(System.currentTimeMillis() + 1000)).status);
		assertEquals(200, get("/services/WsdlSvc?wsdl&reload").status);
		assertTrue(get("/services/Shared%20Data/Samples/Order%20Total?WSDL").body.contains("orderTotal"));
		assertEquals(404, get("/services/NoSuchSvc.wsdl").status);
	}

	@Test
	public void faultsCarryTheCodeAndMessage() throws Exception {
		Response r = soap("/services/Shared%20Data/Samples/Nothing%20Here", null, null, "<x xmlns=\"urn:any\"/>");
		assertEquals(500, r.status);
		assertTrue(r.body, r.body.contains("faultcode") && r.body.contains("Client") && r.body.contains("code=\"2000\""));
		// a prompt value that is not an integer
		r = soap("/services/Shared%20Data/Samples/Order%20Total", null, null,
				"<orderTotal xmlns=\"urn:any\"><parameters><CUSTOMER>Ann</CUSTOMER><QUANTITY>many</QUANTITY><PRICE>1</PRICE></parameters></orderTotal>");
		assertTrue(r.body, r.body.contains("Client") && r.body.contains("code=\"2000\"") && r.body.contains("QUANTITY"));
		// a required stream left out
		r = soap("/services/Shared%20Data/Samples/Echo%20XML", null, null, "<echoXML xmlns=\"urn:any\"/>");
		assertTrue(r.body, r.body.contains("faultstring") && r.body.contains("INSTREAM"));
		// a program that ends with a non-zero condition code
		r = soap("/services/Shared%20Data/Samples/Fail%20With%20Code", null, null,
				"<failWithCode xmlns=\"urn:any\"><parameters><CODE>4</CODE></parameters></failWithCode>");
		assertTrue(r.body, r.body.contains("Server") && r.body.contains("Requested condition code 4"));
	}

	@Test
	public void makerRefusesAnonymousAndWrongPasswords() throws Exception {
		Response r = soap("/services/WebServiceMaker", null, null, "<ListWebServices xmlns=\"" + NSM + "\"/>");
		assertEquals(500, r.status);
		assertTrue(r.body, r.body.contains("faultcode"));
		r = soap("/services/WebServiceMaker", "sasdemo", "wrong", "<ListWebServices xmlns=\"" + NSM + "\"/>");
		assertEquals(500, r.status);
		assertFalse(r.body.contains("ListWebServicesResult"));
	}

	@Test
	public void invocationsAreAudited() throws Exception {
		List<String> records;
		try (AuditRecords audit = new AuditRecords()) {
			records = audit.records;
			soap("/services/Shared%20Data/Samples/Order%20Total", null, null, "<orderTotal xmlns=\"urn:any\">" + ORDER_PARAMS + "</orderTotal>");
			soap("/services/Shared%20Data/Samples/Fail%20With%20Code", null, null,
					"<failWithCode xmlns=\"urn:any\"><parameters><CODE>8</CODE></parameters></failWithCode>");
			// a caller signed in with HTTP Basic runs it as himself
			post("/services/Shared%20Data/Samples/Echo%20XML", "text/xml", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body><echoXML xmlns=\"urn:any\"><streams><INSTREAM><Value><a/></Value></INSTREAM></streams></echoXML></soap:Body></soap:Envelope>",
					"Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("sasdemo:Demo123".getBytes("UTF-8")));
		}
		assertEquals(records.toString(), 3, records.size());
		assertTrue(records.get(0), records.get(0).contains("succeeded=true") && records.get(0).contains("Response=")
				&& records.get(0).contains("Shared Data/Samples/Order Total"));
		assertTrue(records.get(1), records.get(1).contains("succeeded=false") && records.get(1).contains("Exception="));
		assertTrue(records.get(2), records.get(2).contains("user=sasdemo") && records.get(2).contains("succeeded=true"));
	}
}
