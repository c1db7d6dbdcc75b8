package com.ralnoro.web.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data target that keeps the data in memory.
 */
public class ByteBackedDataTarget implements DataTargetInterface {

	private String contentType;
	private byte[] data = new byte[0];

	/**
	 * @param name the name of the output (its callers keep the target under that name)
	 */
	public ByteBackedDataTarget(String name) {
	}

	/**
	 * Reads the stream to its end and keeps its bytes.
	 */
	public void consume(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = inputStream.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		data = out.toByteArray();
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}
}
