/*
 * Streams content into an output stream and carries its content type.
 */
package com.ralnoro.web.services;

import java.io.OutputStream;

public interface OutputStreamerInterface {
	public void setContentType(String contentType);
	
	public String getContentType();
	
	public void stream(OutputStream outputStream);
}
