/*
 * Keeps each event's publish settings in an immutable map that is replaced whole on every change,
 * so getConfig and getAllConfigs read without locking while the synchronized setters take turns
 * writing. Each setter starts from the event's stored config, or from EventPublishConfig.DEFAULT
 * renamed to the event when none is stored, changes one setting, and stores the result through
 * setConfig.
 */
package com.renrilin.telemetry.publish.config;

import com.renrilin.telemetry.publish.IEventPublishConfig;
import com.renrilin.telemetry.publish.PublishMethod;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EventConfigProvider implements IEventConfigProvider
{
	/**
	 * Volatile so that readers on other threads see a map built by a setter whole; it is replaced,
	 * never changed in place, and holds only events that a setter has touched.
	 */
	private volatile ImmutableMap<String, IEventPublishConfig> configurationMap = new ImmutableMap.Builder<String, IEventPublishConfig>().build();

	@Override
	public IEventPublishConfig getConfig(final String name)
	{
		Preconditions.checkNotNull(name);
		// The default argument is built on every call, even for stored names; for an unset name
		// such as "x" the result is DEFAULT renamed to "x", and nothing is added to the map.
		return this.configurationMap.getOrDefault(name, EventPublishConfig.DEFAULT.withEventName(name));
	}

	/**
	 * Not synchronized itself; it relies on being called only from the synchronized setters,
	 * otherwise two writers could each copy the old map and one change would be lost.
	 */
	private void setConfig(final IEventPublishConfig configuration)
	{
		final ImmutableMap.Builder<String, IEventPublishConfig> builder = new ImmutableMap.Builder<String, IEventPublishConfig>();
		for (final Map.Entry<String, IEventPublishConfig> me : this.configurationMap.entrySet())
		{
			// The old entry is skipped because ImmutableMap.Builder rejects duplicate keys when it
			// builds; the replaced event then moves to the end of iteration order.
			if (!me.getKey().equals(configuration.getEventName()))
			{
				builder.put(me.getKey(), me.getValue());
			}
		}
		builder.put(configuration.getEventName(), configuration);
		this.configurationMap = builder.build();
	}

	@Override
	public synchronized IEventPublishConfig setPublishAllowedForEvent(final String eventName, final boolean publishAllowed)
	{
		final IEventPublishConfig eventPublishConfig = this.configurationMap.get(eventName);
		final IEventPublishConfig newConfig;
		// Changes accumulate: setPublishZeroForEvent("x", false) then
		// setSampleEveryNthForEvent("x", 5) leaves "x" with publishZero false and sampleEveryNth
		// 5, the rest from DEFAULT.
		if (eventPublishConfig == null)
		{
			newConfig = EventPublishConfig.DEFAULT.withEventName(eventName).withPublishAllowed(publishAllowed);
		}
		else
		{
			newConfig = eventPublishConfig.withPublishAllowed(publishAllowed);
		}
		setConfig(newConfig);
		return newConfig;
	}

	@Override
	public synchronized IEventPublishConfig setPublishZeroForEvent(final String eventName, final boolean publishZero)
	{
		final IEventPublishConfig eventPublishConfig = this.configurationMap.get(eventName);
		final IEventPublishConfig newConfig;
		if (eventPublishConfig == null)
		{
			newConfig = EventPublishConfig.DEFAULT.withEventName(eventName).withPublishZero(publishZero);
		}
		else
		{
			newConfig = eventPublishConfig.withPublishZero(publishZero);
		}
		setConfig(newConfig);

		return newConfig;
	}

	@Override
	public synchronized IEventPublishConfig setPublishMethodForEvent(final String eventName, final PublishMethod publishMethod)
	{
		final IEventPublishConfig eventPublishConfig = this.configurationMap.get(eventName);
		final IEventPublishConfig newConfig;
		if (eventPublishConfig == null)
		{
			newConfig = EventPublishConfig.DEFAULT.withEventName(eventName).withPublishMethod(publishMethod);
		}
		else
		{
			newConfig = eventPublishConfig.withPublishMethod(publishMethod);
		}
		setConfig(newConfig);

		return newConfig;
	}

	@Override
	public synchronized IEventPublishConfig setSampleEveryNthForEvent(final String eventName, final int sampleEveryNth)
	{
		final IEventPublishConfig eventPublishConfig = this.configurationMap.get(eventName);
		final IEventPublishConfig newConfig;
		if (eventPublishConfig == null)
		{
			newConfig = EventPublishConfig.DEFAULT.withEventName(eventName).withSampleEveryNth(sampleEveryNth);
		}
		else
		{
			newConfig = eventPublishConfig.withSampleEveryNth(sampleEveryNth);
		}
		setConfig(newConfig);

		return newConfig;
	}

	@Override
	public synchronized IEventPublishConfig setPublishAggIntervalForEvent(final String eventName, final long interval, final TimeUnit intervalTimeUnit)
	{
		final IEventPublishConfig eventPublishConfig = this.configurationMap.get(eventName);
		final IEventPublishConfig newConfig;
		if (eventPublishConfig == null)
		{
			newConfig = EventPublishConfig.DEFAULT.withEventName(eventName).withAggPublishInterval(interval, intervalTimeUnit);
		}
		else
		{
			newConfig = eventPublishConfig.withAggPublishInterval(interval, intervalTimeUnit);
		}
		setConfig(newConfig);

		return newConfig;
	}

	@Override
	public Collection<IEventPublishConfig> getAllConfigs()
	{
		// The values come from the map current at the call, so later setter calls are not
		// reflected and unset events are not listed.
		return this.configurationMap.values();
	}
}
