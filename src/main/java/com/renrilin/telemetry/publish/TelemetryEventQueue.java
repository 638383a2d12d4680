package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A bounded queue of events: an event added past its capacity is dropped.
 */
public class TelemetryEventQueue implements ITelemetryEventQueue {
	private static final Logger logger = LogManager.getLogger(TelemetryEventQueue.class);
	private static final long POLL_TIMEOUT_MS = 100L;

	private final IQueueResultHandler queueResultHandler;
	private final BlockingQueue<TelemetryEvent> queue;

	public TelemetryEventQueue(IQueueResultHandler queueResultHandler, Config config) {
		this.queueResultHandler = queueResultHandler;
		this.queue = new ArrayBlockingQueue<>(config.getMaxCapacity());
	}

	@Override
	public boolean addEvent(TelemetryEvent telemetryEvent) {
		if(queue.offer(telemetryEvent)) {
			queueResultHandler.onSuccess(telemetryEvent);
			return true;
		}
		queueResultHandler.onEventDropped(telemetryEvent);
		return false;
	}

	/**
	 * {@inheritDoc}
	 * The queue is drained before shouldContinue is asked, so a graceful stop publishes what was queued.
	 * An interrupt of the calling thread ends the stream at once.
	 */
	@Override
	public void streamEvents(Consumer<TelemetryEvent> eventConsumer, Supplier<Boolean> shouldContinue) {
		try {
			while(true) {
				TelemetryEvent telemetryEvent = queue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
				if(telemetryEvent != null) {
					eventConsumer.accept(telemetryEvent);
				} else if(!shouldContinue.get()) {
					return;
				}
			}
		} catch(InterruptedException e) {
			logger.debug("TELEMETRY:: Event streaming interrupted");
		}
	}

	@Override
	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
