/*
 * Builds web-service descriptions of stored processes and handles the request plumbing around
 * them. Callers find stored-process objects either from a registered service's dependency keys or
 * from absolute metadata paths. Each object found is passed to the private getMetadataForStp(spm,
 * dotnetMode), which maps its prompts, streams, tables and keywords into an SPMetadata with
 * ParameterMetadata and StreamMetadata children. Two operation-name builders feed both that
 * metadata and the lookup that matches an incoming operation back to its stored process. The other
 * static methods validate service names and namespaces, rewrite request URLs and paths, locate a
 * prompt definition for an execution, and map a missing-value string to a MissingValues constant;
 * the only shared state is the static message bundle and logger.
 */
package com.ralnoro.web.services.maker;

import com.ralnoro.MissingValues;
import com.ralnoro.prompts.definitions.DataSourceColumnDefinitionInterface;
import com.ralnoro.prompts.definitions.DataSourceDefinitionInterface;
import com.ralnoro.prompts.definitions.DateDefinitionInterface;
import com.ralnoro.prompts.definitions.DateRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.DoubleDefinitionInterface;
import com.ralnoro.prompts.definitions.DoubleRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.FileSelectionInterface;
import com.ralnoro.prompts.definitions.IntegerDefinitionInterface;
import com.ralnoro.prompts.definitions.IntegerRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.OLAPMemberNameDefinitionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.definitions.SASLibraryDefinitionInterface;
import com.ralnoro.prompts.definitions.StringRangeDefinitionInterface;
import com.ralnoro.prompts.definitions.TextDefinitionInterface;
import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.metadata.prompt.OMRPromptGroupInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.DataTable;
import com.ralnoro.services.storedprocess.metadata.GenericStream;
import com.ralnoro.services.storedprocess.metadata.OutputParameter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.storedprocess.metadata.XMLStream;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.storage.valueprovider.StaticValueProvider;
import com.ralnoro.storage.valueprovider.ValueProviderException;
import com.ralnoro.storage.valueprovider.ValueProviderInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.util.DateTypes;
import com.ralnoro.util.ValueItem;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.WSException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;

/**
 * Every member is static; the only fields are the message bundle and the logger, both set once
 * when the class loads.
 */
public class Helper 
{
    // ===========================================================
    // Private Static Variables
    // ===========================================================
    private static ResourceBundle rb = RBHelper.getBundle(Helper.class);
    /**
     * Used only by the two translatePathAfter overloads; the bundle above supplies every exception
     * message in this class through keys such as Helper.invalid.service.name.ex.fmt.txt.
     */
    private static Logger LOGGER = Logger.getLogger(Helper.class);
    
    // ===========================================================
    // Public Methods
    // ===========================================================
    
    /**
     * Returns the url for the Web service.
     *
     * @return the fully qualified url of the Web service.
     */
    public static String getServiceURL(String serviceName)
    {
        // Get the url of the WAR file
        String url = "";
        // The holder keeps the transport context per thread, so this must run on the thread
        // serving the current Spring Web Services request, and the connection is cast to the HTTP
        // servlet kind.
        TransportContext context = TransportContextHolder.getTransportContext();
        HttpServletConnection connection = (HttpServletConnection) context.getConnection();
        try
        {
            url = connection.getUri().toString();
            
            // Now, strip off the StoredProcessServiceServlet part
            int i = url.lastIndexOf("/");
            // Everything after the last slash is replaced: a request URI ending in /services/Old
            // with serviceName Weather becomes the same prefix ending in /services/Weather. With
            // no slash the URI comes back unchanged, and if reading the URI throws, the result
            // stays an empty string.
            if (i != -1)
            {
                // Append the serviceName of the Web service and return
                url = url.substring(0, i + 1) + serviceName;
            }
        }
        catch (URISyntaxException e)
        {
            // Should never happen
        }
        return url;
    }
    
    /**
     * Cuts everything up to and including the first occurrence of after, then URL-decodes the rest
     * as UTF-8. For /ws/services/Folder%20A/Proc and after /services/ the result is Folder A/Proc.
     * If after is absent the whole string is decoded, and URLDecoder also turns plus signs into
     * spaces.
     */
    public static String translatePathAfter(String uri, String after){
    	int contextLoc = uri.indexOf(after);
    	String resourceName = (contextLoc>=0 ? uri.substring(contextLoc + after.length()) : uri);
    	
    	try {
    		// Decoding happens after the cut, so a marker that is itself percent-encoded in uri is
    		// not found here, unlike in the URI overload.
    		resourceName = URLDecoder.decode(resourceName, "utf-8"); //support special characters in url
	    } catch (UnsupportedEncodingException e) {
	    	LOGGER.warn(String.format("Could not URL-decode '%s', using it as the STP path", resourceName), e);
	    }
    	return resourceName;
    }
    
    /**
     * Works on the URI's path only, so host and query never reach the result. getPath already
     * undoes percent-escapes and URLDecoder then runs over that text, which also turns any plus
     * sign into a space; the search for after happens on the decoded text.
     */
    public static String translatePathAfter(URI uri, String after){
    	String path;
    	try {
    		path = URLDecoder.decode(uri.getPath(), "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	    	LOGGER.warn(String.format("Could not URL-decode '%s', using it as the STP path", uri.getPath()), e);
	    	// Falls back to the text from getPath when decoding throws.
	    	path = uri.getPath();
	    }
    	int contextLoc = path.indexOf(after);
    	return (contextLoc>=0 ? path.substring(contextLoc + after.length()) : path);
    }
    /**
     * Returns the part after the first /services/ in the path, e.g. Reports/Daily for a path
     * /app/services/Reports/Daily; a path without the marker comes back whole.
     */
    public static String getServiceContextPath(URI uri){
    	return Helper.translatePathAfter(uri, "/services/");
    }
    /**
     * Same as the URI overload, but it reads the URI of the current Spring Web Services request,
     * with the same per-thread requirement as getServiceURL; returns an empty string if parsing
     * the URI throws.
     */
    public static String getServiceContextPath(){
        // Get the url of the WAR file
        String contextPath = "";
        TransportContext context = TransportContextHolder.getTransportContext();
        HttpServletConnection connection = (HttpServletConnection) context.getConnection();
        try
        {
        	contextPath = getServiceContextPath(new URI(connection.getUri().toString()));

        }
        catch (URISyntaxException e)
        {
            // Should never happen
        }
        return contextPath;
    }

    /**
     * Returns the metadata objects for the specified service
     * 
     * @param informationService
     * @param sessionCtx
     * @param rs
     * @return list of metadata objects for the specified service
     * @throws WSException
     */
    public static List<SPMetadata> getMetadataForService(InformationServiceInterface informationService, SessionContextInterface sessionCtx, RegisteredService rs, boolean reload) throws WSException
    {
        // Builds one entry per dependency key of rs, in iteration order. Keys whose fetch returns
        // null are skipped, so the list can be shorter than the dependencies or empty. Operation
        // names always use the non-.NET form.
        List<SPMetadata> storedProcesses = new ArrayList<SPMetadata>();
        // Get the dependencies of servicename
        // For each dependency, add the corresponding SPMetadatata object to storedProcesses
        Iterator<?> iter = rs.getDependencies().iterator();
        while (iter.hasNext())
        {
            String entityKey = (String)iter.next();
            try
            {
                // The cast expects every dependency key to name a stored process. With reload set,
                // the object's cached metadata is refreshed before it is read.
                StoredProcessInterface spm = (StoredProcessInterface) informationService.fetchEntityByKey(sessionCtx.getUserContext(), entityKey);
                if(spm == null)
                	continue;
                if(reload)
                	spm.refresh();
                storedProcesses.add(getMetadataForStp(spm,false));
            }
            catch (RemoteException e)
            {
                // The first remote, service or metadata-building failure ends the loop and is
                // wrapped as WSException; entries built so far are discarded.
                throw new WSException(e);
            }
            catch (ServiceException e)
            {
                throw new WSException(e);
            }
            catch (WSException e)
            {
                throw new WSException(e);
            }
        }

        return storedProcesses;
    }

    /**
     * Returns the metadata object for the specified Web service operation.
     * 
     * @param informationService
     * @param sessionCtx
     * @param rs
     * @param operationName The name of the Web service operation to use.
     * @return metadata object for the specified operation
     * @throws WSException
     */
    public static SPMetadata getMetadataForStp(InformationServiceInterface informationService, SessionContextInterface sessionCtx, RegisteredService rs, String operationName, boolean isUsingAnonCnx) throws WSException
    {
    	// Delegates with dotnetMode false, so only the stored-process name and its Java-style
    	// operation name can match.
    	return getMetadataForStp(informationService, sessionCtx, rs, operationName, false, isUsingAnonCnx);
    }
    
    /**
     * Returns the metadata object for the specified Web service operation.
     * 
     * @param informationService
     * @param sessionCtx
     * @param rs
     * @param operationName The name of the Web service operation to use.
     * @param dotnetMode true if called in .NET mode.
     * @return metadata object for the specified operation
     * @throws WSException
     */
    public static SPMetadata getMetadataForStp(InformationServiceInterface informationService, SessionContextInterface sessionCtx, RegisteredService rs, String operationName, boolean dotnetMode, boolean isUsingAnonCnx) throws WSException
    {
        // Scans dependencies in order and stops at the first stored process whose name matches
        // operationName exactly, through getOperationNameFromStpName, or, only in dotnetMode,
        // through getDotnetOperationNameFromStpName; returns null when nothing matches. For a
        // process named 2nd Report the accepted names are 2nd Report, ndReport and, in dotnetMode,
        // nd_Report.
        SPMetadata spMetadata = null;
        // Get the dependencies of servicename
        // For each dependency, check for the operation name
        Iterator<?> iter = rs.getDependencies().iterator();
        while (iter.hasNext())
        {
            String entityKey = (String)iter.next();
            try
            {
                StoredProcessInterface spm = (StoredProcessInterface) informationService.fetchEntityByKey(sessionCtx.getUserContext(), entityKey);
                if (spm!=null && 
                    (spm.getName().equals(operationName) || getOperationNameFromStpName(spm.getName()).equals(operationName) || 
                     (getDotnetOperationNameFromStpName(spm.getName()).equals(operationName) && dotnetMode)) )
                {
                    // Anonymous connections lock on the fetched object while building, so
                    // concurrent calls that receive the same instance read it one at a time.
                    if (isUsingAnonCnx) {
                    	// Serialize all Anonymous Connections when reading the same stored process.
                    	spMetadata = getMetadataForStpSynchronized(spm, dotnetMode);
                    }
                    else {
                    	spMetadata = getMetadataForStp(spm, dotnetMode);
                    }
                    break;
                }
            }
            catch (RemoteException e)
            {
                throw new WSException(e);
            }
            catch (ServiceException e)
            {
                throw new WSException(e);
            }
            catch (WSException e)
            {
                throw new WSException(e);
            }
        }
        return spMetadata;
    }

    /**
     * Looks up path with the (StoredProcess) suffix appended, on the user's authentication server.
     * Returns null when the object is missing or is not a stored process. Unlike processMetadata,
     * it neither refreshes the object nor sets a folder path on the result.
     */
    public static SPMetadata getMetadataForStp(SessionContextInterface sessionCtx, String path, boolean isUsingAnonCnx) throws WSException
    {
        SPMetadata spMetadata = null;
    	try
        {
            // Get the server metadata object from the context
        	UserContextInterface userCtx = sessionCtx.getUserContext();
            ServerInterface server = userCtx.getAuthServer();
            PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(server, path + "(StoredProcess)");
            MetadataInterface mi = server.getObjectByPath(pathUrl);
            if (mi instanceof StoredProcessInterface){
            	StoredProcessInterface spm = (StoredProcessInterface) mi;
                if (isUsingAnonCnx) {
                	// Serialize all Anonymous Connections when reading the same stored process.
                	spMetadata = getMetadataForStpSynchronized(spm, false);
                }
                else {
                	spMetadata = getMetadataForStp(spm, false);
                }

            }
            return spMetadata;
        }
        catch (RemoteException e)
        {
            throw new WSException(e);
        }
        catch (ServiceException e)
        {
            throw new WSException(e);
        }
        catch (WSException e)
        {
            throw new WSException(e);
        }
    }


    /**
     * Returns one SPMetadata per path in input order, each tagged with its folder. The loop stops
     * at the first path that repeats a later one, cannot be found, or is not a stored process.
     * Those cases raise client-fault WSExceptions with code 2000, but every failure, these
     * included, is finally rewrapped into one WSException with the generic processMetadata message
     * and the original as cause.
     */
    public static List<SPMetadata>  processMetadata(SessionContextInterface sessionCtx, String[] spPaths, boolean refresh) throws WSException
    {
        // Get the server metadata object from the context
    	List<SPMetadata> result = new ArrayList<SPMetadata>();
    	Exception ex = null;
    	try
        {
            UserContextInterface userCtx = sessionCtx.getUserContext();
            ServerInterface server = userCtx.getAuthServer();
            int i,j;
            
            for (i = 0; i < spPaths.length; i++) {
            	// Path i is checked against all later paths before it is looked up. For /A/p,
            	// /B/q, /B/q the first path is resolved and the error comes at the second. The
            	// comparison is exact and case-sensitive.
            	for (j = i+1; j < spPaths.length; j++) {
            		if (spPaths[i].equals(spPaths[j])) {
            			WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.duplicate.spPath.ex.fmt.txt"), spPaths[i]));
                        e.setErrorCode(2000);
                        e.setClientFault(true); // The error was caused by client
                        throw e;
            		}
            	}
            	
	            // The path gets a (StoredProcess) suffix before lookup; a null result is reported
	            // with the path and the foundation repository's URL.
	            PathUrl pathUrl = PathUrl.newPathUrlFromAbsolutePath(server, spPaths[i] + "(StoredProcess)");
	            MetadataInterface mi = server.getObjectByPath(pathUrl);
	            if(mi == null){
            		String serverUrl = server.getFoundationRepository().getUrl();
            		WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.metadata.lookup.failed.ex.fmt.txt"), spPaths[i], serverUrl));
                    e.setErrorCode(2000);
                    e.setClientFault(true); // The error was caused by client
                    throw e;
	            }
	            
	            if(refresh)
	            	mi.refresh(); //don't rely on cached metadata
	            
	            // make sure mapped objects are of supported StoredProcess Type
            
	       		StoredProcessInterface spm = null;
           		// An object of another type found at the path is rejected rather than skipped,
           		// which stops the whole batch.
           		if (mi instanceof StoredProcessInterface){
                	spm = (StoredProcessInterface) mi;
               	} else {
               		//if the passed in path is not StoredProcess
                   	//throw an exception
            		WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.invalid.metadata.object.ex.fmt.txt"), spPaths[i]));
                    e.setErrorCode(2000);
                    e.setClientFault(true); // The error was caused by client
                    throw e;
               	}

           		SPMetadata spMetadata = getMetadataForStp(spm,false);
           		
           		//get the folder part of the caller's path
            	int index = spPaths[i].lastIndexOf('/');
             	String path = (index == -1) ? "" : spPaths[i].substring(0, index);
           		spMetadata.setPath(path);
            	result.add(spMetadata);
            }
        }
        catch (RemoteException e)
        {
            ex = e;
        }
        catch (ServiceException e)
        {
            ex = e;
        }
        catch (WSException e)
        {
            ex = e;
        }
        if(ex!=null)
        	throw new WSException (rb.getString("Helper.processMetadata.ex.txt"), ex);
        return result;
    }


    public static String transformLocation(String location, HttpServletRequest request) {
    	StringBuilder url = new StringBuilder(request.getScheme()).append("://").append(request.getServerName()).append(':').append(request.getServerPort());
        
    	if (location.startsWith("/")) {
    		url.append(request.getContextPath()).append(location);
    		return url.toString();
    	}
    	
    	//not relative - strip off any scheme:port leave path intact
    	int idx = location.indexOf("://");
    	if(idx != -1){
    		idx = location.indexOf('/', idx + 3);
    		if(idx != -1){
    			String path = location.substring(idx);
    			url.append(path);
        		return url.toString();
    		}
    	}
    	//not Web Address, return as is
    	return location;
    }
    
    
    // ===========================================================
    // Private Methods
    // ===========================================================
	private static SPMetadata getMetadataForStpSynchronized(StoredProcessInterface spm, boolean dotnetMode) throws WSException
    {
		SPMetadata metadataForStp;
		// The lock is the stored-process object itself, so it serializes only callers that share
		// that exact instance, and it also contends with any other code that synchronizes on that
		// object.
		synchronized (spm) {
			metadataForStp = getMetadataForStp(spm, dotnetMode);
		}
    	return metadataForStp;
    }



    /**
     * Returns the metadata object for the specified stored process.
     * 
     * @param spm The stored process.
     * @param dotnetMode true if called in .NET mode.
     * @return metadata object for the specified stored process
     * @throws WSException
     */
    private static SPMetadata getMetadataForStp(StoredProcessInterface spm, boolean dotnetMode) throws WSException
    {
        // Fills a new SPMetadata in a fixed order: identity and operation name, keywords, input
        // parameters from visible prompts, output parameters, stream capability, input and output
        // streams, then source and target tables. producesAttachments is only ever set to true
        // here, by a package-capable process, by a stream-capable one without the XMLA keyword, or
        // by any non-XML output stream.
        SPMetadata spMetadata = null;
        try
        {
            String name = spm.getName();
            spMetadata = new SPMetadata(name);
            spMetadata.setEntityKey(spm.getEntityKey());
            spMetadata.setDesc(spm.getDescription());
            
            // Save the operation name for the Web service(s).
            String operationName;
            // dotnetMode picks which name builder supplies the operation name; for Sales$Report
            // the result is salesReport versus Sales_Report.
            if (dotnetMode)
            {
                operationName = getDotnetOperationNameFromStpName(name);
            }
            else
            {
                operationName = getOperationNameFromStpName(name);
            }
            spMetadata.setOperationName(operationName);
            
            Iterator<String> iter = spm.getKeywords().iterator();
            while (iter.hasNext())
            {
            	// Every keyword is copied. The exact, case-sensitive text XMLA Web Service also
            	// sets a flag that later decides whether a stream-capable process produces
            	// attachments.
            	String keyword = iter.next();
            	spMetadata.addKeyword(keyword);
            	if ("XMLA Web Service".equals(keyword))
            	{
            		spMetadata.setXMLAKeywordPresent(true);
            	}
            }
            spMetadata.setPackageCapable(spm.isPackageCapable());
            if (spm.isPackageCapable()) {
            	spMetadata.setProducesAttachments(true);
            }
            // The cast expects the prompt object to expose a prompt group; its definitions are
            // walked in the order returned.
            OMRPromptGroupInterface prompts = (OMRPromptGroupInterface)spm.getPrompt();
            PromptGroupInterface promptGroup = prompts.getPromptGroup();
            List<PromptDefinitionInterface> promptDefs = promptGroup.getPromptDefinitions(true);
            for (PromptDefinitionInterface promptDef : promptDefs)
            {
            	ParameterMetadata parameterMetadata = new ParameterMetadata(promptDef);
                // Hidden or fixed prompts get no input parameter at all. For the rest, the first
                // matching instanceof branch below sets the internal type, and anything unmatched
                // falls back to string.
                if (!promptDef.isHidden() && !promptDef.isFixed())
                {
                    if (promptDef instanceof TextDefinitionInterface)
                    {
                    	TextDefinitionInterface def = (TextDefinitionInterface)promptDef;
                        // Missing-value support is recorded only for text, integer, double and
                        // date prompts; the range and data-source branches leave it unset.
                        if (def.getSupportedSpecialValues().isMissingValuesSupported())
                        {
                        	parameterMetadata.setIsMissingValuesSupported(true);
                        }
                    	if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION)
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
                    		ValueProviderInterface provider = def.getValueProvider();
                    		// A single-choice text prompt that rejects user-entered values and has
                    		// a static list of exactly two items with values true and false, in
                    		// either order, is exposed as boolean. Values are compared through
                    		// toString, so TRUE, yes/no or three items stay string. The list is
                    		// read for the default locale, and a provider error leaves the type as
                    		// string.
                    		if (provider != null && def.isAllowUserValues() == false) {
                    			if (provider instanceof StaticValueProvider) {
                        			try {
    									Object o = provider.getValues(Locale.getDefault());
    									if (o instanceof List<?>) {
    										List<?> l = (List<?>) o;
    										if (l.size() == 2) {
    											ValueItem vi1 = null;
    											ValueItem vi2 = null;
    											o = l.get(0);
    											if (o instanceof ValueItem) {
    												vi1 = (ValueItem)o;
    											}
    											o = l.get(1);
    											if (o instanceof ValueItem) {
    												vi2 = (ValueItem)o;
    											}
    											if (vi1 != null && vi2 != null) {
    												Object v1 = vi1.getValue();
    												Object v2 = vi2.getValue();
    												if ((v1.toString().equals("true") && v2.toString().equals("false")) ||
    														(v1.toString().equals("false") && v2.toString().equals("true"))) {
    													parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_BOOLEAN);
    												}
    											}
    										}
    									}
    								} catch (ValueProviderException e) {
    									// do nothing
    								}
                    			}
                    		}
                        }
                    	else
                        {
                    		// Multi-select text prompts become string arrays whatever their value
                    		// list holds.
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY);
                        }
                    }
                    else if (promptDef instanceof IntegerDefinitionInterface)
                    {
                    	IntegerDefinitionInterface def = (IntegerDefinitionInterface)promptDef;
                        if (def.getSupportedSpecialValues().isMissingValuesSupported())
                        {
                        	parameterMetadata.setIsMissingValuesSupported(true);
                        }
                    	if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION)
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INT);
                        }
                    	else
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTARRAY);
                        }
                    }
                    else if (promptDef instanceof DoubleDefinitionInterface)
                    {
                    	DoubleDefinitionInterface def = (DoubleDefinitionInterface)promptDef;
                        if (def.getSupportedSpecialValues().isMissingValuesSupported())
                        {
                        	parameterMetadata.setIsMissingValuesSupported(true);
                        }
                    	if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION)
                        {
                        	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLE);
                        }
                    	else
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLEARRAY);
                        }
                    }
                    else if (promptDef instanceof DateDefinitionInterface)
                    {
                    	DateDefinitionInterface def = (DateDefinitionInterface)promptDef;
                        if (def.getSupportedSpecialValues().isMissingValuesSupported())
                        {
                        	parameterMetadata.setIsMissingValuesSupported(true);
                        }
                        // Only TIMESTAMP date prompts map to date types; any other date type is
                        // passed as a string, single or array.
                        if (def.getSelectionType() == PromptDefinitionInterface.SINGLE_SELECTION)
                        {
                            if (def.getDateType().equals(DateTypes.TIMESTAMP))
                            {
                            	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATE);
                            }
                            else
                            {
                            	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
                            }
                        }
                        else
                        {
                        	if (def.getDateType().equals(DateTypes.TIMESTAMP))
                            {
                        		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATEARRAY);
                            }
                            else
                            {
                            	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGARRAY);
                            }
                        }
                    }
                    else if (promptDef instanceof IntegerRangeDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_INTEGERRANGE);
                    }
                    else if (promptDef instanceof DoubleRangeDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DOUBLERANGE);
                    }
                    else if (promptDef instanceof DateRangeDefinitionInterface)
                    {
                    	DateRangeDefinitionInterface def = (DateRangeDefinitionInterface)promptDef;
                    	// A TIMESTAMP range becomes a date range; any other date range is treated
                    	// like a plain string range.
                    	if (def.getDateType().equals(DateTypes.TIMESTAMP))
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATERANGE);
                        }
                    	else
                        {
                    		parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGRANGE);
                        }
                    }
                    else if (promptDef instanceof StringRangeDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRINGRANGE);
                    }
                    else if (promptDef instanceof FileSelectionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_FILELOCATION);
                    }
                    else if (promptDef instanceof DataSourceDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCE);
                    }
                    else if (promptDef instanceof SASLibraryDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATALIBRARY);
                    }
                    else if (promptDef instanceof DataSourceColumnDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_DATASOURCEITEM);
                    }
                    else if (promptDef instanceof OLAPMemberNameDefinitionInterface)
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_OLAPMEMBERNAME);
                    }
                    else
                    {
                    	parameterMetadata.setInternalType(ParameterMetadata.PARAMETER_INTERNAL_TYPE_STRING);
                    }
                    
                    spMetadata.addInputParameter(parameterMetadata);
                }
            }

            // Output parameters and stream capability come from the shared Util helpers for the
            // same stored process.
            List<OutputParameter> outputParameters = com.ralnoro.web.services.Util.getOutputParameters(spm);

            spMetadata.setOutputParameters(outputParameters);
            spMetadata.setStreamCapable(com.ralnoro.web.services.Util.isStreamCapable(spm));
            
	        //stream capable SPs produce attached streams unless the XMLA keyword is present
	        if(spMetadata.isStreamCapable() && !spMetadata.isXMLAKeywordPresent())
	        	spMetadata.setProducesAttachments(true);
	        
	        // Each stream becomes a StreamMetadata keyed by its fileref. XML streams get type 1
	        // and copy schema details only when a schema is available. Any other stream gets type
	        // 0 and is marked as an attachment, which makes the process consume attachments for
	        // inputs or produce them for outputs.
	        List<GenericStream> dataSources = com.ralnoro.web.services.Util.getDataSources(spm);
            List<GenericStream> dataTargets = com.ralnoro.web.services.Util.getDataTargets(spm);
            for (GenericStream stream : dataSources)
            {
                StreamMetadata streamMetadata = new StreamMetadata(stream.getFileref());
                if (stream instanceof XMLStream)
                {
                    streamMetadata.setType(1);
                    XMLStream xmlStream = (XMLStream) stream;
                    if (xmlStream.isSchemaAvailable())
                    {
                        streamMetadata.setSchemaAvailable(true);
                        streamMetadata.setSchemaURI(xmlStream.getSchemaURI());
                        if (xmlStream.isSchemaToBeEmbeddedInWSDL())
                        {
                            // Schema usage 0 means the schema is embedded in the WSDL; 1 means it
                            // is not.
                            streamMetadata.setSchemaUsage(0);
                        }
                        else
                        {
                            streamMetadata.setSchemaUsage(1);
                        }
                        if (xmlStream.isReferenceTypeForSchemaElement())
                        {
                            // Reference type 0 when the schema reference is to an element, 1
                            // otherwise.
                            streamMetadata.setSchemaReferenceType(0);
                        }
                        else
                        {
                            streamMetadata.setSchemaReferenceType(1);
                        }
                        streamMetadata.setSchemaReferenceName(xmlStream.getReferenceName());
                        streamMetadata.setSchemaReferenceNS(xmlStream.getReferenceNameSpace());
                    }
                }
                else
                {
                    streamMetadata.setType(0);
                    streamMetadata.setIsAttachment(true);
                    spMetadata.setConsumesAttachments(true);
                }
                spMetadata.addInputStream(streamMetadata);
            }
            // Same mapping as for data sources, except that a non-XML target sets
            // producesAttachments instead of consumesAttachments; keep the two loops in step when
            // changing either.
            for (GenericStream stream : dataTargets)
            {
                StreamMetadata streamMetadata = new StreamMetadata(stream.getFileref());
                if (stream instanceof XMLStream)
                {
                    streamMetadata.setType(1);
                    XMLStream xmlStream = (XMLStream) stream;
                    if (xmlStream.isSchemaAvailable())
                    {
                        streamMetadata.setSchemaAvailable(true);
                        streamMetadata.setSchemaURI(xmlStream.getSchemaURI());
                        if (xmlStream.isSchemaToBeEmbeddedInWSDL())
                        {
                            streamMetadata.setSchemaUsage(0);
                        }
                        else
                        {
                            streamMetadata.setSchemaUsage(1);
                        }
                        if (xmlStream.isReferenceTypeForSchemaElement())
                        {
                            streamMetadata.setSchemaReferenceType(0);
                        }
                        else
                        {
                            streamMetadata.setSchemaReferenceType(1);
                        }
                        streamMetadata.setSchemaReferenceName(xmlStream.getReferenceName());
                        streamMetadata.setSchemaReferenceNS(xmlStream.getReferenceNameSpace());
                    }
                }
                else
                {
                    streamMetadata.setType(0);
                    streamMetadata.setIsAttachment(true);
                    spMetadata.setProducesAttachments(true);
                }
                spMetadata.addOutputStream(streamMetadata);
            }
            
            // Tables are copied as Util returns them, with no filtering.
            List<DataTable> sourceTables = com.ralnoro.web.services.Util.getSourceTables(spm);
            spMetadata.setInputTables(sourceTables);
            List<DataTable> targetTables = com.ralnoro.web.services.Util.getTargetTables(spm);
            spMetadata.setOutputTables(targetTables);
            

        }
        catch (RemoteException e)
        {
            // Remote and service failures while reading the process become WSException, and no
            // partly built metadata is returned.
            throw new WSException(e);
        }
        catch (ServiceException e)
        {
            throw new WSException(e);
        }
        return spMetadata;
    }




	/**
	 * Returns serviceName with every space character removed, or throws a client-fault WSException
	 * with code 2000. Only the plain space is stripped, so a tab fails the identifier test
	 * instead. My Service becomes MyService, while 9lives, a-b and a$b are rejected.
	 */
	public static String validateServiceName(String serviceName) throws WSException {
		if (serviceName == null || serviceName.length() == 0)
        {
            WSException e =  new WSException (rb.getString("Helper.no.service.name.ex.txt"));
            e.setErrorCode(2000);
            e.setClientFault(true);
            throw e;
        }
        //Remove all spaces
         Pattern p = Pattern.compile("[ ]");  
         Matcher m = p.matcher(serviceName); 
         serviceName = m.replaceAll("");
         // A name made only of spaces is rejected the same way as an empty one.
         if (serviceName.length() == 0)
         {
             WSException e =  new WSException (rb.getString("Helper.no.service.name.ex.txt"));
             e.setErrorCode(2000);
             e.setClientFault(true);
             throw e;
         }
        //Service name must follow Java and .Net Identifier rules:
        //Must start with a JavaIdentifierStart and remaining characters JavaIdentifierPart
        //Can't contain '\' or '$'
        if(!Character.isJavaIdentifierStart(serviceName.charAt(0)))
        {
            WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.invalid.service.name.ex.fmt.txt"), serviceName));
            e.setErrorCode(2000);
            e.setClientFault(true); // The error was caused by client
            throw e;
        }
        for(int i = 1; i < serviceName.length(); i++)
        {
            if(!Character.isJavaIdentifierPart(serviceName.charAt(i)))
            {
                WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.invalid.service.name.ex.fmt.txt"), serviceName));
                e.setErrorCode(2000);
                e.setClientFault(true); // The error was caused by client
                throw e;
            }
        }
        // The dollar sign passes both identifier tests, so it needs this separate check.
        if (serviceName.contains("$") || serviceName.contains("\\"))
        {
            WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.invalid.service.name.ex.fmt.txt"), serviceName));
            e.setErrorCode(2000);
            e.setClientFault(true); // The error was caused by client
            throw e;
        }

        return serviceName;
	}

	/**
	 * Null or empty namespaces pass through unchanged; otherwise only a dollar sign or a backslash
	 * is rejected, with the same client-fault code 2000.
	 */
	public static String validateServiceNamespace(String serviceNamespace) throws WSException {
        if (serviceNamespace != null && serviceNamespace.length()>0)
        {
            if (serviceNamespace.contains("$") || 
            		serviceNamespace.contains("\\"))
            {
                WSException e =  new WSException (MessageFormat.format(rb.getString("Helper.invalid.service.namespace.ex.fmt.txt"), serviceNamespace));
                e.setErrorCode(2000);
                e.setClientFault(true); // The error was caused by client
                throw e;
            }
        }
		return serviceNamespace;
	}

    /**
     * Decides by the platform's file separator, so any system whose separator is a backslash
     * counts as Windows.
     */
    public static boolean isWindowsOS()
    {
    	boolean bWindowsOS = false;
    	
    	if ('\\' == File.separatorChar)
    	{
    		bWindowsOS = true;
    	}
    	return bWindowsOS;
    }

    /**
     * Formats the target namespace and appends the serviceName of the Web service (serviceName parameter).
     * 
     * @param baseNamespace The target namespace of the Web service.
     * @param serviceName The name of the Web service.
     * @return A fully qualified target namespace, with given serviceName appended to the end of the namespace.
     */
    public static String getTargetNamespaceFromBase(String baseNamespace, String serviceName)
    {
        // A base starting with urn is joined with a colon, any other base with a slash, and the
        // separator is added only if missing. urn:demo plus Weather gives urn:demo:Weather, as
        // does urn:demo:, while a base ending in /ns gives /ns/Weather. The urn test is
        // case-sensitive and baseNamespace must not be null.
        String targetNamespace = baseNamespace;
        if (targetNamespace.startsWith("urn"))
        {
            if (!targetNamespace.endsWith(":"))
            {
                targetNamespace += ":";
            }
        }
        else
        {
            if (!targetNamespace.endsWith("/"))
            {
                targetNamespace += "/";
            }
        }
        targetNamespace += serviceName;
        return targetNamespace;
    }


    /**
     * Finds the prompt named promptName, ignoring case, among the parameters of the stored-process
     * service object cached in executionBag. When the bag has none yet, the process is fetched by
     * entityKey with the bag's session, and the fetched object and its new service object are both
     * stored in the bag, so later calls with that bag skip the fetch. A missing bag, or a missing
     * session when a fetch is needed, raises IllegalArgumentException.
     */
    public static PromptDefinitionInterface getPromptDefinition(InformationServiceInterface informationService, String promptName, String entityKey, ExecutionBag executionBag) throws WSException
    {
        if (executionBag == null)
            throw new IllegalArgumentException();

        PromptDefinitionInterface promptDef = null;
        StoredProcess2Interface sp = executionBag.getStoredProcessServiceObject();
        if (sp == null)
        {
            SessionContextInterface sessionCtx = executionBag.getSessionContext();
            if (sessionCtx == null)
                throw new IllegalArgumentException();

            try
            {
                UserContextInterface userCtx=sessionCtx.getUserContext();
                StoredProcessInterface spm = (StoredProcessInterface) informationService.fetchEntityByKey(userCtx, entityKey);
                if (spm == null) {
                    throw new WSException(MessageFormat.format(rb.getString("Helper.entityKey.fetch.failed.ex.fmt.txt"), entityKey.toString()));
                }
                executionBag.setStoredProcessSmartObject(spm);
                // The fetched object is stored before the service object is created, so the bag
                // keeps it even if creation throws.
                sp = (StoredProcess2Interface)spm.newServiceObject();
                executionBag.setStoredProcessServiceObject(sp);
            }
            catch (RemoteException re)
            {
                throw new WSException(rb.getString("Helper.serviceObject.failed.ex.txt"), re);
            }
            catch (ServiceException se)
            {
                throw new WSException(rb.getString("Helper.serviceObject.failed.ex.txt"), se);
            }
        }

        try
        {
            PromptDefinitionInterface[] promptDefs = sp.getParameters();

            for (int i = 0; i < promptDefs.length; i++)
            {
                PromptDefinitionInterface curPromptDef = promptDefs[i];
                // The first case-insensitive match wins, so of prompts named Region and REGION
                // only the earlier one can be returned.
                if (promptName.equalsIgnoreCase(curPromptDef.getPromptName()))
                {
                    promptDef = curPromptDef;
                    break;
                }
            }
        }
        catch (RemoteException re)
        {
            // A remote failure while reading parameters is reported with the same message as a
            // missing prompt, and the cause is not attached.
            throw new WSException(MessageFormat.format(rb.getString("Helper.prompt.retrieval.failed.ex.fmt.txt"), promptName));
        }

        if (promptDef == null)
            throw new WSException(MessageFormat.format(rb.getString("Helper.prompt.retrieval.failed.ex.fmt.txt"), promptName));

        return promptDef;
    }

    /**
     * Maps an underscore, a dot, or a single uppercase letter A to Z to the MissingValues constant
     * of that name (underscore to __, dot to Dot). Anything else, including null, lowercase
     * letters and longer strings, yields null, so callers must handle a null result.
     */
    public static MissingValues getMissingValueObject(String missingValue)
    {
        MissingValues missingValueObject = null;

        if ("_".equals(missingValue))
        {
            missingValueObject = MissingValues.__;
        }
        else if (".".equals(missingValue))
        {
            missingValueObject = MissingValues.Dot;
        }
        else if ("A".equals(missingValue))
        {
            missingValueObject = MissingValues.A;
        }
        else if ("B".equals(missingValue))
        {
            missingValueObject = MissingValues.B;
        }
        else if ("C".equals(missingValue))
        {
            missingValueObject = MissingValues.C;
        }
        else if ("D".equals(missingValue))
        {
            missingValueObject = MissingValues.D;
        }
        else if ("E".equals(missingValue))
        {
            missingValueObject = MissingValues.E;
        }
        else if ("F".equals(missingValue))
        {
            missingValueObject = MissingValues.F;
        }
        else if ("G".equals(missingValue))
        {
            missingValueObject = MissingValues.G;
        }
        else if ("H".equals(missingValue))
        {
            missingValueObject = MissingValues.H;
        }
        else if ("I".equals(missingValue))
        {
            missingValueObject = MissingValues.I;
        }
        else if ("J".equals(missingValue))
        {
            missingValueObject = MissingValues.J;
        }
        else if ("K".equals(missingValue))
        {
            missingValueObject = MissingValues.K;
        }
        else if ("L".equals(missingValue))
        {
            missingValueObject = MissingValues.L;
        }
        else if ("M".equals(missingValue))
        {
            missingValueObject = MissingValues.M;
        }
        else if ("N".equals(missingValue))
        {
            missingValueObject = MissingValues.N;
        }
        else if ("O".equals(missingValue))
        {
            missingValueObject = MissingValues.O;
        }
        else if ("P".equals(missingValue))
        {
            missingValueObject = MissingValues.P;
        }
        else if ("Q".equals(missingValue))
        {
            missingValueObject = MissingValues.Q;
        }
        else if ("R".equals(missingValue))
        {
            missingValueObject = MissingValues.R;
        }
        else if ("S".equals(missingValue))
        {
            missingValueObject = MissingValues.S;
        }
        else if ("T".equals(missingValue))
        {
            missingValueObject = MissingValues.T;
        }
        else if ("U".equals(missingValue))
        {
            missingValueObject = MissingValues.U;
        }
        else if ("V".equals(missingValue))
        {
            missingValueObject = MissingValues.V;
        }
        else if ("W".equals(missingValue))
        {
            missingValueObject = MissingValues.W;
        }
        else if ("X".equals(missingValue))
        {
            missingValueObject = MissingValues.X;
        }
        else if ("Y".equals(missingValue))
        {
            missingValueObject = MissingValues.Y;
        }
        else if ("Z".equals(missingValue))
        {
            missingValueObject = MissingValues.Z;
        }
        
        return missingValueObject;
    }

    /**
     * Returns the operation name for the .NET client to use for this method.  This differs from
     * the non-.NET case in that allowable characters in an operation name are more restricted
     * (identifier characters only).
     * 
     * @param stpName The stored process name.
     * @return The stored process name without leading non-alphabetic characters, with all other
     *         non-alphanumeric characters converted to underscores (_).
     */
    public static String getDotnetOperationNameFromStpName(String stpName)
    {
        // For 2nd Report$ v1 the leading 2 is dropped, and the space, dollar sign and second space
        // each become an underscore, giving nd_Report__v1 with case kept. A name with no letter at
        // all returns an empty string. isLetterOrDigit also accepts non-ASCII letters and digits,
        // so those are kept as they are.
        StringBuffer operationName = new StringBuffer();

        // Remove all leading non-alphabetic characters
        while (stpName.length() > 0 && !Character.isLetter(stpName.charAt(0)))
        {
            stpName = stpName.length() > 1 ? stpName.substring(1) : "";
        }
        if (stpName.length() == 0)
            return stpName;
        
        for (int i = 0; i < stpName.length(); i++) {
            char ch = stpName.charAt(i);
            // .NET identifiers allow only letters, digits and underscores.  Use underscore instead.
            if (!Character.isLetterOrDigit(ch))
                ch = '_';
            operationName.append(ch);
        }

        return operationName.toString();
    }

	/**
	 * Keeps only Java identifier characters other than the dollar sign, skips them until one can
	 * start an identifier, and lowercases only that first kept character. For 2nd Report$ v1 the
	 * 2, the spaces and the dollar sign are dropped, giving ndReportv1. Unlike the .NET form,
	 * nothing is replaced by underscores, and digits after the first kept character and
	 * underscores are kept.
	 */
	private static String getOperationNameFromStpName(String stpName) {
		StringBuffer operationName = new StringBuffer();
        for (int i = 0; i < stpName.length(); i++) {
        	char ch = stpName.charAt(i);
        	if (Character.isJavaIdentifierPart(ch))
        	{
        		// Java identifiers allow the dollar sign, but we don't; strip out
        		if (ch != '$')
        		{
	        		// Only the first kept character is lowercased; a leading underscore is kept,
	        		// since toLowerCase leaves it unchanged.
	        		if (operationName.length() == 0)
	        		{
	        			if (Character.isJavaIdentifierStart(ch))
	        			{
	        				ch = Character.toLowerCase(ch);
	        			}
	        			else
	        			{
	        				continue;
	        			}
	        		}
	        		operationName.append(ch);
        		}
        	}
        }
        return operationName.toString();
	}
}
