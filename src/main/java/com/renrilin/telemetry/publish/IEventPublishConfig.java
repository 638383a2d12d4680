package com.renrilin.telemetry.publish;

import java.util.concurrent.TimeUnit;

/**
 * How one event is published. The with methods return a changed copy.
 */
public interface IEventPublishConfig {
	String getEventName();

	boolean isPublishAllowed();

	/**
	 * @return true if aggregated groups are published even when no event was gathered in the interval
	 */
	boolean isPublishZeroAllowed();

	int sampleEveryNth();

	PublishMethod getPublishMethod();

	long getAggPublishInterval();

	TimeUnit getAggPublishIntervalUnit();

	IEventPublishConfig withPublishAllowed(boolean publishAllowed);

	IEventPublishConfig withPublishZero(boolean publishZero);

	IEventPublishConfig withPublishMethod(PublishMethod publishMethod);

	IEventPublishConfig withSampleEveryNth(int sampleEveryNth);

	IEventPublishConfig withAggPublishInterval(long intervalTime, TimeUnit intervalTimeUnit);

	IEventPublishConfig withEventName(String eventName);
}
