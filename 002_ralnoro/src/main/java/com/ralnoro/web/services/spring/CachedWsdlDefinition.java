package com.ralnoro.web.services.spring;

import java.util.Calendar;

import javax.xml.transform.Source;

import org.springframework.ws.wsdl.WsdlDefinition;

/**
 * An implementation of {@link WsdlDefinition} that adds caching capabilities, using a given
 * timestamp as part of its state.
 */
public class CachedWsdlDefinition implements WsdlDefinition {

	protected WsdlDefinition delegate;

	protected long timestamp;

	/**
	 * @return the delegate
	 */
	public WsdlDefinition getDelegate() {
		return this.delegate;
	}

	/**
	 * @param delegate the delegate to set
	 */
	public void setDelegate(WsdlDefinition delegate) {
		// Wrapping itself would make getSource, equals and hashCode recurse without end.
		if (delegate == this) {
			throw new IllegalArgumentException("Cannot use self as delegate");
		}
		this.delegate = delegate;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Constructor, sets the current time as state.
	 * @param delegate The instance of WsdlDefinition to wrap.
	 */
	public CachedWsdlDefinition(WsdlDefinition delegate) {
		// The timestamp is the creation time in epoch milliseconds. MessageDispatcherServlet
		// reports it as the WSDL's last-modified time.
		this(delegate, Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Primary constructor, with a given delegate and timestamp.
	 * @param delegate The instance of WsdlDefinition to wrap.
	 * @param creationTime The timestamp to store.
	 */
	public CachedWsdlDefinition(WsdlDefinition delegate, long creationTime) {
		this.setDelegate(delegate);
		this.setTimestamp(creationTime);
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.ws.wsdl.WsdlDefinition#getSource()
	 */
	public Source getSource() {
		return this.delegate.getSource();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CachedWsdlDefinition) {
			CachedWsdlDefinition other = (CachedWsdlDefinition) obj;
			// Equality and hash depend only on the delegate, so wrappers with different timestamps
			// around equal delegates are equal.
			return this.delegate.equals(other.delegate);
		}
		else if (obj instanceof WsdlDefinition) {
			// A bare WsdlDefinition equal to the delegate also counts as equal to this wrapper.
			return this.delegate.equals(obj);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return this.delegate.hashCode();
	}
}
