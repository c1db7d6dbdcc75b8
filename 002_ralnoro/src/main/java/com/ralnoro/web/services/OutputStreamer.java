/*
 * Writes one stored payload to an output stream exactly once. Each public constructor fills one
 * source: an XML element, a text node, a data handler or a byte array. The third constructor
 * resolves its text either as inline base64 or as an attachment reference. stream checks the
 * sources in a fixed order, copies or decodes the first one that is set, nulls it, and always
 * closes the given stream. A second call therefore writes nothing, but it still closes the stream
 * it is given.
 */
package com.ralnoro.web.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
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
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.ws.mime.Attachment;
import org.springframework.ws.soap.axiom.AxiomSoapMessage;

/**
 * Responsible for streaming (reading) the
 * content of a DataSource into an OutputStream.
 */

public class OutputStreamer implements OutputStreamerInterface {

	/**
	 * Used only to label debug output and exception messages.
	 */
	private String _name;
	/**
	 * At most one of these four source fields is set by any constructor, and stream clears the one
	 * it writes.
	 */
	private OMElement _streamElement;
	private OMText _streamText;
	private DataHandler _streamDataHandler;
	private byte[] _streamBytes;
	/**
	 * Chunk size for copying input streams; each chunk is written and flushed before the next
	 * read.
	 */
	private final static int READ_BUFFER_LEN = 8192; // 8K read buffer
	/**
	 * Holds the message patterns for the exceptions thrown while resolving attachments.
	 */
	private static ResourceBundle rb = RBHelper.getBundle(OutputStreamer.class);
	/**
	 * Only stored and returned; stream does not consult it.
	 */
	private String _contentType;
	private static final Logger LOG = Logger.getLogger(OutputStreamer.class);
	
	/**
	 * Shared by every public constructor so that the name is always set.
	 */
	private OutputStreamer(String name) {
		_name = name;
	}
	
	public OutputStreamer(String name, OMElement streamElement) {
		this(name);
		_streamElement = streamElement;
	}
	
	public OutputStreamer(String name, OMText streamText) {
		this(name);
		_streamText = streamText;
	}
	
	public OutputStreamer(String name, OMText streamText, AxiomSoapMessage attachmentMsg) throws WSException {
		this(name);
		String strValue;

		// Only the first occurrence of "cid:" counts; whatever precedes it is ignored.
		int i = streamText.getText().indexOf("cid:");
		if (i == -1) {
			//  We might have found the streamText.getText() to contain
			//  the actual content (binary data) because the content
			//  is small enough to not warrant attachment.
			if (streamText.getText().length() > 0) {
				strValue = streamText.getText();

				//  Get the encoding character set from the undertlying
				//  Axiom message.  Use it to convert the string value
				//  back into a raw-byte array.  If the encoding character
				//  set from th Axiom message is not supported, then simply
				//  use the default.
				try {
					// The payload is base64 text, so it is turned back into bytes with the
					// message's own charset, or UTF-8 when no message is given, before decoding.
					String encodingCharSet = attachmentMsg != null ? attachmentMsg.getAxiomMessage().getCharsetEncoding() : "UTF-8";
					byte[] rawBase64Data = strValue.getBytes(encodingCharSet);
					_streamBytes = Base64.decodeBase64(rawBase64Data);
				} catch (UnsupportedEncodingException e) {
					// An unsupported charset name falls back to the platform default charset
					// instead of failing.
					byte[] rawBase64Data = strValue.getBytes();
					_streamBytes = Base64.decodeBase64(rawBase64Data);
				}
			} else {
				// Empty text with no content reference is a client error with code 2000.
				WSException e = new WSException(MessageFormat.format(
						rb.getString("OutputStreamer.stream.no.attachment.ex.fmt.txt"), name));
				e.setErrorCode(2000);
				e.setClientFault(true);
				throw e;
			}
		} else {
		    // For example, "cid:part1" yields the content id "part1", which is then looked up
		    // among the message attachments.
		    String cid = streamText.getText().substring(i + "cid:".length());
		    Attachment attachment = attachmentMsg.getAttachment(cid);
		    DataHandler dh = attachment != null ? attachment.getDataHandler() : null;
		    if (dh != null) {
		    	_streamDataHandler = dh;
		    } else {
				// A missing attachment, or one without a data handler, raises an exception without
				// an error code or client-fault flag.
				throw new WSException(MessageFormat.format(
						rb.getString("OutputStreamer.stream.receive.attachment.failed.ex.fmt.txt"),
						new Object[] {cid, name}));
		    }
		}
	}
	
	public OutputStreamer(String name, DataHandler streamDataHandler) {
		this(name);
		_streamDataHandler = streamDataHandler;
	}
	
	public OutputStreamer(String name, byte[] streamBytes) {
		this(name);
		_streamBytes = streamBytes;
	}
	
	@Override
	public void setContentType(String contentType) {
		_contentType = contentType;
	}
	
	@Override
	public String getContentType() {
		return _contentType;
	}
	
	@Override
	public void stream(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				boolean debug = LOG.isDebugEnabled();
				OMNode contentNode;
				OMText contentText;
				
				if (debug)
					LOG.debug("Streaming input for '" + _name + "' stream:");
				if (_streamElement != null) {
					// The text parts of an element payload go out as UTF-8 through this writer,
					// which is flushed after each write so its bytes precede anything written
					// later by other wrappers.
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(outputStream, "UTF-8"));
					// Stays true until the first child element, escaped-XML text or other non-text
					// node; while true, leading text is examined rather than copied.
					boolean start = true;
					// Running byte offset passed to the hex dump so that successive log lines show
					// continuous positions.
					int cumlen = 0;
					for (Iterator<OMNode> contentIter = _streamElement.getChildren(); contentIter.hasNext(); ) {
						contentNode = contentIter.next();
						if (contentNode instanceof OMElement) {
							if (start) {
								// The declaration is emitted only before the first child element,
								// because start is cleared after it.
								writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
								writer.flush();
							}
							// Child XML elements are serialized directly
							// to the OutputStream.  The XML element children
							// were already parsed from the incoming XML
							// so this prevent double parsing via getText().
							contentNode.serialize(writer);
							if (debug) {
								// Only in debug mode, the node is serialized a second time into a
								// string so that its bytes can be logged.
								StringWriter stringWriter = new StringWriter();
								contentNode.serialize(stringWriter);
								byte[] buf = stringWriter.toString().getBytes("UTF-8");
								LOG.debug(Util.printHexChars(
										_name,
										buf,
										buf.length,
										cumlen));
								cumlen+=buf.length;
							}
							start = false;
						}
						else if (contentNode instanceof OMText) {
							contentText = (OMText)contentNode;
							// Once content has started, text nodes, including whitespace, are
							// copied verbatim.
							if (!start) {
								writer.write(contentText.getText());
								writer.flush();
								if (debug) {
									byte[] buf = contentText.getText().getBytes("UTF-8");
									LOG.debug(Util.printHexChars(
											_name,
											buf,
											buf.length,
											cumlen));
									cumlen+=buf.length;
								}
							}
							else {
								if (contentText.getText().trim().length() == 0) {
									// According to XML, leading blanks will be
									// disgarded, so ignore them here.
									if (debug)
										LOG.debug("Ignore beginning white space.");
									continue;
								}
								else {
									if (contentText.getText().trim().startsWith("<")) {
										// Escaped XML text is written out
										// as is, without surrounding blanks;
										// text that follows is more of it.
										writer.write(contentText.getText().trim());
										writer.flush();
										start = false;
										if (debug) {
											byte[] buf = contentText.getText().trim()
													.getBytes("UTF-8");
											LOG.debug(Util.printHexChars(
													_name, buf, buf.length));
										}
									}
									else {
										// Anything else is treated as base64
										// encoded binary content and decoded here.
										BufferedOutputStream bos = new BufferedOutputStream(outputStream);
										bos.write(Base64.decodeBase64(contentText.getText().getBytes("UTF-8")));
										bos.flush();
										if (debug) {
											byte[] buf = 
												Base64.decodeBase64(contentText.getText().getBytes("UTF-8"));
											LOG.debug(Util.printHexChars(
													_name, buf, buf.length));
										}
									}
								}
							}
						}
						else {
							// Other node kinds write nothing but end the leading phase, so any
							// later text is copied verbatim.
							start = false;
						}
					}
	
					// Clearing the source makes the streamer one-shot.
					_streamElement = null;
				}
				else if (_streamText != null) {
					BufferedOutputStream bos = new BufferedOutputStream(outputStream);
					// An optimized text node carries its binary in a data handler, which is copied
					// raw; otherwise the node holds base64 text.
					if (_streamText.isOptimized()) {
						DataHandler dh =  (DataHandler)_streamText.getDataHandler();
						if (dh != null) {
							InputStream inputStream = dh.getDataSource().getInputStream();
							if (inputStream != null) {
								try {
									BufferedInputStream bis = new BufferedInputStream(inputStream);
									byte[] buf = new byte[READ_BUFFER_LEN];
									int len;
									int cumlen = 0;
									while ((len = bis.read(buf, 0, READ_BUFFER_LEN)) != -1) {
										bos.write(buf, 0, len);
										bos.flush();
										if (debug) {
											LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
											cumlen += len;
										}
									}
								}
								finally {
									try {
										inputStream.close();
									}
									catch (IOException e) {
										// TODO Log this exception or send to user.
										e.printStackTrace();
									}
								}
							}
						}
					}
					else { 
						// Adjacent text siblings are joined before decoding because a large base64
						// value can be split across several nodes, and decoding the pieces
						// separately could break at non-boundaries.
						StringBuilder base64string = new StringBuilder(_streamText.getText());
						OMText next;
						for (OMNode n = _streamText.getNextOMSibling();
								n instanceof OMText;
								n = ((OMText) n).getNextOMSibling()) {
							next = (OMText)n;
							base64string.append(next.getText());
						}
						byte[] decodedBytes = Base64.decodeBase64(base64string.toString());
						bos.write(decodedBytes);
						bos.flush();
						if (debug) {
							LOG.debug(
									Util.printHexChars(_name, decodedBytes, decodedBytes.length));
						}
					}
	
					_streamText = null;
				}
				else if (_streamDataHandler != null) {
					// Copies the data handler's stream in chunks, closing the input even if a
					// write fails.
					final InputStream inputStream = _streamDataHandler.getInputStream();
					if (inputStream != null) {
						try {
							BufferedInputStream bis = new BufferedInputStream(inputStream);
							BufferedOutputStream bos = new BufferedOutputStream(outputStream);
							byte[] buf = new byte[READ_BUFFER_LEN];
							int len;
							int cumlen = 0;
							while ((len = bis.read(buf, 0, READ_BUFFER_LEN)) != -1) {
								bos.write(buf, 0, len);
								bos.flush();
								if (debug) {
									LOG.debug(Util.printHexChars(_name, buf, len, cumlen));
									cumlen += len;
								}
							}
						}
						finally {
							try {
								inputStream.close();
							}
							catch (IOException e) {
								// TODO Log this exception or send to user.
								e.printStackTrace();
							}
						}
					}
						// The handler is cleared even when it supplied no stream, so the next call
						// writes nothing.
						_streamDataHandler = null;
				}
				else if (_streamBytes != null) {
					BufferedOutputStream bos = new BufferedOutputStream(outputStream);
					bos.write(_streamBytes);
					bos.flush();
					if (debug)
						LOG.debug(Util.printHexChars(_name, _streamBytes, _streamBytes.length));
	
					// The byte array is written in full and then released.
					_streamBytes = null;
				}
			}
			catch(IOException ioe) {
				// TODO Log this exception or send to user.
				ioe.printStackTrace();
			} catch (XMLStreamException e) {
				// TODO Log this exception or send to user.
				e.printStackTrace();
			} finally {
				try {
					// The caller's stream is closed on every path once it is non-null, including
					// after errors or when no source is left.
					outputStream.close();
				}
				catch (IOException e) {
					// TODO Log this exception or send to user.
					e.printStackTrace();
				}
			}
		}
	}
}
