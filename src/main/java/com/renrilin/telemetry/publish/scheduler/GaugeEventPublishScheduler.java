/*
 * Specializes the scheduler for typed telemetry events, using the event class name as the event
 * type key. scheduleEvent combines a supplier and a publisher into one task that builds a fresh
 * event on each run and passes it to the publisher.
 */
package com.renrilin.telemetry.publish.scheduler;

import com.renrilin.telemetry.TelemetryEvent;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GaugeEventPublishScheduler extends EventPublishScheduler {
    
    private static final Logger log = LogManager.getLogger(GaugeEventPublishScheduler.class);
    
    public GaugeEventPublishScheduler() {
        super(EventPublishScheduler.DEFAULT_SCHEDULER_THREADS);
    }
    
    public GaugeEventPublishScheduler(int numThreads) {
        super(numThreads);
    }
    
    GaugeEventPublishScheduler(ScheduledExecutorService scheduler, Set<EventSchedule> scheduleSet) {
        super(scheduler, scheduleSet);
    }
    
    /**
     * The key is Class.getName, so lookups must use the exact class passed when scheduling; a
     * subclass has a different key.
     */
    public <T extends TelemetryEvent> List<EventSchedule> getAllSchedulesForEventType(Class<T> type) {
        return super.getAllSchedulesForEventType(type.getName());
    }

    public <T extends TelemetryEvent> Optional<EventSchedule> getScheduleByTypeAndId(Class<T> type, int id) {
        return super.getScheduleByTypeAndId(type.getName(), id);
    }

    public <T extends TelemetryEvent> EventSchedule scheduleEvent(long period, TimeUnit unit, Supplier<T> eventBuilder, Consumer<T> eventPublisher, Class<T> eventType) {
        Runnable schedulableTask = () -> {
            // Catching here keeps the fixed-rate schedule alive, since an exception escaping the
            // task would complete the future and stop later runs. An Error is not caught and still
            // ends the schedule.
            try {
                eventPublisher.accept(eventBuilder.get());
            } catch (Exception e) {
                // we dont perculate this up to the scheduler because 
                // we dont want to force rescheduling
                log.debug("TELEMETRY:: Scheduled event threw exception. Suppressing and keeping schedule. event={}, e={}", eventType, e);
            }
        };
        // Delegates to the package-private base method, which registers the wrapped task under the
        // class name.
        return super.scheduleEvent(period, unit, schedulableTask, eventType.getName());
    }

}
