// Stand-in for the maker's stored process metadata: what a stored process takes and gives, and how to run it.
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.util.UsageVersion;
import java.rmi.RemoteException;
import java.util.List;

public interface StoredProcessInterface extends MetadataInterface {
	/** Usage version of the 9.2 stored processes (streams only, no data tables). */
	UsageVersion NINETWO_VERSION = new UsageVersion("9.2");

	String getName() throws RemoteException, ServiceException;

	String getEntityKey() throws RemoteException, ServiceException;

	String getDescription() throws RemoteException, ServiceException;

	List<String> getKeywords() throws RemoteException, ServiceException;

	PathUrl getPathUrl() throws RemoteException, ServiceException;

	UsageVersion getUsageVersion() throws RemoteException;

	LogicalServerInterface getServer() throws RemoteException, ServiceException;

	boolean isPackageCapable() throws RemoteException, ServiceException;

	/** True if the program writes _WEBOUT. */
	boolean isStreamCapable() throws RemoteException, ServiceException;

	/** An OMRPromptGroupInterface. */
	Object getPrompt() throws RemoteException, ServiceException;

	List<OutputParameter> getOutputParameters() throws RemoteException, ServiceException;

	/** The streams (9.2 usage version). */
	List<GenericStream> getStreams() throws RemoteException, ServiceException;

	List<DataSourceOrTarget> getDataSourcesAndTargets() throws RemoteException, ServiceException;

	/** A new StoredProcess2Interface that runs this stored process. */
	Object newServiceObject() throws RemoteException, ServiceException;
}
