/*
 * Wraps a Cas20ProxyReceivingTicketValidationFilter that is built lazily. Setters collect the
 * settings, and init() checks that the required ones are present. The first doFilter call then
 * builds, configures and initializes the delegate under this object's lock, and later requests
 * reuse it. destroy drops the delegate, so the next request builds a fresh one. The container form
 * of init always throws, so instances have to come from a Spring context.
 */
package com.ralnoro.svcs.security.authentication.filters;

import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.security.authentication.filters.jasig.Cas20ProxyReceivingTicketValidationFilter;
import com.ralnoro.svcs.security.authentication.validation.jasig.Cas20ProxyTicketValidator;
import com.ralnoro.svcs.security.authentication.validation.jasig.HttpClientResponseRetriever;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * <p>A helper class for configuring an instance of Cas20ProxyReceivingTicketValidationFilter.
 * This helper class gets constructed and configured in Spring, then when its filter method is called,
 * it delegates to a Cas20ProxyReceivingTicketValidationFilter object configured with the values in this class.</p>
 */
public final class ProxyReceivingTicketValidationFilter implements Filter {

	private static final Logger _logger = Logger.getLogger (ProxyReceivingTicketValidationFilter.class);

	private UrlGeneratorInterface _urlGenerator;
	private String _casServerUrlPrefix;
	private String _service;
	private String _serviceSuffix;
	/**
	 * These are Boolean rather than boolean so that null can mean "not configured". getFilter
	 * passes each one on only when it is non-null, leaving the delegate's own default otherwise.
	 */
	private Boolean _encodeServiceUrl;
	private Boolean _useSession;
	private Boolean _exceptionOnValidationFailure;
	private Boolean _redirectAfterValidation;
	private TicketValidator _ticketValidator;

	/**
	 * The default cleanup interval is 60000 ms, one minute, and is always passed to the delegate.
	 */
	private int _millisBetweenCleanUps = 60000;
	private TimerTask _timerTask;
	private Timer _timer;
	private ProxyGrantingTicketStorage _proxyGrantingTicketStorage;
	private String _proxyReceptorUrl;

	/**
	 * Built on first use by getFilter and cleared by destroy; both methods hold this object's lock
	 * while touching it.
	 */
	private Filter _filter;

	protected void setFilter (Filter filter) {
		_filter = filter;
	}

	public ProxyReceivingTicketValidationFilter () {
		// Unlike the other Boolean options, this one starts as FALSE rather than null, so the
		// delegate is explicitly told not to throw on validation failure unless the setter changes
		// it.
		this._exceptionOnValidationFailure = Boolean.FALSE;
	}

	/**
	 * Synchronized with getFilter, so a delegate that is still being built cannot be destroyed
	 * midway. After destroy, the next request creates a new delegate.
	 */
	public synchronized void destroy () {
		if (_filter != null) {
			_logger.debug ("destroying ticket validation filter");
			_filter.destroy ();
			_filter = null;
		}
	}

	public void doFilter (ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		getFilter ().doFilter (servletRequest, servletResponse, filterChain);
	}

	public void init (FilterConfig filterConfig) throws ServletException {
		// Initialization driven by the container fails on purpose: every setting arrives through
		// setters, which a plain web.xml declaration cannot call.
		throw new IllegalStateException ("ProxyReceivingTicketValidationFilter must be configured in a Spring application context.");
	}

	/**
	 * Only checks the required settings; the delegate is created later, on the first request.
	 * Either a server URL prefix or a URL generator must be given, and either a full service or a
	 * service suffix.
	 */
	public void init() {
		CommonUtils.assertTrue (CommonUtils.isNotBlank(this._casServerUrlPrefix) || this._urlGenerator != null, "casServerUrlPrefix or urlGenerator must be set");
		CommonUtils.assertTrue (CommonUtils.isNotBlank(this._service) || CommonUtils.isNotBlank(this._serviceSuffix) , "service or serviceSuffix must be set");
	}

	public void setUrlGenerator(UrlGeneratorInterface urlGenerator) {
		this._urlGenerator = urlGenerator;
	}

	public void setCasServerUrlPrefix(final String casServerUrlPrefix) {
		this._casServerUrlPrefix = casServerUrlPrefix;
	}

	public void setService(final String service) {
		this._service = service;
	}

	public void setServiceSuffix(final String serviceSuffix) {
		this._serviceSuffix = serviceSuffix;
	}

	public void setEncodeServiceUrl(final boolean encodeServiceUrl) {
		this._encodeServiceUrl = encodeServiceUrl;
	}

	public void setUseSession(final boolean useSession) {
		this._useSession = useSession;
	}

	public void setExceptionOnValidationFailure(final boolean exceptionOnValidationFailure) {
		this._exceptionOnValidationFailure = exceptionOnValidationFailure;
	}

	public void setRedirectAfterValidation(final boolean redirectAfterValidation) {
		this._redirectAfterValidation = redirectAfterValidation;
	}

	public void setTicketValidator(final TicketValidator ticketValidator) {
		this._ticketValidator = ticketValidator;
	}

	public void setMillisBetweenCleanUps(final int millisBetweenCleanUps) {
		this._millisBetweenCleanUps = millisBetweenCleanUps;
	}

	public void setTimerTask(TimerTask timerTask) {
		this._timerTask = timerTask;
	}

	public void setTimer(Timer timer) {
		this._timer = timer;
	}

	public void setProxyGrantingTicketStorage(ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
		this._proxyGrantingTicketStorage = proxyGrantingTicketStorage;
	}

	public void setProxyReceptorUrl(final String proxyReceptorUrl) {
		this._proxyReceptorUrl = proxyReceptorUrl;
	}

	protected synchronized Filter getFilter () {
		if (_filter == null) {
			Cas20ProxyReceivingTicketValidationFilter filter = new Cas20ProxyReceivingTicketValidationFilter ();
			// An explicit prefix wins even when a generator is also set; the generator is
			// consulted only when the prefix is null.
			String casUrl = _casServerUrlPrefix != null ? _casServerUrlPrefix : _urlGenerator.generateInternalUrl ("Logon Manager 9.4", "", "");
			// Without an explicit service, the service URL is derived from the server URL, so a
			// prefix "P" with suffix "/s" gives "P/s".
			String service = _service != null ? _service : casUrl + _serviceSuffix;
			_logger.debug ("creating ticket validation filter: casUrl=" + casUrl + " service=" + service);
			filter.setService (service);
			_logger.debug ("creating ticket validation filter: millisBetweenCleanUps=" + _millisBetweenCleanUps);
			filter.setMillisBetweenCleanUps (_millisBetweenCleanUps);

			TicketValidator ticketValidator = _ticketValidator;
			// This default validator applies only when none was injected. It validates against the
			// same server URL, fetches responses through HttpClientResponseRetriever and accepts
			// tickets relayed by any proxy.
			if (ticketValidator == null) {
				Cas20ProxyTicketValidator casValidator = new Cas20ProxyTicketValidator (casUrl);
				casValidator.setResponseRetriever (new HttpClientResponseRetriever ());
				casValidator.setAcceptAnyProxy (true);
				ticketValidator = casValidator;
			}

			_logger.debug ("creating ticket validation filter: ticketValidator=" + ticketValidator);
			filter.setTicketValidator (ticketValidator);
			if (_encodeServiceUrl != null) {
				_logger.debug ("creating ticket validation filter: encodeServiceUrl=" + _encodeServiceUrl);
				filter.setEncodeServiceUrl (_encodeServiceUrl);
			}
			if (_useSession != null) {
				_logger.debug ("creating ticket validation filter: useSession=" + _useSession);
				filter.setUseSession (_useSession);
			}
			if (_exceptionOnValidationFailure != null) {
				_logger.debug ("creating ticket validation filter: exceptionOnValidationFailure=" + _exceptionOnValidationFailure);
				filter.setExceptionOnValidationFailure (_exceptionOnValidationFailure);
			}
			if (_redirectAfterValidation != null) {
				_logger.debug ("creating ticket validation filter: redirectAfterValidation=" + _redirectAfterValidation);
				filter.setRedirectAfterValidation (_redirectAfterValidation);
			}
			if (_timerTask != null) {
				_logger.debug ("creating ticket validation filter: timerTask=" + _timerTask);
				filter.setTimerTask (_timerTask);
			}
			if (_timer != null) {
				_logger.debug ("creating ticket validation filter: timer=" + _timer);
				filter.setTimer (_timer);
			}
			if (_proxyGrantingTicketStorage != null) {
				_logger.debug ("creating ticket validation filter: proxyGrantingTicketStorage=" + _proxyGrantingTicketStorage);
				filter.setProxyGrantingTicketStorage (_proxyGrantingTicketStorage);
			}
			if (_proxyReceptorUrl != null) {
				_logger.debug ("creating ticket validation filter: proxyReceptorUrl=" + _proxyReceptorUrl);
				filter.setProxyReceptorUrl (_proxyReceptorUrl);
			}

			// init runs before the field is assigned, so if it throws, _filter stays null and the
			// next request tries to build the delegate again.
			filter.init ();
			_filter = filter;
		}

		return _filter;
	}
}
