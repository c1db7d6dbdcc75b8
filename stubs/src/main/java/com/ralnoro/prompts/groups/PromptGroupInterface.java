// Stand-in for the maker's prompt group: the ordered prompt definitions of a stored process.
package com.ralnoro.prompts.groups;

import com.ralnoro.prompts.definitions.PromptDefinitionInterface;
import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

public interface PromptGroupInterface {
	/** The prompt definitions; with true also those of nested groups (the stand-in has no nesting). */
	List<PromptDefinitionInterface> getPromptDefinitions(boolean includeNested) throws RemoteException, ServiceException;
}
