package com.ralnoro.web.services.common.example;

import com.ralnoro.services.information.Catalog;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;
import com.ralnoro.web.services.common.BIWebServiceClient;
import com.ralnoro.web.services.common.WebServiceMaker;

import java.net.URL;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * Example: against a running server (the maker's URL comes from the deployed component "WebServiceMaker" of the
 * metadata catalog, port = system property ralnoro.maker.port, default 8080) makes a web service from the stored
 * process "/Shared Data/Samples/Order Total", lists the services, calls the new service once and removes it.
 * Arguments (optional): user and password (default sasdemo Demo123).
 */
public class MakerExample {
	static final String NAME = "OrderTotalExample";
	static final String NS = "http://example.com/OrderTotalExample";

	public static void main(String[] args) throws Exception {
		String user = args.length > 0 ? args[0] : "sasdemo";
		String password = args.length > 1 ? args[1] : "Demo123";
		WebServiceMaker maker = new WebServiceMaker(Catalog.get().getDeployedComponent(WebServiceMaker.METADATA_NAME));
		UserContextInterface userContext = new UserService().newUserContext(user, null);
		System.out.println("Maker:   " + maker.getEndpoint());

		URL url = maker.makeWebService(NAME, new String[] { "/Shared Data/Samples/Order Total" }, NS, null, user, password, true);
		System.out.println("Made:    " + url);
		System.out.println("List:    " + maker.listWebServices(userContext));

		OMFactory f = OMAbstractFactory.getOMFactory();
		OMNamespace ns = f.createOMNamespace(NS, "");
		OMElement op = f.createOMElement("orderTotal", ns);
		OMElement parameters = f.createOMElement("parameters", ns, op);
		f.createOMElement("CUSTOMER", ns, parameters).setText("Ann");
		f.createOMElement("QUANTITY", ns, parameters).setText("4");
		f.createOMElement("PRICE", ns, parameters).setText("2.5");
		f.createOMElement("ORDERED", ns, parameters).setText("2024-01-02T03:04:05");
		OMElement items = f.createOMElement("ITEMS", ns, parameters);
		f.createOMElement("Item", ns, items).setText("pens");
		f.createOMElement("Item", ns, items).setText("ink");
		BIWebServiceClient client = new BIWebServiceClient(url, NS + "/orderTotal", user, password);
		System.out.println("Answer:  " + client.sendReceive(op));

		maker.deleteService(NAME, user, password);
		System.out.println("Removed: " + NAME);
		System.out.println("List:    " + maker.listWebServices(userContext));
	}
}
