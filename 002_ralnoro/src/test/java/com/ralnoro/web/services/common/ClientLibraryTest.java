package com.ralnoro.web.services.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.junit.Test;

import com.ralnoro.WebAppTestBase;
import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.services.information.Catalog;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.web.services.common.operations.CreateWebServiceOperation;
import com.ralnoro.web.services.common.operations.ListWebServicesOperation;
import com.ralnoro.web.services.common.operations.OperationState;
import com.ralnoro.web.services.common.operations.RemoveWebServiceOperation;

/** The client library (004_common) against the test server: the maker found in metadata, one-time passwords of sasdemo. */
public class ClientLibraryTest extends WebAppTestBase {

	private static final String[] ORDER_TOTAL = { "/Shared Data/Samples/Order Total" };

	static DeployedComponent makerComponent() {
		return Catalog.get().getDeployedComponent(WebServiceMaker.METADATA_NAME);
	}

	static UserContextInterface sasdemo() {
		return new UserService().newUserContext("sasdemo", null);
	}

	static WebServiceInfo info(String name, String... paths) {
		WebServiceInfo info = new WebServiceInfo(paths, null, sasdemo());
		info.setDeployedWebServiceName(name);
		return info;
	}

	@Test
	public void makesWebServicesWithPasswordAndWithUserContext() throws Exception {
		WebServiceMaker maker = new WebServiceMaker(makerComponent());
		assertEquals(new URL(baseUrl + "/services/ClientMadeA"),
				maker.makeWebService("ClientMadeA", ORDER_TOTAL, null, new String[] { "test" }, "sasdemo", "Demo123", true));
		assertEquals(new URL(baseUrl + "/services/ClientMadeB"), maker.makeWebService("ClientMadeB", ORDER_TOTAL, "urn:b", null, sasdemo(), true));
		assertTrue(maker.listWebServices(sasdemo()).containsAll(java.util.Arrays.asList("ClientMadeA", "ClientMadeB")));
	}

	@Test
	public void callsAMadeServiceAsItsUserAndRefusesAWrongPassword() throws Exception {
		URL url = new WebServiceMaker(makerComponent()).makeWebService("ClientCalled", ORDER_TOTAL, "urn:called", null, "sasdemo", "Demo123", true);
		try (AuditRecords audit = new AuditRecords()) {
			assertTrue(new BIWebServiceClient(url, "urn:called/orderTotal", "sasdemo", "Demo123").sendReceive(order()).toString().contains(">5<"));
			assertEquals(audit.records.toString(), 1, audit.records.size());
			assertTrue(audit.records.get(0), audit.records.get(0).contains("user=sasdemo") && !audit.records.get(0).contains("Demo123"));
		}
		try {
			new BIWebServiceClient(url, "urn:called/orderTotal", "sasdemo", "wrong").sendReceive(order());
			fail("a wrong password was taken");
		} catch (AxisFault expected) {
		}
	}

	/** An orderTotal request of the service made in namespace urn:called. */
	static OMElement order() {
		OMFactory f = OMAbstractFactory.getOMFactory();
		OMNamespace ns = f.createOMNamespace("urn:called", "");
		OMElement op = f.createOMElement("orderTotal", ns);
		OMElement parameters = f.createOMElement("parameters", ns, op);
		f.createOMElement("CUSTOMER", ns, parameters).setText("Ann");
		f.createOMElement("PRICE", ns, parameters).setText("5");
		return op;
	}

	@Test
	public void createOperationMakesAndOverwritesAService() throws Exception {
		WebServiceInfo info = info("ClientCreated", ORDER_TOTAL);
		CreateWebServiceOperation create = new CreateWebServiceOperation(makerComponent(), info);
		create.run();
		assertTrue(String.valueOf(create.getResultState().getCapturedThrowable()), create.getResultState().wasSuccessful());
		info.setOverwriteExisting(true);
		info.setStoredProcesses(new String[] { "/Shared Data/Samples/Make Report" });
		create = new CreateWebServiceOperation(makerComponent(), info);
		create.run();
		assertTrue(String.valueOf(create.getResultState().getCapturedThrowable()), create.getResultState().wasSuccessful());
		assertEquals(baseUrl + "/services/ClientCreated", create.getResultState().getUrl());
		assertTrue(get("/services/ClientCreated.wsdl").body.contains("makeReport"));
	}

	@Test
	public void listsServicesThroughTheOperation() throws Exception {
		new WebServiceMaker(makerComponent()).makeWebService("ClientListed", ORDER_TOTAL, null, null, sasdemo(), true);
		WebServiceInfo info = info(null, ORDER_TOTAL);
		info.setWebServiceMakerUrl(baseUrl + "/services/WebServiceMaker");
		ListWebServicesOperation list = new ListWebServicesOperation(info);
		list.run();
		assertTrue(list.getResultState().wasSuccessful());
		assertTrue(list.getServices().contains("ClientListed"));
	}

	@Test
	public void removesServicesDirectlyAndThroughTheOperation() throws Exception {
		WebServiceMaker maker = new WebServiceMaker(makerComponent());
		maker.makeWebService("ClientRemovedA", ORDER_TOTAL, null, null, sasdemo(), true);
		maker.makeWebService("ClientRemovedB", ORDER_TOTAL, null, null, sasdemo(), true);
		maker.deleteService("ClientRemovedA", "sasdemo", "Demo123");
		RemoveWebServiceOperation remove = new RemoveWebServiceOperation(makerComponent(), info("ClientRemovedB", ORDER_TOTAL));
		remove.run();
		assertTrue(remove.getResultState().wasSuccessful());
		java.util.List<?> names = maker.listWebServices(sasdemo());
		assertFalse(names.toString(), names.contains("ClientRemovedA") || names.contains("ClientRemovedB"));
	}

	@Test
	public void aServerFaultComesBackWithItsCodeAndCauses() throws Exception {
		CreateWebServiceOperation create = new CreateWebServiceOperation(makerComponent(), info("ClientFault", "/Shared Data/Samples/No Such"));
		create.run();
		OperationState state = create.getResultState();
		assertFalse(state.wasSuccessful());
		assertTrue(String.valueOf(state.getCapturedThrowable()), state.getCapturedThrowable() instanceof AxisFault);
		String detail = WebServiceUtilities.GetErrorDetailFromAxisFault((AxisFault) state.getCapturedThrowable());
		assertTrue(detail, detail.contains("(error code 4000)") && detail.contains("Caused by: The stored process /Shared Data/Samples/No Such"));
	}
}
