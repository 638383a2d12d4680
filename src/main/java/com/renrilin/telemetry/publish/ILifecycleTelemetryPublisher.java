package com.renrilin.telemetry.publish;

import java.util.concurrent.Future;

public interface ILifecycleTelemetryPublisher {
	enum StartResult {
		STARTED,
		ALREADY_RUNNING,
		FAILED
	}

	/**
	 * Starts the writer and the threads that publish the queued events
	 */
	Future<StartResult> start();

	/**
	 * Stops publishing without waiting for the queued events
	 */
	Future<Boolean> stop();

	/**
	 * Stops publishing
	 *
	 * @param gracefulWaitTimeMs - how long to wait for the queued events to be published, or null not to wait
	 */
	Future<Boolean> stop(Long gracefulWaitTimeMs);

	boolean isProcessing();
}
