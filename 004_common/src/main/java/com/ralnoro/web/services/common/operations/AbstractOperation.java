package com.ralnoro.web.services.common.operations;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.web.services.common.WebServiceInfo;
import com.ralnoro.web.services.common.WebServiceMaker;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This provides the basic interface shared by all operations that will be having Web Services done on them.
 */
public abstract class AbstractOperation
{
	/**
	 * Holds the outcome of the last run(); it stays null until run() has finished at least once.
	 */
	protected WebServiceInfo wsInfo;
	protected OperationState returnedState;
	private WebServiceMaker wsm;
	private DeployedComponent wsmDeployedComponent;
	
	public AbstractOperation(WebServiceInfo info)
	{
		wsInfo = info;
	}
	
	public AbstractOperation(DeployedComponent wsmDC, WebServiceInfo info)
	{
		wsmDeployedComponent = wsmDC;
		wsInfo = info;
	}
	
	/**
	 * Get an instance of a WebServiceMaker object. Used by all operations to perform their business. The
	 * maker is created once, from the deployed component if one was given, otherwise from the maker URL.
     *
     * @return A WebServiceMaker object that will give you access to the methods to perform web service operations.
	 */
	protected WebServiceMaker getWebServiceMaker() throws MalformedURLException
	{
		// The maker is built on the first call and reused by later calls on the same operation.
		if (wsm == null)
		{
			if (wsmDeployedComponent != null)
			{
				wsm = new WebServiceMaker(wsmDeployedComponent);
			}
			else
			{
				// A bad maker URL throws MalformedURLException and leaves wsm null, so the next
				// call tries again.
				wsm = new WebServiceMaker(new URL(wsInfo.getWebServiceMakerUrl()));
			}
		}
		return wsm;
	}
	
	/**
	 * Call this to get the state of the operation.
	 * 
	 * @return An OperationState object describing what happened.
	 */
	public OperationState getResultState()
	{
		return returnedState;
	}
}
