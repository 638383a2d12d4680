/*
 * Counts events the queue drops and logs a warning with that count at most once per configured
 * interval. Both queue callbacks check, without locking, whether the interval has passed since the
 * last report. When it has, logDropReport takes a lock, checks the time again, resets the counter
 * atomically and moves the report time forward. Successes add nothing to the count, but they still
 * let a pending report go out.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DropReportHandler implements ITelemetryEventQueue.IQueueResultHandler {
	private static final Logger logger = LogManager.getLogger(TelemetryEventQueue.class);

	private final AtomicInteger dropCount = new AtomicInteger();
	private final ReentrantLock reportLock = new ReentrantLock();
	private final ITimeService timeService;
	private final Config config;
	/**
	 * Set at construction, so the first report can come only after one full interval.
	 */
	private volatile long lastDropReportTime;

	public DropReportHandler(ITimeService timeService, Config config) {
		this.timeService = timeService;
		this.config = config;
		this.lastDropReportTime = timeService.currentTimeMillis();
	}

	@Override
	public void onEventDropped(TelemetryEvent telemetryEvent) {
		dropCount.incrementAndGet();
		outputReportIfTime();
	}

	@Override
	public void onSuccess(TelemetryEvent telemetryEvent) {
		outputReportIfTime();
	}

	private void outputReportIfTime() {
		// This check skips the lock on the common path; the check repeated under the lock stops
		// two threads that both pass it from reporting twice.
		if(timeService.currentTimeMillis() - lastDropReportTime >= config.getTimeBetweenDropReportsMs()) {
			logDropReport();
		}
	}

	public void logDropReport() {
		reportLock.lock();
		try {
			long currentTime = timeService.currentTimeMillis();
			long timeSinceLastReport = currentTime - lastDropReportTime;

			if(timeSinceLastReport >= config.getTimeBetweenDropReportsMs()) {
				// Drops counted after this reset are not lost; they go into the next report.
				int dropCount = this.dropCount.getAndSet(0);
				if(dropCount > 0) {
					logger.warn("TELEMETRY:: Dropped {} events in the last {} seconds", dropCount, timeSinceLastReport / 1000L);
				}
				// Advanced even when nothing was dropped: with a 60000 ms interval, a quiet check
				// at 60000 pushes the next possible report to 120000 or later.
				lastDropReportTime = currentTime;
			}
		} finally {
			reportLock.unlock();
		}
	}

	public int getDropCount() {
		return this.dropCount.get();
	}

	public long getLastDropReportTime() {
		return this.lastDropReportTime;
	}

	public static class Config {
		/**
		 * One minute converts to 60000 ms.
		 */
		public static final Config DEFAULT = new Config(1, TimeUnit.MINUTES);
		private final long timeBetweenDropReportsMs;

		public Config(long timeBetweenDropReportsMs) {
			this.timeBetweenDropReportsMs = timeBetweenDropReportsMs;
		}

		public Config(long timeBetweenDropReports, TimeUnit timeUnit) {
			this.timeBetweenDropReportsMs = timeUnit.toMillis(timeBetweenDropReports);
		}

		public long getTimeBetweenDropReportsMs() {
			return timeBetweenDropReportsMs;
		}

		public Config withTimeBetweenDropReportsMs(long timeBetweenReportsMs) {
			return new Config(timeBetweenReportsMs);
		}
	}
}
