package com.renrilin.telemetry;

/**
 * The event the tests publish: a tag, a string field, a whole and a decimal number field.
 */
public class TestEvent implements TelemetryEvent {
	public static final String NAME = "test_event";

	/**
	 * Only this field becomes a tag; n is written as an integer, e.g. n=1i.
	 */
	@TelemetryTag
	private final String tag;
	private final String field;
	private final long n;
	private final double d;

	public TestEvent(String tag, String field, long n, double d) {
		this.tag = tag;
		this.field = field;
		this.n = n;
		this.d = d;
	}

	@Override
	public String getName$$() {
		return NAME;
	}
}
