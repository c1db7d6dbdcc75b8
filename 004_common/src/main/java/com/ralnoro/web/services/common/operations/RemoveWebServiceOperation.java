/*
 * Deletes the deployed web service named in the WebServiceInfo under its user context, and stores
 * the outcome for getResultState, which stays null until run finishes.
 */
package com.ralnoro.web.services.common.operations;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.web.services.common.WebServiceInfo;
import com.ralnoro.web.services.common.WebServiceMaker;

/**
 * This of course, removes a web service from the manager.
 */
public class RemoveWebServiceOperation extends AbstractOperation implements Runnable
{
	public RemoveWebServiceOperation (WebServiceInfo info)
	{
		super(info);
	}
	
	public RemoveWebServiceOperation (DeployedComponent dc, WebServiceInfo info)
	{
		super(dc, info);
	}
	
	public void run() 
	{
		returnedState = removeWebService();
	}

	private OperationState removeWebService()
	{
		OperationState resultState = new OperationState();
		try
		{			
			// A malformed maker URL throws here and is recorded like any other failure, errors
			// included.
			WebServiceMaker wsm = getWebServiceMaker();
			wsm.deleteService(wsInfo.getDeployedWebServiceName(), wsInfo.getUserContext());

			// The URL stays the constructor's empty string, since deletion sets none.
			resultState.setWasSuccessful(true);
		}
		catch (Throwable e)
		{
			resultState.setWasSuccessful(false);
			resultState.setCapturedThrowable(e);
		}		
		return resultState;
	}

}
