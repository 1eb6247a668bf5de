/*
 * Servlet filter that records each HTTP request as a Request entry in an in-memory queue, which a
 * background thread periodically hands to a Persister. init reads settings from system properties,
 * prepares the registry and persister, registers the filter as a JMX MXBean and starts the
 * scheduler. destroy stops the scheduler, flushes what remains and unregisters the MXBean.
 * doFilter builds the entry in its finally block, so failed requests are recorded too. The queue
 * is shared by request threads and the scheduler thread and is guarded by the filter's own
 * monitor, which init, destroy and setPeriodInMillis also hold.
 */
package com.quavara.requestlogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestLoggerFilter implements Filter, Constants, RequestLoggerFilterMXBean {
	
	/**
	 * Written in place of the values of parameters named in paramNamesToSanitize, both in
	 * parameter strings and in matching JSON fields.
	 */
	static final String SANITIZED_PARAM_VALUE = "******";
	/**
	 * Bodies whose declared length exceeds 1,048,576 bytes are not read into the entry; init also
	 * uses this number as the default queue limit.
	 */
	static final int MAX_REQUEST_SIZE_TO_LOG = 1024 * 1024;
	
	private Persister persister;
	
    private boolean enabled;
    private long persistPeriodInMillis;
    private int queueMaxSize;
    /**
     * Exact, case-sensitive names; init fills it by splitting on commas without trimming, so
     * "password, j_password" keeps the leading space in the second name.
     */
    private Set<String> paramNamesToSanitize;
	private PropertyRegistry propertyRegistry;
    
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName());
	/**
	 * Adds happen under the filter's monitor; saveRequests swaps in a fresh list instead of
	 * clearing this one, so the persister works on a list no request thread still touches, and
	 * volatile lets unlocked readers see the latest swap.
	 */
	private volatile List<Request> queue = new LinkedList<Request>();
	
	private ScheduledExecutorService executorService;
	private final ThreadFactory threadFactory = new ThreadFactoryImpl("request-logger", true);
    
    public RequestLoggerFilter() {
    }
    
    /**
     * Sets every setting directly without reading system properties; init overwrites all six
     * fields if it is called afterwards.
     */
    protected RequestLoggerFilter(Persister persister, PropertyRegistry propertyRegistry,
    							  boolean enabled, long persistPeriodInMillis,
    							  int queueMaxSize, Set<String> paramNamesToSanitize) {
    	this();
    	this.persister = persister;
    	this.propertyRegistry = propertyRegistry;
    	this.enabled = enabled;
    	this.persistPeriodInMillis = persistPeriodInMillis;
    	this.queueMaxSize = queueMaxSize;
    	this.paramNamesToSanitize = paramNamesToSanitize;
    }
    
    /**
     * With no system properties set, the filter is enabled, flushes every 1000 ms, holds up to
     * 1,048,576 entries and masks "password" and "j_password"; a malformed number throws
     * NumberFormatException, which is not caught here.
     */
    public final synchronized void init(FilterConfig config) throws ServletException {
        try {
            enabled = Boolean.parseBoolean(System.getProperty("com.quavara.requestlogger.enabled", "true"));
            persistPeriodInMillis = Long.parseLong(System.getProperty("com.quavara.requestlogger.persist-period-in-millis", "1000"));
            queueMaxSize = Integer.parseInt(System.getProperty("com.quavara.requestlogger.queue-max-size", ""+MAX_REQUEST_SIZE_TO_LOG));
            String paramNamesToSanitizeValue = System.getProperty("com.quavara.requestlogger.params-to-sanitize", "password,j_password");
        	paramNamesToSanitize = new HashSet<String>(Arrays.asList(paramNamesToSanitizeValue.split(",")));
        	propertyRegistry = PropertyRegistryImpl.getInstance();
        	// The subclass hook runs before the persister is created, so properties it registers
        	// are in place before any save.
        	modifyPropertyRegistry(propertyRegistry);
        	
        	String persisterClassName = System.getProperty("com.quavara.requestlogger.persister", PROPERTY_DEFAULT_PERSISTER_IMPL);
        	// The named class must implement Persister and have an accessible no-argument
        	// constructor; lookup and construction failures are wrapped in ServletException.
        	persister = (Persister) Class.forName(persisterClassName).newInstance();
        	
        	// Runs after all fields are set but before MBean registration and the scheduler start,
        	// so no background save can run during it.
        	onInit();
        	
    		// The object name is fixed, so registering a second instance in the same JVM fails
    		// with a JMException and init throws ServletException.
    		ManagementFactory
    			.getPlatformMBeanServer()
        		.registerMBean(this, new ObjectName("com.quavara.requestlogger:type=RequestLoggerFilter"));
    		
    		// Started last, so the scheduled task never runs before the persister and registry are
    		// set.
    		startScheduler();
        } catch(ClassNotFoundException e) {
        	throw new ServletException(e);
        } catch(InstantiationException e) {
        	throw new ServletException(e);
        } catch(IllegalAccessException e) {
	    	throw new ServletException(e);
		} catch (JMException e) {
			throw new ServletException(e);
		}
    }
    
    protected void onInit() {}
    
    /**
     * Stopping the scheduler first waits up to ten seconds for a running save before the final
     * flush; a flush failure is only logged, so unregistering and onDestroy still run.
     */
    public final synchronized void destroy() {
    	stopScheduler();
		try {
			saveRequests();
		} catch (Exception e) {
			log.error("Error persisting requests", e);
		}
		try {
			// An unregister failure, for example when the name was never registered, is ignored.
			ManagementFactory
				.getPlatformMBeanServer()
				.unregisterMBean(new ObjectName("com.quavara.requestlogger:type=RequestLoggerFilter"));
		} catch (JMException e) {
		}
		onDestroy();
    }
    
    protected void onDestroy() {}

	public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
							throws IOException, ServletException {
		
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        // The wrapper, not the original request, goes down the chain, and the finally block reads
        // the body back from this wrapper.
        CachedPayloadRequest cachedRequest = new CachedPayloadRequest(httpServletRequest);
        
        long startTime = System.currentTimeMillis();
        String path = httpServletRequest.getRequestURI();
        // Kept so the finally block can attach the stack trace while the exception still
        // propagates unchanged.
        Exception error = null;
        try {
        	beforeFilter(httpServletRequest, httpServletResponse);
        	// The END line is skipped when the chain throws, but the queued entry is still built.
        	log(false, httpServletRequest, httpServletResponse, path);
        	chain.doFilter(cachedRequest, response);
        	log(true, httpServletRequest, httpServletResponse, path);
        } catch (IOException e) {
        	error = e;
        	throw e;
        } catch (ServletException e) {
        	error = e;
        	throw e;
        } catch (RuntimeException e) {
        	error = e;
        	throw e;
        } finally {
        	// Runs on success and on failure; when logging is disabled through JMX, no entry is
        	// built, but afterFilter still runs.
        	if (enabled) {
        		int responseStatus = httpServletResponse.getStatus();
        		// Measured from before beforeFilter and the START log line, so both are included
        		// in the duration.
        		long duration = (System.currentTimeMillis() - startTime);
        		Request requestEntity = new Request();
        		requestEntity.getData().put("requestIP", getRequestIP(httpServletRequest));
        		requestEntity.getData().put("serverIP", InetAddress.getLocalHost().getHostAddress());
        		// getSession(false) avoids creating a session just for logging; null is stored
        		// when there is none.
        		requestEntity.getData().put("sessionID", httpServletRequest.getSession(false)==null?null:httpServletRequest.getSession(false).getId());
        		requestEntity.getData().put("startTime", new Timestamp(startTime));
        		requestEntity.getData().put("method", httpServletRequest.getMethod());
        		requestEntity.getData().put("path", path);
        		requestEntity.getData().put("requestContentType", httpServletRequest.getContentType());
        		requestEntity.getData().put("requestBody", requestBodyToString(cachedRequest));
        		requestEntity.getData().put("duration", duration);
        		requestEntity.getData().put("responseStatus", responseStatus);
        		if (error != null) {
        			StringWriter stringWriter = new StringWriter();
                    error.printStackTrace(new PrintWriter(stringWriter, true));
                    requestEntity.getData().put("error", stringWriter.toString());
                }
        		modifyRequestLogData(requestEntity, httpServletRequest, httpServletResponse);
        		
        		// Once the queue holds queueMaxSize entries, new ones are dropped with a warning;
        		// with a limit of 2 and two entries pending, a third request is lost until
        		// saveRequests swaps the queue.
        		synchronized(this) {
        			if (queue.size() >= queueMaxSize)
        				log.warn("queue is too large");
        			else
        				queue.add(requestEntity);
        		}
        	}
        	// Runs even while an exception is propagating; if it throws, its exception replaces
        	// the original one.
        	afterFilter(httpServletRequest, httpServletResponse);
        }
	}
	
	/**
	 * Hook called before the START line and the chain; a RuntimeException thrown here skips the
	 * chain but is still recorded in the entry.
	 */
	protected void beforeFilter(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
	}
	
	protected void afterFilter(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
	}
	
	/**
	 * Saves any requests logged in the queue. The schedule frequency is defined by the persistPeriodInMillis parameter. 
	 */
	void saveRequests() {
		List<Request> requestsToSave = null;
		// The unlocked check avoids taking the monitor when nothing is pending; the check inside
		// the lock covers destroy and the scheduler both draining at the same moment.
		if (!queue.isEmpty()) {
			synchronized (this) {
				//double-checking
				if (!queue.isEmpty()) {
					// Only a reference swap happens under the lock, so request threads never wait
					// for the persister.
					requestsToSave = queue;
					queue = new LinkedList<Request>();
				}
			}
		}
		if (requestsToSave != null) {
			// Persists outside the lock; if this throws, the batch is already detached from the
			// queue and is not put back.
			persister.saveRequests(requestsToSave, propertyRegistry);
		}
	}

	private void startScheduler() {
		// A single thread with a fixed delay means saves never overlap, and a slow persister
		// stretches the interval; a period of zero or less makes scheduleWithFixedDelay throw
		// IllegalArgumentException.
		executorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        executorService.scheduleWithFixedDelay(
        	new Runnable() {
				@Override
				public void run() {
					// An exception escaping a periodic task cancels all its later runs, so
					// exceptions are logged and swallowed; Errors are logged and rethrown, which
					// does end the schedule.
					try {
						saveRequests();
					} catch (Exception e) {
						log.error("Error persisting requests", e);
					} catch (Error e) {
						log.error("Error persisting requests", e);
						throw e;
					}
				}
			},
        	persistPeriodInMillis,
        	persistPeriodInMillis,
        	TimeUnit.MILLISECONDS);
	}
	
	private void stopScheduler() {
		if (executorService != null) {
			// shutdown stops further periodic runs by default, and awaitTermination lets an
			// in-progress save finish for up to ten seconds; an interrupt ends the wait early.
			executorService.shutdown();
			try {
				executorService.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

    /**
     * Parameters win: if any exist, the masked name=value string is returned and the body is not
     * read. Otherwise the body is read only when a content type is present that is neither
     * application/octet-stream nor contains "multipart", and the length is within the limit; an
     * unknown length of -1 also passes. Otherwise the result is null.
     */
    private String requestBodyToString(CachedPayloadRequest httpServletRequest) throws IOException {
        httpServletRequest.resetInputStream();
        String requestBodyAsText = null;
        String queryString = paramsToString(httpServletRequest);
        if (queryString != null && queryString.trim().length() > 0) {
        	requestBodyAsText = queryString;
        } else if (
        	httpServletRequest.getContentLength() <= MAX_REQUEST_SIZE_TO_LOG &&
        	httpServletRequest.getContentType() != null &&
        	!httpServletRequest.getContentType().equals("application/octet-stream") &&
        	!httpServletRequest.getContentType().contains("multipart")) {
        	// Masks first as form pairs, then as JSON fields; {"password": "a\"b"} becomes
        	// {"password": "******"}, and an unquoted value such as 123 or true matches [-\w.]+
        	// and is replaced by the quoted mask.
        	requestBodyAsText = sanitizeQueryString(IOUtils.toString(httpServletRequest.getReader()));
        	for (String paramName : paramNamesToSanitize)
        		requestBodyAsText = requestBodyAsText.replaceAll("(\"" + Pattern.quote(paramName) + "\"\\s*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\w.]+)", "$1\"" + SANITIZED_PARAM_VALUE + "\"");
        }
        return requestBodyAsText;
    }

    /**
     * Writes one pair per value, so a repeated parameter appears once per value, and values are
     * not URL-encoded; for example "a=1&a=2&password=******". An empty map gives "".
     */
    private String paramsToString(HttpServletRequest httpServletRequest) {
		StringBuilder result = new StringBuilder();
		for (String paramName : httpServletRequest.getParameterMap().keySet()) {
			for (String paramValue : httpServletRequest.getParameterMap().get(paramName)) {
				if (result.length() > 0)
					result.append("&");
				result.append(paramName);
				result.append("=");
				if (paramNamesToSanitize.contains(paramName)) {
					result.append(SANITIZED_PARAM_VALUE);
				} else {
					result.append(paramValue);
				}
			}
		}
		return result.toString();
	}

    // Masks the values of sensitive parameters in a raw query string
    private String sanitizeQueryString(String queryString) {
		if (paramNamesToSanitize == null)
			return queryString;
		StringBuilder result = new StringBuilder();
		// Limit -1 keeps empty segments, so "a=1&&b=2" keeps its shape; only the text before the
		// first '=' is compared, so "password=x=y" becomes "password=******".
		for (String pair : queryString.split("&", -1)) {
			if (result.length() > 0)
				result.append("&");
			int separatorPosition = pair.indexOf('=');
			// A pair with no '=' never matches a name and is copied unchanged.
			if (separatorPosition >= 0 && paramNamesToSanitize.contains(pair.substring(0, separatorPosition))) {
				result.append(pair.substring(0, separatorPosition + 1));
				result.append(SANITIZED_PARAM_VALUE);
			} else {
				result.append(pair);
			}
		}
		return result.toString();
	}

	/**
	 * Takes only the first X-Forwarded-For header and, within it, the text before the first comma,
	 * so "A, B" gives "A". A value starting with a comma is kept whole, and getRemoteAddr is used
	 * when the header is absent.
	 */
	static final String getRequestIP(HttpServletRequest request) {
		String requestIP = null;
        Enumeration<String> forwardIPs = request.getHeaders("X-Forwarded-For");
        if (forwardIPs != null && forwardIPs.hasMoreElements()) {
        	requestIP = forwardIPs.nextElement();
            int separatorPosition = requestIP.indexOf(',');
            if (separatorPosition > 0) {
            	requestIP = requestIP.substring(0, separatorPosition);
            }
        }
        if (requestIP == null) {
        	requestIP = request.getRemoteAddr();
        }
        return requestIP;
	}

	private void log(boolean end, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String path) throws IOException {
		// The whole line is skipped unless INFO is enabled, so nothing is built otherwise; the
		// status column stays blank on START lines.
		if (log.isInfoEnabled()) {
			StringBuilder message = new StringBuilder();
			message.append(end?"END":"START");
			message.append("\t");
			message.append(getRequestIP(httpServletRequest));
			message.append("\t");
			message.append(end?httpServletResponse.getStatus():"");
			message.append("\t");
			message.append(httpServletRequest.getMethod());
			message.append("\t");
			message.append(path);
			if (httpServletRequest.getQueryString() != null && httpServletRequest.getQueryString().trim().length() > 0) {
				message.append("?");
				message.append(sanitizeQueryString(httpServletRequest.getQueryString()));
			}
			log.info(message.toString());
		}
	}
	
	/**
	 * Called once from init with the shared registry, before the persister exists.
	 */
	protected void modifyPropertyRegistry(PropertyRegistry dataTypeRegistry) {
	}
	
	/**
	 * Receives the fully built entry just before it is queued, and only when logging is enabled;
	 * whatever it changes is what gets persisted.
	 */
	protected void modifyRequestLogData(Request requestEntity, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
	}
	
	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		// Takes effect for requests whose finally block runs after the change; the scheduler keeps
		// running, so pending entries are still saved.
		this.enabled = enabled;
	}

	@Override
	public final long getPeriodInMillis() {
		return persistPeriodInMillis;
	}

	@Override
	public final synchronized void setPeriodInMillis(long periodInMillis) {
		// The scheduler restarts only if one is running, so a change before init or after destroy
		// is just stored for the next start; the restart waits for any save in progress.
		if (persistPeriodInMillis != periodInMillis) {
			persistPeriodInMillis = periodInMillis;
			if (executorService != null && !executorService.isShutdown()) {
				stopScheduler();
				startScheduler();
			}
		}
	}

	@Override
	public final int getQueueMaxSize() {
		return queueMaxSize;
	}

	@Override
	public final void setQueueMaxSize(int queueMaxSize) {
		// Lowering the limit keeps entries already queued; new ones are refused until saveRequests
		// swaps the queue.
		this.queueMaxSize = queueMaxSize;
	}

	@Override
	public final int getQueueSize() {
		// Read without the lock, so the value reflects whichever list is current and may already
		// be stale.
		return queue.size();
	}
	
	/**
	 * These package-level accessors return the live set, list and executor rather than copies.
	 */
	final Set<String> getParamNamesToSanitize() {
		return paramNamesToSanitize;
	}

	final Persister getPersister() {
		return persister;
	}

	final List<Request> getQueue() {
		return queue;
	}

	final ScheduledExecutorService getExecutorService() {
		return executorService;
	}
}
