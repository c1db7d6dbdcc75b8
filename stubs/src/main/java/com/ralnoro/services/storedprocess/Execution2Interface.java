// Stand-in for the maker's stored process run: its input streams, status, log, output parameters, output streams
// and result package.
package com.ralnoro.services.storedprocess;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.io.OutputStreamHeaderInterface;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.publish.ResultPackageInterface;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

public interface Execution2Interface {
	int STATUS_RUNNING = 2, STATUS_COMPLETED = 3, STATUS_FAILED = 4, STATUS_ABORTED = 6;

	/** Where the caller writes the data of a source stream; close() ends it. */
	OutputStream getOutputStream(String fileref) throws RemoteException, ServiceException;

	OutputStreamHeaderInterface getOutputStreamHeader(String fileref) throws RemoteException, ServiceException;

	void waitForCompletion() throws RemoteException, InterruptedException;

	/** STATUS_* */
	int getStatus() throws RemoteException;

	/** Log lines from first (1-based); count -1 for all. */
	String readSASLog(int first, int count) throws RemoteException, ServiceException;

	Exception[] getExceptions() throws RemoteException;

	/** SYSCC, SYSMSG or a declared output parameter; null if the program gave it no value. */
	OutputParameterInterface getOutputParameter(String name) throws RemoteException, ServiceException;

	/** The complete output of _WEBOUT or of a target stream (a new stream each call), or null if nothing was written. */
	InputStream getInputStream(String fileref) throws RemoteException, ServiceException;

	InputStreamHeaderInterface getInputStreamHeader(String fileref) throws RemoteException, ServiceException;

	ResultPackageInterface getResultPackage() throws RemoteException, ServiceException;

	void abort() throws RemoteException, ServiceException;

	void destroy() throws RemoteException;
}
