/*
 * Sends each telemetry event to the aggregated-event handler, but only when the publish config for
 * its name allows publishing and selects the aggregate method. Events whose publishing is off are
 * skipped. Any other method, or any exception, is caught and logged at trace level, so accept
 * never throws to its caller.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.aggregate.IAggregatedEventHandler;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregateEventConsumer implements Consumer<TelemetryEvent> {
	private static final Logger logger = LogManager.getLogger(AggregateEventConsumer.class);
	private final IEventConfigProvider configProvider;
	private final IAggregatedEventHandler aggregatedEventHandler;

	public AggregateEventConsumer(IEventConfigProvider configProvider, IAggregatedEventHandler aggregatedEventHandler) {
		this.configProvider = configProvider;
		this.aggregatedEventHandler = aggregatedEventHandler;
	}

	@Override
	public void accept(TelemetryEvent telemetryEvent) {
		try {
			String telemetryEventName = telemetryEvent.getName$$();
			IEventPublishConfig eventPublishConfig = configProvider.getConfig(telemetryEventName);
			if (!eventPublishConfig.isPublishAllowed()) {
				logger.trace("TELEMETRY:: Publishing is off for event '{}'.  The event will not be tracked.", telemetryEventName);
				return;
			}

			// The throw in the other branch only serves to reach the catch below, where it is
			// logged; events with another method are not collected here.
			if(eventPublishConfig.getPublishMethod() == PublishMethod.AGGREGATE) {
				aggregatedEventHandler.collectTelemetryEvent(telemetryEvent);
			} else {
				throw new RuntimeException("Only aggregate methods should be handled here.  Received: '" + eventPublishConfig.getPublishMethod() + "'");
			}
		} catch(Exception e) {
			// A null event fails on the name lookup and is logged here as "Unknown".
			logger.trace("TELEMETRY:: Failed to process event '{}'.", telemetryEvent != null ? telemetryEvent.getClass().getName() : "Unknown", e);
		}
	}
}
