package com.renrilin.telemetry;

/**
 * Receives one serialized event: its start, name, tags, then fields, then its finish.
 */
public interface InfluxEventConsumer {
	void acceptStart();

	void acceptName(String eventName);

	void acceptTag(String key, String value);

	void acceptField(String key, String value);

	void acceptField(String key, long value);

	void acceptField(String key, double value);

	void acceptFinish();
}
