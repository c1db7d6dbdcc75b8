package com.ralnoro.web.services.common.operations;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.web.services.common.WebServiceInfo;
import com.ralnoro.web.services.common.WebServiceMaker;

import java.util.Collections;
import java.util.List;

/**
 * This operation returns a List of web services that are currently handled by the WS manager.
 */
public class ListWebServicesOperation extends AbstractOperation implements Runnable
{
	private List services;
	
	public List getServices()
	{
		// Call only after a successful run. Until then services is null, and unmodifiableList
		// throws NullPointerException.
		return Collections.unmodifiableList(services);
	}
	
	public ListWebServicesOperation(WebServiceInfo info)
	{
		super(info);
	}	
	
	public ListWebServicesOperation(DeployedComponent dc, WebServiceInfo wsi)
	{
		super(dc, wsi);
	}
	
	/**
	 * Trigger the actual web service listing operation.
	 * 
	 * @return An OperationState object describing whether the listing was a success.
	 */
	private OperationState listWebServices()
	{
		OperationState resultState = new OperationState();
		try
		{
			WebServiceMaker webServiceMaker = getWebServiceMaker();
			// If the listing throws, services keeps whatever value it had before.
			services = webServiceMaker.listWebServices(wsInfo.getUserContext());
			resultState.setWasSuccessful(true);
		}
		catch (Exception e)
		{
			resultState.setWasSuccessful(false);
			resultState.setCapturedThrowable(e);			
		}

		return resultState;
	}

	public void run()
	{
		returnedState = listWebServices();
	}
}
