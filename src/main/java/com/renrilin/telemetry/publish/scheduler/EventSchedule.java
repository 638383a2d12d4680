/*
 * Handle for one fixed-rate schedule. It carries the task, the period, the future and an id taken
 * from a counter shared by all instances, and it forwards cancel and reschedule to the scheduler
 * that created it. That scheduler is held only weakly. Once it is collected, isActive reports
 * false, cancel just logs and reschedule throws IllegalStateException. Equality and hashing use
 * only the event type name and the id, which is how the scheduler's set finds and removes a
 * handle.
 */
package com.renrilin.telemetry.publish.scheduler;

import com.renrilin.telemetry.TelemetryPublishSchedule;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EventSchedule implements TelemetryPublishSchedule {
    
    private static final Logger log = LogManager.getLogger(EventSchedule.class);
    
    /**
     * Shared by every instance, so ids do not repeat across schedulers; incrementAndGet makes the
     * first id 1.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger();
    
    /* We have a reference to the scheduler, but give it a weak reference
     * so that it can be garbage collected when referenced scheduler is destroyed. */
    private final WeakReference<EventPublishScheduler> assignedScheduler;
    
    final String eventTypeName;  
    final long period;
    final TimeUnit unit;
    final ScheduledFuture<?> future;
    final Runnable task;
    final int scheduleId;

    EventSchedule(String eventTypeName, long period, TimeUnit unit, ScheduledFuture<?> future, Runnable task, EventPublishScheduler schedulerRef) {
        this.assignedScheduler = new WeakReference<>(schedulerRef);
        this.eventTypeName = eventTypeName;
        this.period = period;
        this.unit = unit;
        this.future = future;
        this.task = task;
        this.scheduleId = idGenerator.incrementAndGet(); 
    }

    @Override
    public void cancel() {
        EventPublishScheduler scheduler = assignedScheduler.get();
        if (scheduler != null) {
            // False means the scheduler no longer holds this handle, for example because it was
            // already cancelled or replaced by a reschedule.
            boolean foundEventToCancel = scheduler.cancelEventSchedule(this);
            if (!foundEventToCancel) {
                log.info("TELEMETRY:: Unable to cancel event. Perhaps this scheduling was already canceled. event={}, scheduleId={}", eventTypeName, scheduleId);
            }
        } else {
            log.info("TELEMETRY:: Attempt to cancel event schedule failed, scheduler has already been destroyed. event={}, scheduleId={}", eventTypeName, scheduleId);            
        }
    }

    @Override
    public boolean isActive() {
        EventPublishScheduler scheduler = assignedScheduler.get();
        // A fixed-rate future only becomes done when it is cancelled or a run throws, so this
        // stays true while the schedule keeps repeating.
        return (scheduler != null) && !future.isDone();
    }

    @Override
    public TelemetryPublishSchedule reschedule(long time, TimeUnit unit) {
        EventPublishScheduler scheduler = assignedScheduler.get();
        if (scheduler != null) {
            // Returns a new handle with a new id. If this handle was already cancelled, the same
            // inactive handle is returned instead.
            return scheduler.changeEventSchedule(this, time, unit);
        } else {
            throw new IllegalStateException("Unable to reschedule, the scheduler has been destroyed. event=" + eventTypeName + ", scheduleId=" + scheduleId);
        }
    }

    @Override
    public String toString() {
        return "EventSchedule [eventTypeName=" + eventTypeName + ", period=" + period + ", unit=" + unit + ", future="
                + future + ", scheduleId=" + scheduleId + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((eventTypeName == null) ? 0 : eventTypeName.hashCode());
        result = prime * result + scheduleId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals an EventSchedule.
        if (getClass() != obj.getClass())
            return false;
        EventSchedule other = (EventSchedule) obj;
        if (eventTypeName == null) {
            if (other.eventTypeName != null)
                return false;
        } else if (!eventTypeName.equals(other.eventTypeName))
            return false;
        if (scheduleId != other.scheduleId)
            return false;
        return true;
    }

}
