package com.renrilin.telemetry;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ITelemetryPublisher {
	/**
	 * @return true if the event was accepted for publishing
	 */
	boolean publish(TelemetryEvent telemetryEvent);

	/**
	 * Builds an event with eventBuilder and hands it to eventPublisher at every interval
	 */
	<T extends TelemetryEvent> TelemetryPublishSchedule schedule(Supplier<T> eventBuilder, Consumer<T> eventPublisher,
			Class<T> eventType, long interval, TimeUnit unit);
}
