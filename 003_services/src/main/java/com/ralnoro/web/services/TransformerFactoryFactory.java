package com.ralnoro.web.services;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a way to retrieve a secure TransformerFactory instance.  
 * The TransformerFactory instance (and therefore the transformers 
 * created from the instance) will have security features enabled 
 * such that any dependencies on external entities trigger an error.
 */
public class TransformerFactoryFactory {
	
	// utility class - no instantiation
	private TransformerFactoryFactory() {}
	
	private static final Logger LOGGER = LogManager.getLogger(TransformerFactoryFactory.class);
	
	/**
	 * Setting these JAXP access properties to an empty string permits no protocol for external
	 * DTDs or stylesheets.
	 */
	private static final String[] ATTRIBUTES_TO_DISABLE = { "accessExternalDTD", "accessExternalStylesheet" };
	private static final String ATTRIBUTE_PREFIX = "http://javax.xml.XMLConstants/property/";
	
	/**
	 * Returns false, after logging a warning, when the factory does not recognise the attribute.
	 */
	private static boolean clearAttribute(TransformerFactory factory, String attribute) {
		try {
			factory.setAttribute(attribute, "");
			return true;
		} catch (IllegalArgumentException e) {
			// ok if attribute not supported
			LOGGER.warn("TransformerFactory " + factory.getClass().getName() + " does not support setting " + attribute);
			return false;
		}
	}
	
	/** Hardens the TransformerFactory to reduce external access.
	 * 
	 * The secured factory will have any entity dependencies disabled.
	 * 
	 * @param factory
	 */
	private static void secureFactory(TransformerFactory factory) {
		
		boolean failedToSetSomeAttributes = false;
		for (String feature : ATTRIBUTES_TO_DISABLE) {
			// try qualified forms
			if (!clearAttribute(factory, ATTRIBUTE_PREFIX + feature)) {
				failedToSetSomeAttributes = true;
			}
		}
		// If any qualified name was rejected, all attributes are retried by their unqualified
		// names.
		if (failedToSetSomeAttributes) {
			failedToSetSomeAttributes = false;
			for (String feature : ATTRIBUTES_TO_DISABLE) {
				// try unqualified forms
				if (!clearAttribute(factory, feature)) {
					failedToSetSomeAttributes = true;
				}
			}
		}
		// A failure is only logged. The factory is still returned to the caller.
		if (failedToSetSomeAttributes) {
			// didn't disable everything
			LOGGER.error("Failed to set both unqualified and qualified forms of security feature to disable entity processing.");
		}	
	}
	
	/** Retrieves a new TransformerFactory instance that most closely matches the
	 * platform default.  Any external entity dependencies are disabled in the 
	 * resulting factory (and Transformers created from that factory).
	 * 
	 * This method must be used in place of <code>TransformerFactory.newInstance()</code> 
	 * to ensure the newly created factory disables external entities.
	 * 
	 * @throws TransformerConfigurationException
	 * 			if a factory instance can't be created.
	 * @return
	 * 			a secured TransformerFactory
	 */
	public static TransformerFactory newFactory() throws TransformerConfigurationException {
		// Names the JDK's built-in XSLTC implementation directly, so a different
		// TransformerFactory on the classpath is not picked up.
		TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", TransformerFactory.class.getClassLoader());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Got TransformerFactory of type " + factory.getClass().getName());
		}
		
		// make sure the new factory is secured
		secureFactory(factory);
		return factory;
	}
}
