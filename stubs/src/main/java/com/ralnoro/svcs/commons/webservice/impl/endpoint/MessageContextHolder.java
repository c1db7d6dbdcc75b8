// Stand-in for the maker's thread-local holder of the Spring-WS message context of the call in progress.
package com.ralnoro.svcs.commons.webservice.impl.endpoint;

import org.springframework.ws.context.MessageContext;

public final class MessageContextHolder {

	private static final ThreadLocal<MessageContext> current = new ThreadLocal<MessageContext>();

	private MessageContextHolder() {
	}

	/** The message context of the SOAP call on this thread, or null outside one. */
	public static MessageContext getMessageContext() {
		return current.get();
	}

	static void setMessageContext(MessageContext messageContext) {
		if (messageContext == null)
			current.remove();
		else
			current.set(messageContext);
	}
}
