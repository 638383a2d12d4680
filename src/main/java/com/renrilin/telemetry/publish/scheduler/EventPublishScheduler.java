/*
 * Runs periodic tasks at a fixed rate on a scheduled thread pool and keeps a registry of the
 * resulting EventSchedule handles, which can be looked up by event type name and numeric id.
 * scheduleEvent starts a task and records its handle. cancelEventSchedule removes a handle from
 * the registry before cancelling its future, and changeEventSchedule builds on that by cancelling
 * and then scheduling the same task again with a new period. The registry is only touched inside
 * methods synchronized on the scheduler instance, and lookups hand back new collections rather
 * than the live set.
 */
package com.renrilin.telemetry.publish.scheduler;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventPublishScheduler {

    private static final Logger log = LogManager.getLogger(EventPublishScheduler.class);
    
    public static final int DEFAULT_SCHEDULER_THREADS = 2;
    
    private final ScheduledExecutorService scheduler;
    private final Set<EventSchedule> scheduledEvents;

    public EventPublishScheduler() {
        this(DEFAULT_SCHEDULER_THREADS);
    }
    
    public EventPublishScheduler(int numThreads) {
        // A zero or negative count fails with IllegalArgumentException before any thread or
        // executor is created.
        Preconditions.checkArgument(numThreads > 0, "Must specify a positive number of threads");
        scheduledEvents = new HashSet<>();
        // Daemon threads do not keep the JVM alive on their own; the handler only logs a thread
        // that died from an uncaught throwable.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("telemetry-scheduler-%d")
                .setUncaughtExceptionHandler((t, e) -> {
                    log.warn("TELEMETRY:: Telemetry scheduler thread has died unexpectedly. thread={} exception={}", t, e);
                }).build();
        // A rejected task is logged instead of raising an exception back to the caller.
        ScheduledThreadPoolExecutor threadPoolScheduler = new ScheduledThreadPoolExecutor(numThreads, threadFactory, (r, executor) -> {
            log.warn("TELEMETRY:: Unable to schedule task {} on executor {}", r, executor);
        });
        scheduler = threadPoolScheduler;
        // Cancelled futures leave the work queue at once, so repeated cancel and reschedule calls
        // do not leave dead entries waiting for their next trigger time.
        threadPoolScheduler.setRemoveOnCancelPolicy(true);
        // Worker threads start now instead of on the first submission.
        threadPoolScheduler.prestartAllCoreThreads();
    }

    /**
     * Takes the given executor and set as they are, with no thread-count check and none of the
     * executor setup above.
     */
    EventPublishScheduler(ScheduledExecutorService scheduler, Set<EventSchedule> scheduleSet) {
        this.scheduler = scheduler;
        this.scheduledEvents = scheduleSet;
    }
    
    public synchronized Set<EventSchedule> getAllEventSchedules() {
        return new HashSet<>(scheduledEvents);
    }
    
    public synchronized List<EventSchedule> getAllSchedulesForEventType(String eventTypeName) {
        return scheduledEvents.stream().filter(s -> s.eventTypeName.equals(eventTypeName)).collect(Collectors.toList());
    }
    
    public synchronized Optional<EventSchedule> getScheduleByTypeAndId(String eventTypeName, int id) {
        return getAllSchedulesForEventType(eventTypeName).stream().filter(s -> s.scheduleId == id).findFirst();
    }
    
    /**
     * Only a registered schedule is replaced. If the cancel step does not find it, nothing new is
     * scheduled and the same handle comes back. A replacement gets a new scheduleId, so the old
     * handle stays cancelled.
     */
    public synchronized EventSchedule changeEventSchedule(EventSchedule schedule, long newTime, TimeUnit unit) {
        if(cancelEventSchedule(schedule)) {
            return scheduleEvent(newTime, unit, schedule.task, schedule.eventTypeName);
        } else {
            return schedule;
        }
    }
    
    public synchronized boolean cancelEventSchedule(EventSchedule schedule) {
        boolean removed = scheduledEvents.remove(schedule);
        if (!removed) {
            return false;
        }
        ScheduledFuture<?> taskHandle = schedule.future;
        log.info("TELEMETRY:: Canceling schedule for event. schedule={}, future={}", schedule, taskHandle);
        // cancel(true) may interrupt a run in progress; a false result is only logged, and the
        // method still reports the schedule as removed.
        if (!taskHandle.isDone()) {
            if (!taskHandle.cancel(true)) {
                log.info("TELEMETRY:: Problem canceling schedule for event. schedule={}, future={}", schedule, taskHandle);
            }
        }
        return true;
    }
    
    public synchronized void cancelAllEvents() {
        // Loops over a copy because cancelEventSchedule removes entries from the live set, which
        // would otherwise fail mid-iteration.
        for (EventSchedule eventSchedule : this.getAllEventSchedules()) {
            cancelEventSchedule(eventSchedule);
        }
    }
    
    synchronized EventSchedule scheduleEvent(long period, TimeUnit unit, Runnable task, String eventTypeName) {
        // An initial delay of 0 runs the task right away and then every period units. A
        // non-positive period makes scheduleAtFixedRate throw before anything is registered.
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(task, 0, period, unit);
        EventSchedule schedule = new EventSchedule(eventTypeName, period, unit, future, task, this);
        scheduledEvents.add(schedule);
        log.info("TELEMETRY:: Scheduled event. schedule={}, future={}", schedule, future);
        return schedule;
    }
    
}
