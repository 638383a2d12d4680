package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Holds the publish config of each event. Each setter stores and returns the changed config.
 */
public interface IEventConfigProvider
{
	/**
	 * @return the event's config, or the default config for an event that has none
	 */
	IEventPublishConfig getConfig(String name);

	IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed);

	IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero);

	IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod);

	IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth);

	IEventPublishConfig setPublishAggIntervalForEvent(String eventName, long interval, TimeUnit intervalTimeUnit);

	Collection<IEventPublishConfig> getAllConfigs();
}
