package com.ralnoro.web.services.common.operations;

import com.ralnoro.metadata.remote.DeployedComponent;
import com.ralnoro.web.services.common.WebServiceInfo;
import com.ralnoro.web.services.common.WebServiceMaker;

import java.net.URL;

/**
 * This is used to create a new web service.
 */
public class CreateWebServiceOperation extends AbstractOperation implements Runnable
{
	
	public CreateWebServiceOperation(WebServiceInfo info)
	{
		super(info);
	}
	
	public CreateWebServiceOperation(DeployedComponent dc, WebServiceInfo info)
	{
		super(dc, info);
	}
	
	public void run()
	{
		// Each run() replaces the previous state with a new one, so only the latest outcome is
		// kept.
		returnedState = createWebService(wsInfo);

	}
	
	/**
	 * This asks the web service maker to create a web service based on the configuration in the webServiceInfo object.
	 * 
	 * @param wsInfo    A Webservice Info object defining the new service to create.
	 * @return A state object containing information about the service, and whether it was created or not.
	 */
	private OperationState createWebService(WebServiceInfo wsInfo)
	{
		OperationState cssRet = new OperationState();
		try
		{
			WebServiceMaker webServiceMaker = this.getWebServiceMaker();					
			// The old service is deleted before the new one is made. If the delete throws, nothing
			// is made and the state reports failure.
			if (wsInfo.isOverwriteExisting())
			{
				webServiceMaker.deleteService(wsInfo.getDeployedWebServiceName(), wsInfo.getUserContext());
			}
			
			String[] keywords = new String[wsInfo.getKeywordListModel().getSize()];
			// Each list entry is cast to String; any other type throws ClassCastException, which
			// is reported below as a failure.
			for (int i = 0; i < keywords.length; i++) keywords[i] = (String)wsInfo.getKeywordListModel().get(i);
			
			URL madeUrl = webServiceMaker.makeWebService(
					wsInfo.getDeployedWebServiceName(), 
					wsInfo.getStoredProcesses(), 
					wsInfo.getDeployedWebServiceNamespace(), 
					keywords, 
					wsInfo.getUserContext(), 
					wsInfo.isPublishMetadata()
			);
			
			// Success is set even when no URL comes back. The url is then null rather than the
			// empty default.
			cssRet.setWasSuccessful(true);
			if (madeUrl != null)
				cssRet.setUrl(madeUrl.toString());
			else
				cssRet.setUrl(null);
		}
		catch (Exception e)
		{
			cssRet.setWasSuccessful(false);
			cssRet.setCapturedThrowable(e);
		} 
		catch (Error e) 
		{
			cssRet.setWasSuccessful(false);
			cssRet.setCapturedThrowable(e);
		}		
		return cssRet;		
	}
}
