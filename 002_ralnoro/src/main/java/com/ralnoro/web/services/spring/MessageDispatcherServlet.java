package com.ralnoro.web.services.spring;

import com.ralnoro.web.services.maker.STPNotFoundException;
import com.ralnoro.web.services.maker.WSGeneralException;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * Overrides part of the Spring WS Message Dispatcher servlet to serve static, dynamically
 * generated and cached WSDL definitions.
 *
 */
@SuppressWarnings("serial")
public class MessageDispatcherServlet extends org.springframework.ws.transport.http.MessageDispatcherServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(MessageDispatcherServlet.class);

	/** Used for storing WSDL defined as part of the web application context */
	private Map<String, WsdlDefinition> wsdlDefinitions;
	
	/** This is where our dynamic WSDL is cached */
	protected WsdlCacheInterface wsdlCache;
	
	/** Our dynamic WSDL generator */
	protected WsdlGeneratorInterface wsdlGenerator;

	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.transport.http.AbstractMessageDispatchServlet#getWsdlDefinition(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected WsdlDefinition getWsdlDefinition(HttpServletRequest request) {
		// Spring WS's own lookup takes precedence. The static and generated paths below are tried
		// only when it finds nothing.
		WsdlDefinition definition = super.getWsdlDefinition(request);
		//If the parent did the trick, return it
		if (definition != null) { return definition; }

		String fullUrl = request.getRequestURL().toString();
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Got WSDL request for " + fullUrl);
		}

		// Only GET requests ending in .wsdl or carrying a wsdl parameter count as WSDL requests;
		// see Utilities.
		RequestInformation info = Utilities.getRequestInformation(request);
		if (info.isWsdlRequest()) {
			// Static definitions are keyed by bean name, so a bean named like the service is
			// served instead of generating one.
			definition = this.wsdlDefinitions.get(info.getServiceName());
			//If there's a definition, return it
			if (definition != null) {
				return definition;
			}

			//Do the dynamic WSDL thing
			if (wsdlGenerator != null) {
				//If there's a parm called reload (it can have any value), reload the WSDL definition
				boolean forceRegen = request.getParameter("reload") != null;
				// Any value of reload, even an empty one, bypasses the cache. The regenerated
				// result then replaces the cached entry.
				if (wsdlCache.contains(info) && !forceRegen) {
					//Get the definition from the cache
					return wsdlCache.get(info);
				}
				else {
					try {
						WsdlDefinition def = wsdlGenerator.get(info);
						// A null result is not cached, so the next request tries generation again.
						if (def == null) {
							return null;
						}
						// The cache holds a timestamped wrapper while the caller gets the raw
						// definition. The timestamp feeds getLastModified.
						wsdlCache.put(info, new CachedWsdlDefinition(def));
						return def;
					}
					catch (WSGeneralException e) {
						//No definition; null is returned below
						LOGGER.error(e.getMessage(), e);
					} catch (STPNotFoundException e) {
						//No definition; null is returned below
					}
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.transport.http.AbstractMessageDispatchServlet#getLastModified(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected long getLastModified(HttpServletRequest httpServletRequest) {
		//Attempt to find the last-modified time, if this is a wsdl request
		RequestInformation info = Utilities.getRequestInformation(httpServletRequest);
		if (info.isWsdlRequest()) {
			if (wsdlCache.contains(info)) {
				// Reports the time the cached WSDL was generated. -1 tells HttpServlet the time is
				// unknown, so no conditional GET short-cut applies.
				return wsdlCache.get(info).getTimestamp();
			}
			return -1L;
		}
		return super.getLastModified(httpServletRequest);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.transport.http.MessageDispatcherServlet#initFrameworkServlet()
	 * 
	 * This is the part of the init that actually populates the Spring beans
	 */
	@Override
	protected void initFrameworkServlet() throws ServletException, BeansException {
		// The parent init must run first so the web application context exists before beans are
		// looked up.
		super.initFrameworkServlet();
		this.initWsdlDefinitions();
		// This throws unless exactly one matching bean exists in this context or its ancestors.
		// Non-singletons are included, and factory beans are not eagerly initialised.
		this.wsdlGenerator = BeanFactoryUtils.beanOfTypeIncludingAncestors(this.getWebApplicationContext(), WsdlGeneratorInterface.class, true, false);
		if (logger.isDebugEnabled()) {
			logger.debug("Found wsdl generator");
		}
		this.wsdlCache = BeanFactoryUtils.beanOfTypeIncludingAncestors(this.getWebApplicationContext(), WsdlCacheInterface.class, true, false);
	}
	
	/**
	 * Init the wsdlDefinitions field which stores a list of known (static) WSDL files
	 */
	private void initWsdlDefinitions() {
		// The map is keyed by bean name, which getWsdlDefinition matches against the request's
		// service name.
		this.wsdlDefinitions = BeanFactoryUtils.beansOfTypeIncludingAncestors(this.getWebApplicationContext(), WsdlDefinition.class, true, false);
	}
}
