package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryPublishSchedule;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public interface IConfigurableTelemetryPublisher {
	boolean isGlobalPublishingEnabled();

	/**
	 * Stops all publishing and cancels the schedules of the aggregated events
	 */
	void globallyDisablePublishing();

	/**
	 * Allows publishing again and schedules every aggregated event that is allowed
	 */
	void globallyEnablePublishing();

	/**
	 * Sets how often the aggregation of an event is published, replacing its schedule while its publishing is allowed
	 */
	IEventPublishConfig setAggregatedEventSchedule(String eventTypeName, long interval, TimeUnit intervalTimeUnit);

	/**
	 * Works for an event without a config of its own; the returned schedule can be rescheduled or
	 * cancelled.
	 */
	TelemetryPublishSchedule startPublishSchedulerForAggregateEvent(String eventTypeName);

	IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

	IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero);

	IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod);

	/**
	 * Used by SAMPLING: with 3, only the 3rd, 6th and 9th of nine events are published.
	 */
	IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

	Collection<IEventPublishConfig> getAllEventConfigs();

	IEventPublishConfig getEventConfig(String eventName);
}
