package com.renrilin.telemetry;

import java.util.concurrent.TimeUnit;

public interface TelemetryPublishSchedule {
	void cancel();

	boolean isActive();

	/**
	 * Replaces this schedule with one at the new interval
	 *
	 * @return the new schedule
	 */
	TelemetryPublishSchedule reschedule(long time, TimeUnit unit);
}
