/*
 * Serves four HTTP endpoints under /json that run either a stored process named by the request
 * path or a registered generated service named by service and part. GET handlers send no inputs,
 * while POST handlers turn submitted form values into typed parameters through getParameterValue.
 * Each handler follows the same order: it reads config properties, decides whether anonymous
 * connections are allowed, builds a SecurityContextHelper, fetches SPMetadata through Helper, and
 * passes everything to the injected executor. Once a helper is created it is destroyed in a
 * finally block. A WSException with error code 1000 is rethrown as
 * AuthenticationCredentialsNotFoundException.
 */
package com.ralnoro.web.services.controller;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.web.services.PlatformServices;
import com.ralnoro.web.services.SecurityContextHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.dao.ConfigDAO;
import com.ralnoro.web.services.maker.ExecuteSPInterface;
import com.ralnoro.web.services.maker.Helper;
import com.ralnoro.web.services.maker.ParameterMetadata;
import com.ralnoro.web.services.maker.ParameterValue;
import com.ralnoro.web.services.maker.SPMetadata;
import com.ralnoro.web.services.maker.SimpleStoredProcessInput;
import com.ralnoro.web.services.maker.SimpleStoredProcessResults;
import com.ralnoro.web.services.spring.RequestInformation;
import com.ralnoro.web.services.spring.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * {@link JsonServiceController} executes stored processes and generated services through a JSON
 * REST endpoint.  Input is String based, and output is typed as {@link SimpleStoredProcessResults}.
 */

@Controller
@RequestMapping("/json")
public class JsonServiceController {
	/**
	 * Runs the stored process or service from its name or path, metadata, input, security helper
	 * and config; all four handlers share it.
	 */
	protected ExecuteSPInterface executor;
	/**
	 * Supplies configuration properties: getMetadataConfig() with no argument for stored
	 * processes, and getMetadataConfig(service) for each generated service.
	 */
	protected ConfigDAO biwsConfig;
	/**
	 * Looks up generated services by name; a null result makes the generated-service handlers
	 * answer NOT_FOUND.
	 */
	protected ServiceRegistryInterface serviceRegistry;
	/**
	 * Passed to every SecurityContextHelper, and supplies the information service used for
	 * generated-service metadata.
	 */
	protected PlatformServices platformServices;
	
	/**
	 * Execute the stored process for an HTTP GET and return the results.
	 * 
	 * @param request the request whose path names the stored process
	 * @return the stored process results
	 */
	@RequestMapping(value = "/storedProcesses/**", method = RequestMethod.GET)
	public @ResponseBody SimpleStoredProcessResults executeStp(HttpServletRequest request) throws WSException {
		// Declared outside the try so the finally block can reach it; it stays null if a step
		// before construction throws, such as reading config, which is why finally checks for
		// null.
		SecurityContextHelper securityContextHelper = null;
		try {
			// Collects the stored process paths from the part of the request path after
			// "/storedProcesses/".
			RequestInformation info = Utilities.getRequestInformation(request, "/storedProcesses/");
			Properties configProps = biwsConfig.getMetadataConfig();
			// Anonymous execution defaults to allowed, and only a present AnonymousExecution
			// property that does not parse as true turns it off; "false" or "no" disable it, while
			// "TRUE" keeps it on because Boolean.parseBoolean ignores case.
			boolean isAllowingAnonCnx = true;
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}	
			// The helper must exist before the metadata lookup, because its session context and
			// isUsingAnonCnx() are both arguments to Helper.getMetadataForStp.
			securityContextHelper = new SecurityContextHelper(configProps, platformServices,
					isAllowingAnonCnx);
			SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
			Set<String> storedProcesses = info.getStoredProcesses();
			// Throws IllegalArgumentException unless the path named exactly one stored process;
			// the catch below handles only WSException, so this passes through unchanged, though
			// finally still destroys the helper.
			Assert.isTrue(storedProcesses.size() == 1, "Expected 1 Stored Process");
			String storedProcessPath = storedProcesses.iterator().next();
			SPMetadata spMetadata = Helper.getMetadataForStp(localSessionContext, storedProcessPath, securityContextHelper.isUsingAnonCnx());
			// The GET form sets no input parameters, so the stored process receives no submitted
			// values.
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();
			// The namespace URI passed to the executor is the same constant in all four handlers.
			return executor.execute(storedProcessPath, "http://www.ralnoro.com/xml/namespace/biwebservices",
					spMetadata, spInput, securityContextHelper, configProps);
		} catch (WSException exception) {
			// Error code 1000 becomes Spring Security's AuthenticationCredentialsNotFoundException
			// with the original as its cause; every other WSException is rethrown as is.
			if (1000 == exception.getErrorCode())
				throw new AuthenticationCredentialsNotFoundException(exception.getMessage(), exception);
			throw exception;
		} finally {
			// Runs whether the handler returns or throws, so each helper created for a request is
			// released.
			if (null != securityContextHelper)
				securityContextHelper.destroy();
		}
	}
	
	/**
	 * Execute the stored process for an HTTP POST and return the results. 
	 * 
	 * @param request the request whose path names the stored process
	 * @param input the submitted parameter values
	 * @return the stored process results
	 */
	@RequestMapping(value = "/storedProcesses/**", method = RequestMethod.POST)
	public @ResponseBody SimpleStoredProcessResults executeStpWithMap(HttpServletRequest request,
			@RequestBody MultiValueMap<String, String> input) throws WSException {
		SecurityContextHelper securityContextHelper = null;
		try {
			// Setup matches the GET handler; only the input conversion below differs.
			RequestInformation info = Utilities.getRequestInformation(request, "/storedProcesses/");
			Properties configProps = biwsConfig.getMetadataConfig();
			boolean isAllowingAnonCnx = true;
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}	
			securityContextHelper = new SecurityContextHelper(configProps, platformServices,
					isAllowingAnonCnx);
			SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
			Set<String> storedProcesses = info.getStoredProcesses();
			Assert.isTrue(storedProcesses.size() == 1, "Expected 1 Stored Process");
			String storedProcessPath = storedProcesses.iterator().next();
			SPMetadata spMetadata = Helper.getMetadataForStp(localSessionContext, storedProcessPath, securityContextHelper.isUsingAnonCnx());
			
			/*
			 * Convert the MultiValue into a SimpleStoredProcessInput.  Only the first
			 * submitted value of each parameter is used.
			 */
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();
			// Sized to the number of submitted names; a name whose value list is empty is skipped,
			// so it is absent from the map rather than mapped to null.
			Map<String, ParameterValue> inParms = new HashMap<String, ParameterValue>(input.size());
			for (Map.Entry<String, List<String>> entry : input.entrySet()) {
				List<String> submittedValues = entry.getValue();
				if (submittedValues.size() > 0) {
					// For a body of a=1&a=2, only "1" is used for parameter a.
					String stringValue = submittedValues.get(0);
					// If the metadata returns null for a name it does not know, getParameterValue
					// treats the value as a string, so the name is still passed to the executor.
					ParameterMetadata parameter = spMetadata.getParameter(entry.getKey());
					ParameterValue val = getParameterValue(parameter, stringValue);
					inParms.put(entry.getKey(),val);
				}
			}
			spInput.setInputParameters(inParms);
			
			// The stored process path, not a service name, identifies what the executor runs.
			return executor.execute(storedProcessPath,
					"http://www.ralnoro.com/xml/namespace/biwebservices", spMetadata, spInput, 
					securityContextHelper, configProps);
		} catch (WSException exception) {
			if (1000 == exception.getErrorCode())
				throw new AuthenticationCredentialsNotFoundException(exception.getMessage(), exception);
			throw exception;
		} finally {
			if (null != securityContextHelper)
				securityContextHelper.destroy();
		}
	}
	
	/*
	 * Converts the submitted string according to the parameter's internal type code.
	 */
	private ParameterValue getParameterValue(ParameterMetadata parameter, String value) {
		ParameterValue val = new ParameterValue();
		// A null parameter selects the string type and so reaches the default branch. A parse
		// failure such as "4.2" for an int parameter throws NumberFormatException, which the
		// handlers' WSException catch does not intercept.
		switch (null == parameter ? ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING : parameter.getInternalType()) {
		case ParameterMetadata.PARAMETER_INTERNAL_TYPE_INT:
			// "42" becomes Integer 42.
			val.setValue(Integer.parseInt(value));
			break;
		case ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLE:
			val.setValue(Double.parseDouble(value));
			break;

		case ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATE:
			// Date parameters are parsed by Util.parseTimestamp.
			val.setValue(Util.parseTimestamp(value));
			break;

		case ParameterMetadata.PARAMETER_INTERNAL_TYPE_BOOLEAN:
			// Anything other than "true" in any case, such as "yes" or "1", becomes false without
			// error.
			val.setValue(Boolean.parseBoolean(value));
			break;

		default:
			// Covers the string type and any other type code; the text is kept unchanged.
			val.setValue(value);
			break;
		}
		return val;
	}
	
	/**
	 * Execute the generated service for an HTTP POST and return the results.
	 * 
	 * @param service the registered service name
	 * @param part the part of the service to execute
	 * @param input the submitted parameter values
	 * @return the results, or NOT_FOUND if the service is not registered
	 */
	@RequestMapping(value = "/{generatedService}/{part}", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<SimpleStoredProcessResults> executeGenServiceWithMap(
			@PathVariable("generatedService") String service,
			@PathVariable("part") String part,
			@RequestBody MultiValueMap<String, String> input) throws WSException {
		SecurityContextHelper securityContextHelper = null;
		try {
			// Config is read per service here, unlike the stored process handlers, so
			// AnonymousExecution can differ between services.
			Properties configProps = biwsConfig.getMetadataConfig(service);
			boolean isAllowingAnonCnx = true;
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}	
			// The helper is built before the registry lookup, so an unknown service still creates
			// a helper; the NOT_FOUND return below still passes through finally, which destroys
			// it.
			securityContextHelper = new SecurityContextHelper(configProps, platformServices,
					isAllowingAnonCnx);
			SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
			RegisteredService rs = serviceRegistry.getService(service);
			if (null == rs) {
				return new ResponseEntity<SimpleStoredProcessResults>(HttpStatus.NOT_FOUND);
			}
			// This overload resolves metadata from the registered service and the requested part
			// through the information service.
			SPMetadata spMetadata = Helper.getMetadataForStp(platformServices.getInformationService(),
					localSessionContext, rs, part, securityContextHelper.isUsingAnonCnx());
			
			/*
			 * Convert the MultiValue into a SimpleStoredProcessInput.  Only the first
			 * submitted value of each parameter is used.
			 */
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();
			Map<String, ParameterValue> inParms = new HashMap<String, ParameterValue>(input.size());
			for (Map.Entry<String, List<String>> entry : input.entrySet()) {
				List<String> submittedValues = entry.getValue();
				if (submittedValues.size() > 0) {
					String stringValue = submittedValues.get(0);
					ParameterMetadata parameter = spMetadata.getParameter(entry.getKey());
					ParameterValue val = getParameterValue(parameter, stringValue);
					inParms.put(entry.getKey(),val);
				}
			}
			spInput.setInputParameters(inParms);
			
			// The executor receives the service name; the part affects only which metadata was
			// loaded.
			SimpleStoredProcessResults results = executor.execute(service,
					"http://www.ralnoro.com/xml/namespace/biwebservices", spMetadata, spInput, 
					securityContextHelper, configProps);
			
			// Only a successful run is wrapped with OK; failures leave the method as exceptions.
			return new ResponseEntity<SimpleStoredProcessResults>(results, HttpStatus.OK) ;
		} catch (WSException exception) {
			if (1000 == exception.getErrorCode())
				throw new AuthenticationCredentialsNotFoundException(exception.getMessage(), exception);
			throw exception;
		} finally {
			if (null != securityContextHelper)
				securityContextHelper.destroy();
		}
	}
	
	/**
	 * Execute the generated service for an HTTP GET and return the results.
	 * 
	 * @param service the registered service name
	 * @param part the part of the service to execute
	 * @return the results, or NOT_FOUND if the service is not registered
	 */
	@RequestMapping(value = "/{generatedService}/{part}", method = RequestMethod.GET)
	public @ResponseBody ResponseEntity<SimpleStoredProcessResults> executeGenService(
			@PathVariable("generatedService") String service, @PathVariable("part") String part) throws WSException {
		SecurityContextHelper securityContextHelper = null;
		try {
			// Same per-service config and anonymous-access rule as the POST generated-service
			// handler.
			Properties configProps = biwsConfig.getMetadataConfig(service);
			boolean isAllowingAnonCnx = true;
			if (configProps.containsKey("AnonymousExecution")) {
				String strAnonExecution = configProps.getProperty("AnonymousExecution");
				if (!Boolean.parseBoolean(strAnonExecution)) {
					isAllowingAnonCnx = false;
				}
			}	
			securityContextHelper = new SecurityContextHelper(configProps, platformServices,
					isAllowingAnonCnx);
			SessionContextInterface localSessionContext = securityContextHelper.getSessionContext();
			RegisteredService rs = serviceRegistry.getService(service);
			if (null == rs) {
				return new ResponseEntity<SimpleStoredProcessResults>(HttpStatus.NOT_FOUND);
			}
			SPMetadata spMetadata = Helper.getMetadataForStp(platformServices.getInformationService(),
					localSessionContext, rs, part, securityContextHelper.isUsingAnonCnx());
			// No inputs are sent for GET, as in the stored process GET handler.
			SimpleStoredProcessInput spInput = new SimpleStoredProcessInput();
			SimpleStoredProcessResults results = executor.execute(service,
					"http://www.ralnoro.com/xml/namespace/biwebservices", spMetadata, spInput, 
					securityContextHelper, configProps);
			return new ResponseEntity<SimpleStoredProcessResults>(results, HttpStatus.OK) ;
		} catch (WSException exception) {
			if (1000 == exception.getErrorCode())
				throw new AuthenticationCredentialsNotFoundException(exception.getMessage(), exception);
			throw exception;
		} finally {
			if (null != securityContextHelper)
				securityContextHelper.destroy();
		}
	}

	public ExecuteSPInterface getExecutor() {
		return executor;
	}

	/**
	 * Spring sets each collaborator through these Autowired setters; the handlers use the fields
	 * without null checks, so all four must be set before a request arrives.
	 */
	@Autowired
	public void setExecutor(ExecuteSPInterface executor) {
		this.executor = executor;
	}


	public ConfigDAO getBiwsConfig() {
		return biwsConfig;
	}

	@Autowired
	public void setBiwsConfig(ConfigDAO biwsConfig) {
		this.biwsConfig = biwsConfig;
	}

	public ServiceRegistryInterface getServiceRegistry() {
		return serviceRegistry;
	}

	@Autowired
	public void setServiceRegistry(ServiceRegistryInterface serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}


	public PlatformServices getPlatformServices() {
		return platformServices;
	}

	@Autowired
	public void setPlatformServices(PlatformServices platformServices) {
		this.platformServices = platformServices;
	}
	
	
	
}
