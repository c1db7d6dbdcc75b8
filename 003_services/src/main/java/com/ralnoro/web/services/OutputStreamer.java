/*
 * Writes one named stream of content to a caller's OutputStream from a single source picked by the
 * constructor: an XML element, a text node, an attachment data handler, or raw bytes. The
 * constructor that takes a SOAP message turns a "cid:" reference into that attachment's data
 * handler, and turns any other non-empty text into Base64-decoded bytes. stream checks the sources
 * in a fixed order (element, text, handler, bytes) and writes the first one that is set. It then
 * clears that field, so a second call writes nothing. It closes the given stream in all cases, and
 * prints IO and XML errors instead of throwing them.
 */
package com.ralnoro.web.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.ws.mime.Attachment;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

public class OutputStreamer implements OutputStreamerInterface {
	private String _name;
	private OMElement _streamElement;
	private OMText _streamText;
	private DataHandler _streamDataHandler;
	private byte[] _streamBytes;
	/**
	 * Chunk size, 8 KiB, used when copying a data handler's input stream to the output.
	 */
	private static final int READ_BUFFER_LEN=8*1024;
	private static ResourceBundle rb = RBHelper.getBundle(OutputStreamer.class);
	private String _contentType;
	// log4j logger
	private static final Logger LOG = LogManager.getLogger(OutputStreamer.class);
	
	private OutputStreamer(String name) {
		_name=name;
	}
	
	public OutputStreamer(String name, OMElement streamElement) {
		this(name);
		_streamElement=streamElement;
	}
	
	public OutputStreamer(String name, OMText streamText) {
		this(name);
		_streamText=streamText;
	}
	
	public OutputStreamer(String name, OMText streamText, AxiomSoapMessage attachmentMsg) throws WSException {
		this(name);
		int i;
		// Everything after the first "cid:" is the attachment content id, so "cid:part1" gives
		// "part1". Text without "cid:" must be inline Base64; empty text is a client fault with
		// error code 2000.
		if ((i=streamText.getText().indexOf("cid:"))==-1) {
			if (streamText.getText().length()<=0) {
				WSException e = new WSException(MessageFormat.format(rb.getString("OutputStreamer.stream.no.attachment.ex.fmt.txt"),name));
				e.setErrorCode(2000);
				e.setClientFault(true);
				throw e;
			} else {
				try { // decode with charset encoding
					// The Base64 text is read as bytes in the message's charset, or in UTF-8 when
					// no message is given.
					_streamBytes = Base64.decodeBase64((streamText.getText()
							.getBytes(attachmentMsg!=null ? attachmentMsg.getAxiomMessage()
									.getCharsetEncoding() : "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					// An unsupported charset name falls back to the platform default encoding.
					_streamBytes = Base64.decodeBase64((streamText.getText()
							.getBytes()));
				}
			}
		} else {
			String cid=streamText.getText().substring(i+"cid:".length());
			// On the "cid:" path attachmentMsg must not be null, or this call throws a
			// NullPointerException.
			Attachment attachment = attachmentMsg.getAttachment(cid);
			DataHandler dh = attachment!=null ? attachment.getDataHandler() : null;
			if (dh!=null) {
				_streamDataHandler=dh;
			} else {
				// A missing attachment and an attachment without a data handler both end here,
				// with the content id and stream name in the message.
				throw new WSException(MessageFormat.format(rb.getString("OutputStreamer.stream.receive.attachment.failed.ex.fmt.txt"),cid,name));
			}
		}
	}
	
	public OutputStreamer(String name, DataHandler streamDataHandler) {
		this(name);
		_streamDataHandler=streamDataHandler;
	}
	
	public OutputStreamer(String name, byte[] streamBytes) {
		this(name);
		_streamBytes=streamBytes;
	}
	
	public void setContentType(String contentType) {
		this._contentType=contentType;
	}
	
	public String getContentType() {
		return _contentType;
	}
	
	public void stream(OutputStream outputStream) {
		if (outputStream!=null) {
			try {
				boolean debug = LOG.isDebugEnabled();
				if (debug)
					LOG.debug("Streaming input for '" + _name + "' stream:");
				if (_streamElement!=null) {
					XMLOutputFactory  xmlOutFact   = XMLOutputFactory.newInstance();
					XMLStreamWriter   writer =
						xmlOutFact.createXMLStreamWriter(new OutputStreamWriter(outputStream, "UTF-8"));
					
					// start stays true until the first child element is written. Before that,
					// leading text children are handled as a whole payload rather than as XML
					// content.
					boolean start=true;
					OMText contentText;
					int cumlen=0;
					
					for (Iterator<OMNode> contentIter=_streamElement.getChildren();contentIter.hasNext();) {
						OMNode contentNode=contentIter.next();
						if (contentNode instanceof OMElement) {
							if (start) {
								// The XML declaration is written only once, before the first
								// element.
								writer.writeStartDocument("UTF-8", "1.0");
								writer.flush();
							}
							contentNode.serialize(writer);
							if (debug) {
								// Debug only: the element is serialized a second time into a
								// string for the hex dump. cumlen keeps the running byte offset
								// across dumps.
								StringWriter stringWriter = new StringWriter();
								contentNode.serialize(xmlOutFact.createXMLStreamWriter(stringWriter));
								byte[] buf=stringWriter.toString().getBytes("UTF-8");
								LOG.debug(Util.printHexChars(_name, buf, buf.length, cumlen));
								cumlen+=buf.length;
							}
							start=false;
						} else if (contentNode instanceof OMText){
							contentText=(OMText)contentNode;
							// Text that comes after an element is written as escaped character
							// data.
							if (!start) {
								writer.writeCharacters(contentText.getText());
								writer.flush();
								if (debug) {
									byte[] buf=contentText.getText().getBytes("UTF-8");
									LOG.debug(Util.printHexChars(_name, buf, buf.length, cumlen));
									cumlen+=buf.length;
								}
								start=false;
							} else if (contentText.getText().trim().length()==0) {
								if (debug)
									LOG.debug("Ignore beginning white space.");
							} else if (contentText.getText().trim().startsWith("<")) {
								// escaped xml text - write it as is
								outputStream.write(contentText.getText().trim().getBytes("UTF-8"));
								writer.flush();
								if (debug) {
									byte[] buf=contentText.getText().trim().getBytes("UTF-8");
									LOG.debug(Util.printHexChars(_name, buf, buf.length));
								}
								// leading text holds the whole stream
								break;
							} else {
								BufferedOutputStream bos = new BufferedOutputStream(outputStream);
								bos.write(Base64.decodeBase64(contentText.getText().getBytes("UTF-8")));
								bos.flush();
								if (debug) {
									byte[] buf=Base64.decodeBase64(contentText.getText().getBytes("UTF-8"));
									LOG.debug(Util.printHexChars(_name, buf, buf.length));
								}
								// leading text holds the whole stream
								break;
							}
						} else {
							// Any other node type, such as a comment, also ends the leading-text
							// phase.
							start=false;
						}
					}
					// Clearing the source makes a later call to stream write nothing.
					_streamElement=null;
				} else if (_streamText!=null) {
					BufferedOutputStream bos = new BufferedOutputStream(outputStream);
					// Optimized text carries a data handler, whose stream is copied in 8 KiB
					// chunks. Plain text is joined with the text siblings that follow it before
					// decoding, because Base64 may be split across nodes; for example "SGVs" +
					// "bG8=" decodes to "Hello".
					if (_streamText.isOptimized()) {
						DataHandler dh = _streamText.getDataHandler();
						if (dh!=null) {
							InputStream inputStream = dh.getDataSource().getInputStream();
							if (inputStream!=null) {
								try {
									BufferedInputStream bis = new BufferedInputStream(inputStream);
									byte[] buf = new byte[READ_BUFFER_LEN];
									int len;
									int cumlen=0;
									while ((len = bis.read(buf, 0, READ_BUFFER_LEN))!=-1) {
										bos.write(buf, 0, len);
										// Flushing after every chunk pushes each chunk on to the
										// underlying stream as it is read.
										bos.flush();
										if (debug) {
											LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
											cumlen+=len;
										}
								    }
								} finally {
									// The input stream is closed even when a read or write fails.
									try {
										inputStream.close();
									} catch (IOException e) {
										e.printStackTrace();
									} // try-catch (inputStream.close)
								} // try-finally
							}
						}
					} else {
						StringBuilder base64string = new StringBuilder(_streamText.getText());
						OMNode sibling=_streamText;
						while ((sibling=sibling.getNextOMSibling()) instanceof OMText) {
							base64string.append(((OMText)sibling).getText());
						}
						byte[] decodedBytes = Base64.decodeBase64(base64string.toString());
						
						bos.write(decodedBytes);
						bos.flush();
						if (debug) {
							LOG.debug(Util.printHexChars(_name, decodedBytes, decodedBytes.length));
						}
					}
					_streamText=null;
				} else if (_streamDataHandler!=null) {
					// Same chunked copy as the optimized-text path, but the stream comes directly
					// from the data handler.
					InputStream inputStream = _streamDataHandler.getInputStream();
					if (inputStream!=null) {
						try {
							BufferedInputStream bis = new BufferedInputStream(inputStream);
							BufferedOutputStream bos = new BufferedOutputStream(outputStream);
							byte[] buf = new byte[READ_BUFFER_LEN];
							int len;
							int cumlen=0;
							while ((len = bis.read(buf, 0, READ_BUFFER_LEN))!=-1) {
								bos.write(buf, 0, len);
								bos.flush();
								if (debug) {
									LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
									cumlen+=len;
								}
						    }
						} finally {
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							} // try-catch (inputStream.close)
						} // try-finally
					}
					_streamDataHandler=null;
				} else if (_streamBytes!=null) {
					BufferedOutputStream bos = new BufferedOutputStream(outputStream);
					bos.write(_streamBytes);
					bos.flush();
					if (debug) {
						LOG.debug(Util.printHexChars(_name, _streamBytes, _streamBytes.length));
					}
					_streamBytes=null;
				}
			} catch (IOException ioe) {
				// Failures are only printed, so the caller cannot tell a complete stream from a
				// partial one.
				ioe.printStackTrace();
			} catch (XMLStreamException e) {
				e.printStackTrace();
			} finally {
				try {
					// The caller's stream is closed here whether or not writing succeeded, so it
					// cannot be reused after stream returns.
					outputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}
}
