/*
 * Supplies the current time in milliseconds to code that takes a clock.
 */
package com.renrilin.telemetry;

public interface ITimeService {
	long currentTimeMillis();
}
