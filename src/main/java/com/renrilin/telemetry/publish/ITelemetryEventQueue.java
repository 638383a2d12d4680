package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ITelemetryEventQueue {
	/**
	 * Adds an event to the queue
	 *
	 * @param telemetryEvent - The event to add to the queue
	 * @return true if the event was added successfully
	 */
	boolean addEvent(TelemetryEvent telemetryEvent);

	/**
	 * Streams events from the publishing queue to the provided eventConsumer until shouldContinue returns false.
	 * This is a blocking call.
	 *
	 * @param eventConsumer - The consumer of the events from the queue
	 * @param shouldContinue - Called to check if the queue polling should continue
	 */
	void streamEvents(Consumer<TelemetryEvent> eventConsumer, Supplier<Boolean> shouldContinue);

	/**
	 * Tells if the queue is currently empty
	 *
	 * @return true if the queue is currently empty
	 */
	boolean isEmpty();

	/**
	 * Immutable queue settings; withMaxCapacity returns a new Config.
	 */
	class Config {
		/**
		 * Default capacity of 10000 events.
		 */
		public static final Config DEFAULT = new Config(10000);
		private final int maxCapacity;

		public Config(int maxCapacity) {
			this.maxCapacity = maxCapacity;
		}

		public int getMaxCapacity() {
			return maxCapacity;
		}

		public Config withMaxCapacity(int maxCapacity) {
			return new Config(maxCapacity);
		}
	}

	/**
	 * Outcome callbacks. DropReportHandler counts drops and also uses onSuccess to log a report
	 * that is due, so the last drops are still reported after drops stop.
	 */
	interface IQueueResultHandler {
		/**
		 * Called when an event was handled successfully
		 *
		 * @param telemetryEvent - The event that was handled
		 */
		void onSuccess(TelemetryEvent telemetryEvent);

		/**
		 * Called when an event was dropped
		 *
		 * @param telemetryEvent - The event that was dropped
		 */
		void onEventDropped(TelemetryEvent telemetryEvent);
	}
}
