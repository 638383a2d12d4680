package com.renrilin.telemetry.publish.scheduler;

import java.util.concurrent.TimeUnit;

/**
 * Publishes aggregated events: each event name has at most one schedule.
 */
public class AggregatedEventPublishScheduler extends EventPublishScheduler {

    public AggregatedEventPublishScheduler() {
        super(EventPublishScheduler.DEFAULT_SCHEDULER_THREADS);
    }

    /**
     * Schedules the task for the event, replacing any schedule the event had.
     */
    @Override
    public synchronized EventSchedule scheduleEvent(long period, TimeUnit unit, Runnable task, String eventTypeName) {
        cancelScheduleForEvent(eventTypeName);
        return super.scheduleEvent(period, unit, task, eventTypeName);
    }

    public synchronized void cancelScheduleForEvent(String eventTypeName) {
        for (EventSchedule eventSchedule : getAllSchedulesForEventType(eventTypeName)) {
            cancelEventSchedule(eventSchedule);
        }
    }

}
