// Stand-in for the maker's discovery of the URLs that serve a service (implemented by the configuration service
// stand-in from its "[service-url ...]" entries).
package com.ralnoro.framework.services.config.dao;

import java.util.List;

public interface ServiceURLDAO {

	List<ServiceURL> getServiceURLsForService(ServiceURL request);
}
