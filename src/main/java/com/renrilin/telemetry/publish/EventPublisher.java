/*
 * Runs a named daemon thread that streams events from a queue into a consumer until stop is
 * requested or the shared run check reports not running. start and stop return futures: the thread
 * itself completes them with true once it has begun or finished, and a redundant call gets false
 * at once. One lock serializes start, stop and the thread's own start and stop callbacks. A
 * non-null thread field marks the publisher as running. An uncaught exception on the thread is
 * handled as a stop before it goes to the caller's handler.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventPublisher implements Runnable {
	private static final Logger logger = LogManager.getLogger(EventPublisher.class);
	private final ReentrantLock startStopLock = new ReentrantLock();
	private final ITelemetryEventQueue eventQueue;
	private final ITimeService timeService;
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	private final TelemetryEventPublisher.RunCheck runCheck;
	private final String name;
	private final Consumer<TelemetryEvent> eventConsumer;

	private CompletableFuture<Boolean> startFuture;
	private CompletableFuture<Boolean> stopFuture;
	private volatile Thread thread;
	private volatile boolean stop;

	public EventPublisher(ITelemetryEventQueue eventQueue, ITimeService timeService, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, TelemetryEventPublisher.RunCheck runCheck, String name, Consumer<TelemetryEvent> eventConsumer) {
		this.eventQueue = eventQueue;
		this.timeService = timeService;
		// Wrapped so that a thread dying from an exception still clears the thread field and
		// completes the stop future.
		this.uncaughtExceptionHandler = new NotifyStoppedUncaughtExceptionHandler(uncaughtExceptionHandler);
		this.runCheck = runCheck;
		this.name = name;
		this.eventConsumer = eventConsumer;
	}

	public CompletableFuture<Boolean> start() {
		CompletableFuture<Boolean> startFuture = new CompletableFuture<>();

		startStopLock.lock();
		try {
			// Only onStopped clears the thread field, so calling start while running returns a
			// future already completed with false.
			if(thread == null) {
				//Set the start future so it can be completed once start is finished
				this.startFuture = startFuture;

				thread = new Thread(this, name);
				thread.setDaemon(true);
				thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
				// Reset before the thread starts, so a stop flag left from an earlier run does not
				// end the new one at once.
				stop = false;
				thread.start();
			} else {
				startFuture.complete(false);
			}
		} finally {
			startStopLock.unlock();
		}

		return startFuture;
	}

	public CompletableFuture<Boolean> stop(Long gracefulWaitMs) {
		CompletableFuture<Boolean> stopFuture = new CompletableFuture<>();

		startStopLock.lock();
		try {
			Thread myThread = thread;
			if(myThread != null) {
				// A null wait stops without draining the queue. Otherwise the wait happens while
				// the lock is held, so onStarted, onStopped and any start call block until it
				// ends.
				if(gracefulWaitMs != null) {
					waitForQueueToBeEmptyMs(gracefulWaitMs);
				}

				//Set the stop future so it can be completed once stop is finished
				this.stopFuture = stopFuture;
				stop = true;
				// Setting the flag makes the continue check false; the interrupt is aimed at a
				// thread that is sleeping or waiting rather than checking.
				myThread.interrupt();
			} else {
				stopFuture.complete(false);
			}
		} finally {
			startStopLock.unlock();
		}

		return stopFuture;
	}

	public boolean isRunning() {
		return thread != null;
	}

	@Override
	public void run() {
		onStarted();

		//Consume events from the queue while we should continue running
		eventQueue.streamEvents(eventConsumer, () -> !stop && runCheck.isRunning());

		// Runs after streamEvents returns, whether the stop flag or the run check ended it.
		onStopped();
	}

	private void onStarted() {
		startStopLock.lock();
		// Because start holds this lock until the thread is launched, the future it stored is
		// already set when this runs.
		try {
			logger.info("TELEMETRY:: {} Has Started", name);
			if(startFuture != null) {
				startFuture.complete(true);
			}
		} finally {
			startStopLock.unlock();
		}
	}

	private void onStopped() {
		startStopLock.lock();
		try {
			logger.info("TELEMETRY:: {} Has Stopped", name);
			// Clearing the field is what makes isRunning false and lets a later start create a new
			// thread.
			thread = null;
			if(stopFuture != null) {
				stopFuture.complete(true);
			}
		} finally {
			startStopLock.unlock();
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Waits for the queue to be empty
	 *
	 * @param timeToWaitMs = the maximum amount of time to wait for the queue to be empty
	 * @return true if the queue was empty
	 */
	@VisibleForTesting
	boolean waitForQueueToBeEmptyMs(long timeToWaitMs) {
		long startTime = timeService.currentTimeMillis();

		// Elapsed time comes from timeService, with a check about every 100 ms: a 250 ms wait
		// checks near 0, 100 and 200, then leaves the loop at 300 and returns false.
		while(timeService.currentTimeMillis() - startTime <= timeToWaitMs) {
			if(eventQueue.isEmpty()) {
				return true;
			}
			try {
				//Sleep to give the queue time to process events
				Thread.sleep(100L);
			} catch(InterruptedException e) {
				logger.debug("TELEMETRY:: Sleep interrupted for {}", name, e);
				// Restores the interrupt flag for the caller; stop then goes on to set the stop
				// flag anyway.
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return false;
	}

	private class NotifyStoppedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler parentHandler;

		public NotifyStoppedUncaughtExceptionHandler(Thread.UncaughtExceptionHandler parentHandler) {
			this.parentHandler = parentHandler;
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Runs first, so the thread field and stop future are settled before the parent
			// handler sees the exception.
			onStopped();

			//Delegate to my parent
			parentHandler.uncaughtException(t, e);
		}
	}
}
