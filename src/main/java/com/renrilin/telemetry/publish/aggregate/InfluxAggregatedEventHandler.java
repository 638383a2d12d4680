package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages collecting, storing, and serializing telemetry data for events that have been setup to be aggregated together
 */
public class InfluxAggregatedEventHandler implements IAggregatedEventHandler
{
	private static final Logger logger = LogManager.getLogger(InfluxAggregatedEventHandler.class);
	private final ITimeService timeService;
	private final InfluxTelemetrySerializer telemetrySerializer;
	private final InfluxAggregatedEventConsumer influxAggregatedEventConsumer;
	/**
	 * Copy-on-write. Readers use the volatile reference without locking and always see a complete
	 * immutable map. Writers replace it under the class lock in getAggregatedEvent.
	 */
	private volatile ImmutableMap<String, InfluxAggregatedEvent> aggregatedEventMap = new ImmutableMap.Builder<String, InfluxAggregatedEvent>().build();

	public InfluxAggregatedEventHandler(final ITimeService timeService, final InfluxTelemetrySerializer telemetrySerializer)
	{
		this(timeService, telemetrySerializer, new InfluxAggregatedEventConsumer());
	}

	@VisibleForTesting
	InfluxAggregatedEventHandler(final ITimeService timeService,
								 final InfluxTelemetrySerializer telemetrySerializer,
								 final InfluxAggregatedEventConsumer influxAggregatedEventConsumer)
	{
		this.timeService = timeService;
		this.telemetrySerializer = telemetrySerializer;
		this.influxAggregatedEventConsumer = influxAggregatedEventConsumer;
	}

	/**
	 * Collect aggregation data for a given telemetry call.
	 *
	 * @param telemetryEvent The event whose data is added to the aggregation.
	 */
	@Override
	public void collectTelemetryEvent(final TelemetryEvent telemetryEvent)
	{
		InfluxAggregatedEvent influxAggregatedEvent = getAggregatedEvent(telemetryEvent.getName$$());
		influxAggregatedEvent.executeWithinMyLock((final InfluxAggregatedEvent aggregatedEvent) ->
				{
					// Lock order is the event lock, then the shared consumer's monitor. recycle
					// binds the consumer to this event before the serializer feeds it.
					synchronized (this.influxAggregatedEventConsumer) // the one consumer is shared by all events
					{
						this.influxAggregatedEventConsumer.recycle(aggregatedEvent);
						this.telemetrySerializer.serialize(telemetryEvent, this.influxAggregatedEventConsumer);
					}
				}
		);
	}

	/**
	 * Restart the aggregation process for a given event.
	 * This resets aggregated values such as count, min, mean value, etc.
	 *
	 * @param eventName The name of the event to restart.
	 */
	@Override
	public void restartEventAggregation(final String eventName)
	{
		// Creates the aggregated event if it does not exist yet, as collectTelemetryEvent does.
		InfluxAggregatedEvent influxAggregatedEvent = getAggregatedEvent(eventName);
		influxAggregatedEvent.restart();
	}

	private InfluxAggregatedEvent getAggregatedEvent(final String eventName)
	{
		InfluxAggregatedEvent influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
		if (influxAggregatedEvent == null)
		{
			// The lock is on the class, so new entries are added one at a time across all handler
			// instances. The second lookup stops two threads from both adding the same name.
			synchronized (InfluxAggregatedEventHandler.class)
			{
				influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
				if (influxAggregatedEvent == null)
				{
					ImmutableMap.Builder<String, InfluxAggregatedEvent> builder = new ImmutableMap.Builder<String, InfluxAggregatedEvent>();
					// Copies every existing entry, so adding a name costs O(n). The re-check above
					// guarantees eventName is absent, which keeps the builder from seeing a
					// duplicate key.
					builder.putAll(this.aggregatedEventMap);
					influxAggregatedEvent = new InfluxAggregatedEvent(this.timeService, eventName);
					builder.put(eventName, influxAggregatedEvent);
					this.aggregatedEventMap = builder.build();
				}
			}
		}
		return influxAggregatedEvent;
	}

	/**
	 * When indicated aggregated information for a given event is transmitted in InfluxDB line protocol through the provided OutputConsumer.
	 *
	 * @param eventName       The name of the event to serialize.
	 * @param outputZeroCount If this is true, it will write messages even when the count is zero.
	 * @param outputConsumer  The consumer of the InfluxDB line protocol String that gets transmitted.
	 */
	@Override
	public void serialize(final String eventName, final boolean outputZeroCount, final Consumer<String> outputConsumer)
	{
		// Unlike collect and restart, this never creates an event. An unknown name only logs at
		// debug and writes nothing.
		InfluxAggregatedEvent influxAggregatedEvent = this.aggregatedEventMap.get(eventName);
		if (influxAggregatedEvent == null)
		{
			logger.debug("TELEMETRY:: No InfluxAggregatedEvent found for '{}'", eventName);
			return;
		}
		influxAggregatedEvent.serialize(outputConsumer, outputZeroCount);
	}
}
