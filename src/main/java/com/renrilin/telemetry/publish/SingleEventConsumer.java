/*
 * Writes each telemetry event through the event writer when the publish config for its name allows
 * publishing. The sampling method applies every-nth sampling, and the all method writes every
 * event. Disabled or unsampled events are dropped with a trace log. Any other method, or any
 * exception, is caught and logged at trace level, so accept never throws.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;

import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleEventConsumer implements Consumer<TelemetryEvent> {
	private static final Logger logger = LogManager.getLogger(SingleEventConsumer.class);
	private final IEventConfigProvider configProvider;
	private final IEveryNthSampler everyNthSampler;
	private final ITelemetryEventWriter telemetryEventWriter;

	public SingleEventConsumer(IEventConfigProvider configProvider, IEveryNthSampler everyNthSampler, ITelemetryEventWriter telemetryEventWriter) {
		this.configProvider = configProvider;
		this.everyNthSampler = everyNthSampler;
		this.telemetryEventWriter = telemetryEventWriter;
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

			switch (eventPublishConfig.getPublishMethod()) {
				case SAMPLING:
					int sampleEveryNth = eventPublishConfig.sampleEveryNth();
					// A rate of zero or below turns sampling off, so every event of that name is
					// written.
					if (sampleEveryNth > 0) {
						// The sampler gets both the name and the rate; a false answer drops the
						// event before it is written.
						if (!everyNthSampler.canSample(telemetryEventName, sampleEveryNth)) {
							logger.trace("TELEMETRY:: Event dropped due to sampling. event name = '{}'", telemetryEventName);
							return;
						}
						logger.trace("TELEMETRY:: Event chosen for sampling. event name = '{}'", telemetryEventName);
					}
					break;
				case ALL:
					//We don't need to do anything here as every event will be written
					break;
				default:
					// Thrown only to reach the catch below, so an event with, for example, the
					// aggregate method is logged here and not written.
					throw new RuntimeException("Don't know how to handle unknown publish method of '" + eventPublishConfig.getPublishMethod() + "'");
			}

			telemetryEventWriter.writeTelemetryEvent(telemetryEvent);
		} catch (Exception e) {
			logger.trace("TELEMETRY:: Failed to process event '{}'.", telemetryEvent != null ? telemetryEvent.getClass().getName() : "Unknown", e);
		}
	}
}
