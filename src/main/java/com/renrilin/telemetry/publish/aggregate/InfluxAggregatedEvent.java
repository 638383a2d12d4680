package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.publish.netty.TelemetryEventConsumerForInflux;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection of information which is aggregated around a given event.
 */
class InfluxAggregatedEvent
{
	private static final Logger logger = LogManager.getLogger(InfluxAggregatedEvent.class);
	/**
	 * Not thread-safe on its own. Every read and write goes through this.lock, taken by
	 * executeWithinMyLock, serialize or restart, and checked in the create and get methods.
	 */
	private final Map<String, InfluxAggregatedEventSubGroup> aggregatedEventSubGroupMap = new HashMap<>();
	/**
	 * A ReentrantLock rather than a monitor, so the sub group methods can check
	 * isHeldByCurrentThread.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final ITimeService timeService;
	private final AggregateEventFieldFactory aggregateEventFieldFactory = new AggregateEventFieldFactory();
	/**
	 * One consumer is reused for every sub group, so it is only touched while the lock is held.
	 */
	private final TelemetryEventConsumerForInflux telemetryEventConsumerForInflux;
	private String eventName;

	InfluxAggregatedEvent(final ITimeService timeService, final String eventName)
	{
		this(timeService, eventName, new TelemetryEventConsumerForInflux(timeService));
	}

	@VisibleForTesting
	InfluxAggregatedEvent(final ITimeService timeService,
						  final String eventName,
						  final TelemetryEventConsumerForInflux telemetryEventConsumerForInflux)
	{
		this.timeService = Preconditions.checkNotNull(timeService, "Time Service Is Required");
		this.eventName = Preconditions.checkNotNull(eventName, "Event name must not be null");
		this.telemetryEventConsumerForInflux = Preconditions.checkNotNull(telemetryEventConsumerForInflux, "Telemetry event consumer for influx required");
		// Runs after the null check on eventName, so trim cannot throw. Whitespace-only names are
		// rejected.
		Preconditions.checkArgument(eventName.trim().length() > 0, "Event name must not be empty");
	}

	/**
	 * Creates a new aggregated event sub group.
	 * Caution: A lock must already be held before this method is called.
	 *
	 * @param key The key that is unique for this sub group.
	 * @return the newly created sub group.
	 */
	InfluxAggregatedEventSubGroup createAggregatedEventSubGroup(final String key,
																final LinkedHashMap<String, String> keyTagMap,
																final LinkedHashMap<String, String> keyFieldMap)
	{
		Preconditions.checkState(this.lock.isHeldByCurrentThread(), "A lock must be held to create the aggregated event sub group.");
		// A duplicate key throws IllegalStateException. Callers must call
		// getAggregatedEventSubGroup first.
		Preconditions.checkState(!this.aggregatedEventSubGroupMap.containsKey(key), "Attempt to create an aggregated event sub group that already exists for key '" + key + "'");

		InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup = new InfluxAggregatedEventSubGroup(this.aggregateEventFieldFactory,
				this.timeService,
				this.eventName,
				keyTagMap,
				keyFieldMap);
		this.aggregatedEventSubGroupMap.put(key, influxAggregatedEventSubGroup);
		return influxAggregatedEventSubGroup;
	}

	/**
	 * Gets an existing aggregated event sub group.
	 * Caution: A lock must already be held before this method is called.
	 *
	 * @param key The key that is unique for this sub group.
	 * @return The existing sub group with the specified key, or null if it does not exist.
	 */
	InfluxAggregatedEventSubGroup getAggregatedEventSubGroup(final String key)
	{
		Preconditions.checkState(lock.isHeldByCurrentThread(), "A lock must be held to get the aggregated event sub-group.");
		return this.aggregatedEventSubGroupMap.get(key);
	}

	/**
	 * Allows the caller to update fields in this object by holding on to the lock and passing in any code to be executed.
	 *
	 * @param consumer The code to be executed while A lock is held.
	 */
	void executeWithinMyLock(final Consumer<InfluxAggregatedEvent> consumer)
	{
		this.lock.lock();
		try
		{
			// The consumer runs with the lock held and may call the create and get methods. The
			// lock is reentrant, so a nested executeWithinMyLock on the same thread does not
			// deadlock.
			consumer.accept(this);
		}
		finally
		{
			this.lock.unlock();
		}
	}

	public void serialize(Consumer<String> outputConsumer, final boolean outputZeroCounts)
	{
		this.lock.lock();
		try
		{
			// One timestamp for the whole pass, so every sub group's duration is measured against
			// the same instant.
			long currentTime = timeService.currentTimeMillis();
			for (Iterator<InfluxAggregatedEventSubGroup> iter = aggregatedEventSubGroupMap.values().iterator(); iter.hasNext(); )
			{
				InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup = iter.next();
				int influxAggregatedEventSubGroupCount = influxAggregatedEventSubGroup.getCount();

				// If there is content to report OR we report on empty content, then go ahead and generate it in influx format.
				if (outputZeroCounts || influxAggregatedEventSubGroupCount > 0)
				{
					// The duration is the time since the sub group's window began. For example, a
					// start of 1000 with a current time of 61000 gives 60000 ms.
					this.telemetryEventConsumerForInflux.recycle(influxAggregatedEventSubGroup.getCount(), currentTime - influxAggregatedEventSubGroup.getStartTime());
					influxAggregatedEventSubGroup.serialize(this.telemetryEventConsumerForInflux);
					final String influxFormatted = this.telemetryEventConsumerForInflux.serialize();
					logger.trace("TELEMETRY:: {}", influxFormatted);
					outputConsumer.accept(influxFormatted);
				}

				// Recycled whether or not a line was written, so every sub group starts a new
				// window at each serialize.
				influxAggregatedEventSubGroup.recycle();
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	/**
	 * Resets the aggregated values of all sub groups.
	 * A call to this method will not clear out any configuration that may have been previously set.
	 */
	void restart()
	{
		this.lock.lock();
		try
		{
			// Resets counts, start times and field values. The sub groups and their key tags and
			// fields are kept.
			for (Iterator<InfluxAggregatedEventSubGroup> iter = aggregatedEventSubGroupMap.values().iterator(); iter.hasNext(); )
			{
				InfluxAggregatedEventSubGroup influxAggregatedEventSubGroup = iter.next();
				influxAggregatedEventSubGroup.recycle();
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}
}
