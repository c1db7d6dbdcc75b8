/*
 * Holds an attachment's whole content in memory as a byte array and exposes it through the
 * javax.activation DataSource contract. Every constructor chain ends by setting the name, the
 * content type and the bytes, using a default name and text/xml when these are omitted. Streams
 * and readers are read to the end during construction. Strings and reader text are encoded as
 * UTF-8 unless a null encoding selects the platform default. getInputStream then serves the same
 * bytes on every call.
 */
package com.ralnoro.web.services.maker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class DataSource implements javax.activation.DataSource {
		
	// Defaults used when no name or content type is supplied
	private static final String DEFAULT_SOURCE_NAME = "attachment-output";
	private static final String DEFAULT_SOURCE_CONTENT_TYPE = "text/xml";
	private static final int READ_BUFFER_LEN = 8192;
	
	private String _name;
	private String _contentType;
	private byte[] _data;

	// Constructors...lots of them for conversion

	public DataSource( InputStream inputStream ) throws IOException {
		this( DEFAULT_SOURCE_CONTENT_TYPE, inputStream );
	}

	public DataSource( String contentType, InputStream inputStream ) throws IOException {
		this( DEFAULT_SOURCE_NAME, contentType, inputStream );
	}

	public DataSource( String name, String contentType, InputStream inputStream ) throws IOException {
		_name = name;
		_contentType = contentType;
		readData( inputStream );
	}

	public DataSource( byte[] data ) {
		this( DEFAULT_SOURCE_CONTENT_TYPE, data );
	}

	public DataSource( String contentType, byte[] data ) {
		this( DEFAULT_SOURCE_NAME, contentType, data );
	}

	public DataSource( String name, String contentType, byte[] data ) {
		_name = name;
		_contentType = contentType;
		// The caller's array is kept as is, so later changes to it show up in the streams handed
		// out.
		_data = data;
	}

	public DataSource( String data ) throws IOException {
		this( DEFAULT_SOURCE_CONTENT_TYPE, data );
	}

	public DataSource( String contentType, String data ) throws IOException {
		this( DEFAULT_SOURCE_NAME, contentType, data );
	}

	public DataSource( String name, String contentType, String data ) throws IOException {
		this( name, contentType, "UTF-8", data );
	}
	
	public DataSource( String name, String contentType, String encoding, String data ) throws IOException {
		_name = name;
		_contentType = contentType;
		if ( encoding == null ) {
			// A null encoding falls back to the platform default charset, so the resulting bytes
			// can differ between machines.
			_data = data.getBytes();
		} else {
			_data = data.getBytes( encoding );
		}
	}
	
	public DataSource( Reader rdr ) throws IOException {
		this( DEFAULT_SOURCE_CONTENT_TYPE, rdr );
	}
	
	public DataSource( String contentType, Reader rdr ) throws IOException {
		this( DEFAULT_SOURCE_NAME, contentType, rdr );
	}
	
	public DataSource( String name, String contentType, Reader rdr ) throws IOException {
		this( name, contentType, "UTF-8", rdr );
	}
	
	public DataSource( String name, String contentType, String encoding, Reader rdr ) throws IOException {	
		_name = name;
		_contentType = contentType;
		readData( rdr, encoding );
	}

	// Pull out the input stream fully inhaling it...
	private void readData( InputStream inputStream ) throws IOException {
		
		BufferedInputStream bis = new BufferedInputStream( inputStream );
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream( baos );

		int i;
		byte[] data = new byte[READ_BUFFER_LEN];
		
		// Reads at most 8192 bytes at a time until end of stream. For example, a 20000-byte input
		// can arrive as 8192, 8192 and 3616 bytes.
		while ( ( i = bis.read( data, 0, READ_BUFFER_LEN ) ) != -1 ) {
			bos.write( data, 0 , i );
		}
		
		// The buffered stream may still hold the last bytes, so it is flushed before the array is
		// taken.
		bos.flush();
		_data = baos.toByteArray();
		
		try {
			// Closing the buffered wrapper also closes the caller's stream; failures while closing
			// are only printed, not thrown.
			bis.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		
		try {
			bos.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}	
	}
	
	// Pull data out of the reader into string buffer and transform to a byte array
	// based on the respective provided optional encoding...
	private void readData( Reader rdr, String encoding ) throws IOException {
		
		BufferedReader brdr = new BufferedReader( rdr );
		StringBuffer sb = new StringBuffer( READ_BUFFER_LEN ); 
		
		int i;
		char[] data = new char[READ_BUFFER_LEN];
		
		while ( ( i = brdr.read( data, 0, READ_BUFFER_LEN ) ) != -1 ) {
			sb.append( data, 0, i );
		}
		
		// All text is collected before encoding, so a character split across two reads is still
		// encoded as one.
		if ( encoding == null ) {
			_data = sb.toString().getBytes();
		} else {
			_data = sb.toString().getBytes( encoding );
		}
		
		try {
			brdr.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	// This stuff is part of the javax.activation.DataSource interface

	public String getName() {
		return _name;
	}

	public String getContentType() {
		return _contentType ;
	}

	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream over the same bytes, which lets the content be read more
		// than once.
		return new ByteArrayInputStream( _data );
	}

	public OutputStream getOutputStream() throws IOException {
		return null;	
	}
}
