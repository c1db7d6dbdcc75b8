package com.ralnoro.web.services.common.operations;

/**
 * This is used to represent the state of an operation that is returned to the calling object. 
 */
public class OperationState
{
	/**
	 * An exception that was thrown in an operation, if applicable.
	 */
	private Throwable capturedThrowable;

	/**
	 * Whether or not the operation was a success.
	 */
	private boolean wasSuccessful;

	/**
	 * The URL to a new or previous operation's end point.
	 */
	private String url;		
		
	/**
	 * A new state starts as failed, with an empty url and no captured throwable.
	 */
	public OperationState()
	{
		setWasSuccessful(false);
		setUrl("");
	}
	
	/**
	 * Was the operation, well, successful.
	 */
	public void setWasSuccessful(boolean wasSuccessful)
	{
		this.wasSuccessful = wasSuccessful;
	}
	
	/**
	 * Was the operation, well, successful.
	 */
	public boolean wasSuccessful() { return this.wasSuccessful; }
	
	/**
	 * If an exception/error occurred, it will be captured in this throwable.
	 */
	public void setCapturedThrowable(Throwable capturedThrowable)
	{
		// The operations set this only on failure, together with wasSuccessful false.
		this.capturedThrowable = capturedThrowable;
	}
	
	/**
	 * If an exception/error occurred, it will be available via this function.
	 */
	public Throwable getCapturedThrowable()
	{
		return capturedThrowable;
	}
	
	/**
	 * If the operation created a URL, this is used to store such a URI for retrieval later.
	 * 
	 * @param url  The current URL representing an operation.
	 */
	public void setUrl(String url)
	{
		// Null is accepted. The create operation stores null when no URL came back, so callers can
		// get null as well as the empty default.
		this.url = url;
	}
	
	/**
	 * Retrieve a URL on the operation if one is available.
	 * 
	 * @return  The URL if available, an empty string if none was set.
	 */
	public String getUrl()
	{
		return this.url;
	}
}
