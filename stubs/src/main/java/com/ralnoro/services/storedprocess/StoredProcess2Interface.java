// Stand-in for the maker's stored process service object: takes the prompt values and tables of one run and starts it.
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.InvalidPromptValueException;
import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Map;

public interface StoredProcess2Interface {
	String getName() throws RemoteException;

	PromptDefinitionInterface[] getParameters() throws RemoteException;

	boolean isPackageCapable() throws RemoteException, ServiceException;

	/** Sets the values; returns the refused ones (prompt name to error), empty if all were accepted. */
	Map<String, Exception> setParameterValues(Map<String, Object> values) throws RemoteException, ServiceException;

	void setParameterValue(String name, Object value) throws RemoteException, ServiceException, InvalidPromptValueException;

	/** Throws for a required prompt without a value. */
	void validatePromptValues() throws RemoteException, InvalidPromptValueException;

	/** A source table sent by the client: an XML table document. */
	void setInputDataTable(String name, InputStream xml, String member, String xmlLibnameOptions) throws RemoteException, ServiceException;

	/** A source table of a server library. */
	void setInputDataTable(String name, String libname, String member) throws RemoteException, ServiceException;

	/** A target table for the client: the XML table document is written to the stream before the run completes. */
	void setOutputDataTable(String name, OutputStream xml, String member, String xmlLibnameOptions) throws RemoteException, ServiceException;

	/** A target table in a server library. */
	void setOutputDataTable(String name, String libname, String member) throws RemoteException, ServiceException;

	void setSessionFreedOnDestroy(boolean free) throws RemoteException;

	/** Starts the run and returns at once. The arguments are not used by the stand-in. */
	Execution2Interface execute(boolean wait, Object options, boolean debug, Object listener)
			throws RemoteException, ServiceException, ExecutionException;

	void destroy() throws RemoteException;
}
