package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.TimeUnit;

public interface ITelemetryEventWriter {
	void start();

	void stop();

	/**
	 * Stops the writer after waiting for the last write to be flushed
	 *
	 * @return true if the last write was flushed and the writer shut down in time
	 */
	boolean stopGraceful(long timeToWaitForFlush, long timeToWaitForShutdown, TimeUnit timeUnit);

	void writeTelemetryEvent(TelemetryEvent telemetryEvent);

	/**
	 * Writes an event that is already in the telemetry server's format
	 */
	void writePreFormattedTelemetryEvent(String telemetryEvent);

	InfluxTelemetrySerializer getTelemetryEventSerializer();
}
