// Stand-in for the maker's prompt group stored in metadata: gives the prompt group of a stored process.
package com.ralnoro.services.information.metadata.prompt;

import com.ralnoro.prompts.groups.PromptGroupInterface;
import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface OMRPromptGroupInterface {
	PromptGroupInterface getPromptGroup() throws RemoteException, ServiceException;
}
