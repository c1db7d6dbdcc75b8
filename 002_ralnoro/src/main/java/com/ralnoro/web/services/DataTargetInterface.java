package com.ralnoro.web.services;

import java.io.InputStream;

/**
 * A named output of a stored process (the _WEBOUT stream or a data target)
 * held after the execution, with its content type.
 */
public interface DataTargetInterface {

	/**
	 * @return the content type of the data, or null if none was given
	 */
	public String getContentType();

	/**
	 * @return a new stream over the data on each call
	 */
	public InputStream getInputStream();
}
