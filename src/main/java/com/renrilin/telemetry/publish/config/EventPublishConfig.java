/*
 * Holds one event's publish settings as an immutable value: every field is final and each with
 * method returns a new instance that copies all fields but the one it changes, leaving the
 * receiver as it was. EventConfigProvider relies on this to build a new config from an old one and
 * swap it into its map without locking readers.
 */
package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;

import java.util.concurrent.TimeUnit;

public class EventPublishConfig implements IEventPublishConfig
{
	/**
	 * Base for any event with no stored config: publishing allowed, zero counts published,
	 * AGGREGATE method, sampleEveryNth 0 and a 60 second aggregation interval; EventConfigProvider
	 * replaces its name through withEventName before handing it out or storing it.
	 */
	public static final EventPublishConfig DEFAULT = new EventPublishConfig("default", true, true, PublishMethod.AGGREGATE, 0, 60, TimeUnit.SECONDS);

	private final String eventName;
	private final boolean publishAllowed;
	private final boolean publishZero;
	private final PublishMethod publishMethod;
	private final int sampleEveryNth;
	private final long aggPublishInterval;
	private final TimeUnit aggPublishIntervalUnit;

	/**
	 * No checks are made, so null names, methods or units and any numeric value are stored as
	 * given.
	 */
	public EventPublishConfig(final String eventName,
							  final boolean publishAllowed,
							  final boolean publishZero,
							  final PublishMethod publishMethod,
							  final int sampleEveryNth,
							  final long aggPublishInterval,
							  final TimeUnit aggPublishIntervalUnit)
	{
		this.eventName = eventName;
		this.publishAllowed = publishAllowed;
		this.publishZero = publishZero;
		this.publishMethod = publishMethod;
		this.sampleEveryNth = sampleEveryNth;
		this.aggPublishInterval = aggPublishInterval;
		this.aggPublishIntervalUnit = aggPublishIntervalUnit;
	}

	@Override
	public String getEventName()
	{
		return this.eventName;
	}

	@Override
	public boolean isPublishAllowed()
	{
		return this.publishAllowed;
	}

	@Override
	public boolean isPublishZeroAllowed()
	{
		return this.publishZero;
	}

	@Override
	public int sampleEveryNth()
	{
		return this.sampleEveryNth;
	}

	@Override
	public PublishMethod getPublishMethod()
	{
		return this.publishMethod;
	}

	@Override
	public long getAggPublishInterval()
	{
		return this.aggPublishInterval;
	}

	@Override
	public TimeUnit getAggPublishIntervalUnit()
	{
		return this.aggPublishIntervalUnit;
	}

	@Override
	public EventPublishConfig withPublishAllowed(boolean publishAllowed)
	{
		return new EventPublishConfig(this.eventName, publishAllowed, this.publishZero, this.publishMethod, this.sampleEveryNth, this.aggPublishInterval, this.aggPublishIntervalUnit);
	}

	@Override
	public IEventPublishConfig withPublishZero(final boolean publishZero)
	{
		return new EventPublishConfig(this.eventName, this.publishAllowed, publishZero, this.publishMethod, this.sampleEveryNth, this.aggPublishInterval, this.aggPublishIntervalUnit);
	}

	@Override
	public EventPublishConfig withPublishMethod(final PublishMethod publishMethod)
	{
		return new EventPublishConfig(this.eventName, this.publishAllowed, this.publishZero, publishMethod, this.sampleEveryNth, this.aggPublishInterval, this.aggPublishIntervalUnit);
	}

	@Override
	public EventPublishConfig withSampleEveryNth(final int sampleEveryNth)
	{
		return new EventPublishConfig(this.eventName, this.publishAllowed, this.publishZero, this.publishMethod, sampleEveryNth, this.aggPublishInterval, this.aggPublishIntervalUnit);
	}

	/**
	 * Interval and unit are replaced together, so a caller changing only the number must still
	 * pass the current unit.
	 */
	@Override
	public EventPublishConfig withAggPublishInterval(final long intervalTime, final TimeUnit intervalTimeUnit)
	{
		return new EventPublishConfig(this.eventName, this.publishAllowed, this.publishZero, this.publishMethod, this.sampleEveryNth, intervalTime, intervalTimeUnit);
	}

	/**
	 * Turns DEFAULT into a per-event config; for example DEFAULT.withEventName("orders") keeps all
	 * of DEFAULT's settings with only the name changed.
	 */
	@Override
	public EventPublishConfig withEventName(final String eventName)
	{
		return new EventPublishConfig(eventName, this.publishAllowed, this.publishZero, this.publishMethod, this.sampleEveryNth, this.aggPublishInterval, this.aggPublishIntervalUnit);
	}
}
