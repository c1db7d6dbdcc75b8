// Stand-in for the maker's output parameter value of a finished stored process run.
package com.ralnoro.services.storedprocess;

import java.rmi.RemoteException;

public interface OutputParameterInterface {
	String getName() throws RemoteException;

	/** String, Integer, Double or TimeStamp (metadata.OutputParameter.TYPE_*). */
	String getType() throws RemoteException;

	String getStringValue() throws RemoteException;

	/** Integer, Double, java.util.Date, String, or a MissingValues for a missing value. */
	Object getTypedValue() throws RemoteException;

	/** False if the text does not fit the type. */
	boolean isTypedValueValid() throws RemoteException;
}
