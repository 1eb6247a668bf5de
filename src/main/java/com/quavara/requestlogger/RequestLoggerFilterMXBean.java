/*
 * Operations the filter exposes over JMX: logging switch, queue limit, current queue size and
 * flush period.
 */
package com.quavara.requestlogger;

public interface RequestLoggerFilterMXBean {

	boolean isEnabled();

	void setEnabled(boolean enable);

	int getQueueMaxSize();

	void setQueueMaxSize(int size);

	long getPeriodInMillis();

	void setPeriodInMillis(long millis);
	
	int getQueueSize();
}
