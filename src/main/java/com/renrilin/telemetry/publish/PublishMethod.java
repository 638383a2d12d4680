package com.renrilin.telemetry.publish;

public enum PublishMethod {
	/** Events are gathered per tag set and published as count, min, mean and max at the event's interval */
	AGGREGATE,
	/** Every Nth event is published */
	SAMPLING,
	/** Every event is published */
	ALL
}
