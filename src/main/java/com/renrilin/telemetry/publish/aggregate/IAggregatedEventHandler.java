package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.function.Consumer;

public interface IAggregatedEventHandler
{
	void collectTelemetryEvent(TelemetryEvent telemetryEvent);

	void restartEventAggregation(String eventName);

	/**
	 * Hands the aggregation of the event, one line per sub group, to the outputConsumer
	 */
	void serialize(String eventName, boolean outputZeroCount, Consumer<String> outputConsumer);
}
