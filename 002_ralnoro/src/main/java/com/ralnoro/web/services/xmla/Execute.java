/*
 * Resolves the stored process named in a CommandBag, checks that it carries the service keyword
 * and uses only supported features, and matches the passed parameters and streams against its
 * definitions. It then runs the stored process through ExecuteSPCommon and returns its _WEBOUT
 * stream. Lookup first tries a server-qualified or absolute path and falls back to a name search
 * over the metadata servers. Every rejection is an XMLAException with code 2000 marked as a client
 * fault. The metadata and service objects are put into the ExecutionBag before running, the
 * execution object is read back from it afterwards, and file-selection values are converted inside
 * the command's own parameter map.
 */
package com.ralnoro.web.services.xmla;

import com.ralnoro.models.FileLocationInterface;
import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.definitions.FileSelectionInterface;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.prompts.util.remote.PromptRemoteUtil;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.Execution2Interface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.GenericStream;
import com.ralnoro.services.storedprocess.metadata.StoredProcessFilter;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.storedprocess.metadata.XMLStream;
import com.ralnoro.web.services.ExecuteSPCommon;
import com.ralnoro.web.services.ExecutionBag;
import com.ralnoro.web.services.OutputStreamerInterface;
import com.ralnoro.web.services.RBHelper;
import com.ralnoro.web.services.Util;
import com.ralnoro.web.services.WSException;
import com.ralnoro.web.services.maker.SourceTable;
import com.ralnoro.web.services.maker.TargetTable;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class processes Execute requests.
 * The Execute method is exposed on the XMLAServiceBean.
 */

public class Execute
{
	/**
	 * Must already have been parsed before execute is called; its parameter map is read and
	 * changed in place.
	 */
	private CommandBag                          _command;
	/**
	 * Its content type decides whether and how the schema macro is set.
	 */
	private PropertiesBag                       _properties;
	private Properties                          _configProps          = null;    // default configuration properties
	/**
	 * Used for the name search and passed on to the executor.
	 */
	private InformationServiceInterface         _informationService;

	private static final ResourceBundle rb = RBHelper.getBundle(Execute.class);

	// Constant defining the types of metadata servers we look for on the stored process search.  OMI is the protocol used to talk to metadata servers.
	private static final List<String> _protocols = Arrays.asList(new String[]{"omi"});

	/**
	 * Stores the references as given; nothing is checked until execute runs.
	 */
	public Execute(CommandBag command, PropertiesBag properties, Properties configProps, InformationServiceInterface informationService)
	{
		_command = command;
		_properties = properties;
		_configProps = configProps;
		_informationService = informationService;
	}

	/**
	 * This method is provided functionality equivalent to the Execute method in the XMLA spec.
	 *
	 * @param   executionBag  the execution bag
	 *
	 * @return  the result stream
	 */

	public InputStream execute(ExecutionBag executionBag) throws XMLAException, RemoteException, ServiceException, WSException
	{
		InputStream                resultStream = null;
		SessionContextInterface    sessionCtx   = executionBag.getSessionContext();

		// A missing session context is treated as a caller error rather than a client fault, so it
		// raises IllegalArgumentException instead of an XMLAException.
		if ( sessionCtx == null )
			throw new IllegalArgumentException();

		String storedProcessName = _command.getStoredProcessName();
		if ( storedProcessName == null || storedProcessName.length() == 0 )
		{
			XMLAException e = new XMLAException(rb.getString("Execute.missing.storedprocess.name.ex.txt"));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}

		// Could be the url /Booklist or the hostname SBIP://Booklist, or any of the hostname description fields.  If not found then try a physical name search
		// Use the constructor which throws the IllegalArgumentException if the string is malformed.

		StoredProcessInterface SPManager = null;
		try
		{
			// The prefix test is case-sensitive; the server part of the parsed path selects a
			// server from the user's context, and an unknown server leaves SPManager null so that
			// the name search runs.
			if ( storedProcessName.startsWith("SBIP") )  //hostName
			{
				PathUrl pathURL = new PathUrl(storedProcessName);
				String server = pathURL.getServer();
				ServerInterface si = sessionCtx.getUserContext().getServer(server);
				if ( si != null )
					SPManager =  (StoredProcessInterface)si.getObjectByPath(pathURL);
			}
			else if ( storedProcessName.startsWith("/") )     // absolute path
			{
				// An absolute path is resolved against the user's authentication server; with no
				// such server SPManager stays null.
				ServerInterface si = sessionCtx.getUserContext().getAuthServer();
				if ( si != null )
				{
					PathUrl pathURL = PathUrl.newPathUrlFromAbsolutePath(si, storedProcessName);
					SPManager =  (StoredProcessInterface)si.getObjectByPath(pathURL);
				}
			}
		}
		catch (ServiceException | IllegalArgumentException e)
		{
		    // quietly do nothing, because these exceptions will happen when the argument
		    // does not match the above pattern, and that just means that we need to do a
		    // different type of search.
		}

		// If not found by physical location, do a search by name.  If it is ambiguous, throw an error.
		if ( SPManager == null )
		{
			// Reached when the path forms did not apply, found nothing or threw. Exactly one match
			// is used, two or more are rejected as ambiguous, and zero matches fall through to the
			// not-found fault below.
			StoredProcessFilter filter = new StoredProcessFilter();
			filter.setName(storedProcessName);
			List<StoredProcessInterface> spList = _informationService.searchProtocols(sessionCtx.getUserContext(), _protocols, filter);
			if ( spList.size() == 1 )
				SPManager = spList.get(0);
			else if ( spList.size() > 0 )  // more than one match
			{
				XMLAException e = new XMLAException(rb.getString("Execute.storedprocess.name.ambiguity.ex.txt"));
				e.setErrorCode(2000);
				e.setClientFault(true);
				throw e;
			}
		}

		// Reached only when every lookup came back empty; the message includes the requested name.
		if ( SPManager == null )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.storedprocess.not.found.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}

		// The stored process must carry the exact, case-sensitive keyword "XMLA Web Service"; the
		// loop stops at the first match.
		boolean valid = false;
		Iterator<String> keywordIter = (SPManager.getKeywords()).iterator();
		String keyword = null;
		while ( keywordIter.hasNext() )
		{
			keyword = keywordIter.next();
			if ( keyword.equals("XMLA Web Service") )
			{
				valid = true;
				break;
			}
		}

		if ( !valid )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.missing.XMLAKeyword.ex.fmt.txt"), "XMLA Web Service"));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}

		// Both objects are placed in the bag that is later handed to the executor.
		StoredProcess2Interface sp = (StoredProcess2Interface)SPManager.newServiceObject();
		executionBag.setStoredProcessSmartObject(SPManager);
		executionBag.setStoredProcessServiceObject(sp);

		// Do feature support verification.
		if ( sp.isPackageCapable() )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.streaming.not.enabled.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		// Rejected only when the stored process passes neither is92WorkspaceServer nor
		// isStreamCapable; either one is enough to continue.
		if ( !Util.is92WorkspaceServer(SPManager) && !Util.isStreamCapable(SPManager) )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.streaming.not.enabled.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		if ( Util.getOutputParameters(SPManager).size() > 0 )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.unsupported.feature.OutputParameters.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		// valid is still true from the keyword check here, so it turns false only when a data
		// source is not an XMLStream; with no data sources the check passes.
		Iterator<GenericStream> streamsIter = Util.getDataSources(SPManager).iterator();
		GenericStream stream = null;
		while ( streamsIter.hasNext() )
		{
			stream = streamsIter.next();
			if ( !(stream instanceof XMLStream) )
			{
				valid = false;
				break;
			}
		}
		if ( !valid )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.unsupported.feature.GenericDataSources.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		// Any data target, source table or target table rejects the request, so the empty table
		// maps passed to the executor below are consistent.
		if ( Util.getDataTargets(SPManager).size() > 0 )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.unsupported.feature.DataTargets.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		if ( Util.getSourceTables(SPManager).size() > 0 )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.unsupported.feature.SourceTables.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}
		if ( Util.getTargetTables(SPManager).size() > 0 )
		{
			XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.unsupported.feature.TargetTables.ex.fmt.txt"), storedProcessName));
			e.setErrorCode(2000);
			e.setClientFault(true);
			throw e;
		}

		// Do prompt verification.
		PromptDefinitionInterface[] definedParameters = sp.getParameters();
		// Each passed parameter must match a defined prompt by name, ignoring case; for example, a
		// passed "YEAR" matches a prompt named "year". A name with no match fails with that name
		// in the message.
		Map<String, Object> passedParameters = _command.getParameters();
		Iterator<String> passedParametersIter = passedParameters.keySet().iterator();
		while ( passedParametersIter.hasNext() )
		{
			String passedParameterName = passedParametersIter.next();
			valid = false;
			for ( int i = 0; i < definedParameters.length; i++ )
			{
				if ( passedParameterName.equalsIgnoreCase(definedParameters[i].getPromptName()) )
				{
					valid = true;
					// Replacing the value of an existing key is not a structural change to the
					// HashMap, so the key iterator stays valid during this put.
					if ( definedParameters[i] instanceof FileSelectionInterface )
					{
						// The String cast holds because CommandBag stores trimmed text; the file
						// location is built with the default locale.
						FileLocationInterface fileLocation = PromptRemoteUtil.constructFileLocationValue((String)passedParameters.get(passedParameterName), definedParameters[i], Locale.getDefault());
						passedParameters.put(passedParameterName, fileLocation);
					}
					break;
				}
			}
			if ( !valid )
			{
				XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.parameter.not.defined.ex.fmt.txt"), passedParameterName));
				e.setErrorCode(2000);
				e.setClientFault(true);
				throw e;
			}
		}

		// Do stream verification.
		Map<String, OutputStreamerInterface> passedStreams = _command.getStreams();
		// A passed stream is accepted when its name equals a defined data source's fileref,
		// ignoring case.
		List<GenericStream> definedStreams = Util.getDataSources(SPManager);
		Iterator<String> passedStreamsIter = passedStreams.keySet().iterator();
		while ( passedStreamsIter.hasNext() )
		{
			String passedStreamName = passedStreamsIter.next();
			valid = false;
			Iterator<GenericStream> definedStreamsIter = definedStreams.iterator();
			while ( definedStreamsIter.hasNext() )
			{
				GenericStream definedStream = definedStreamsIter.next();
				if ( passedStreamName.equalsIgnoreCase(definedStream.getFileref()) )
				{
					valid = true;
					break;
				}
			}
			if ( !valid )
			{
				XMLAException e = new XMLAException(MessageFormat.format(rb.getString("Execute.stream.not.defined.ex.fmt.txt"), passedStreamName));
				e.setErrorCode(2000);
				e.setClientFault(true);
				throw e;
			}
		}

		// Propagate the content type through _XMLSCHEMA unless it is None.
		if ( _properties.getContentType() != XMLAConstants.CONTENT_TYPE_NONE )
		{
			try
			{
				// For any content type other than None its name is passed as the schema macro
				// value; for example, Data gives "Data". A rejected value is rethrown as a
				// WSException.
				sp.setParameterValue(XMLAConstants.SCHEMA_MACRO, _properties.getContentTypeAsString());
			}
			catch (InvalidPromptValueException e)
			{
				throw new WSException(e);
			}
		}

		// Finally make the call to execute the stored process
		ExecuteSPCommon executor = new ExecuteSPCommon(_configProps, _informationService);
		// Empty, because source and target tables were rejected above.
		Map<String, SourceTable> sourceTableMap = new HashMap<String, SourceTable>(0);
		Map<String, TargetTable> targetTableMap = new HashMap<String, TargetTable>(0);

		executor.execute(executionBag, passedParameters, passedStreams, true, sourceTableMap, targetTableMap);
		// The execution object is read from the bag after the call has run.
		Execution2Interface execution = executionBag.getExecutionObject();
		// The _WEBOUT stream is returned unread and unclosed, so the caller owns it.
		resultStream = execution.getInputStream("_WEBOUT");

		return resultStream;
	}
}
