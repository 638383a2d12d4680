package com.renrilin.telemetry;

/**
 * An event published to telemetry. Events are the caller's own classes: their non-static fields are the event's
 * tags (marked with {@link TelemetryTag}) and fields.
 */
public interface TelemetryEvent {
	/**
	 * @return the event's name: the measurement name and the key of its publish config
	 */
	String getName$$();
}
