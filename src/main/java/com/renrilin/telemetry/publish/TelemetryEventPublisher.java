/*
 * Routes telemetry events from callers to two background publishers and manages their lifecycle
 * and per-event publish settings. publish reads the event's config and puts AGGREGATE events on
 * the aggregate queue and SAMPLING or ALL events on the single-event queue. Each queue is drained
 * by its own EventPublisher, which passes events to a consumer; both consumers share the config
 * provider. start and stop run under startStopLock, set the volatile run state that every
 * publisher reads through runCheck, and start or stop the shared writer around the publishers.
 * Config changes run under publishChangeLock and keep the aggregated scheduler in step, scheduling
 * or cancelling periodic serialization of aggregated stats.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.ITelemetryPublisher;
import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.publish.aggregate.IAggregatedEventHandler;
import com.renrilin.telemetry.publish.aggregate.InfluxAggregatedEventHandler;
import com.renrilin.telemetry.publish.config.EventConfigProvider;
import com.renrilin.telemetry.publish.config.IEventConfigProvider;
import com.renrilin.telemetry.publish.scheduler.AggregatedEventPublishScheduler;
import com.renrilin.telemetry.publish.scheduler.GaugeEventPublishScheduler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelemetryEventPublisher implements ITelemetryPublisher, IConfigurableTelemetryPublisher, ILifecycleTelemetryPublisher {
    private static final Logger logger = LogManager.getLogger(TelemetryEventPublisher.class);

    /**
     * The running flag is what runCheck and isProcessing read, so STARTING already counts as
     * running and publish accepts events during startup. STOPPING counts as not running, so
     * publish rejects events as soon as stop begins.
     */
    enum RunState {
        STOPPED(false),
        STARTING(true),
        RUNNING(true),
        STOPPING(false);

        private boolean running;

        RunState(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Volatile because publish reads it on caller threads and the publishers read it through
     * runCheck, all without taking startStopLock.
     */
    private volatile RunState runState = RunState.STOPPED;
    /**
     * Global switch, checked first in publish; it is toggled under publishChangeLock together with
     * the matching aggregated scheduling changes.
     */
    private volatile boolean publishEnabled = true;

    /**
     * Shared by both publishers and by publish. The setup constructor binds it to runState; the
     * test constructor injects it.
     */
    private final RunCheck runCheck;

    private final ITelemetryEventQueue singleEventQueue;
    private final ITelemetryEventQueue aggregateEventQueue;
    /**
     * Serializes start, stop and onStopped so runState and stopFuture change together.
     */
    private final ReentrantLock startStopLock = new ReentrantLock();

    private final ITelemetryEventWriter telemetryEventWriter;
    private final IEventConfigProvider configProvider;

    private final GaugeEventPublishScheduler gaugeScheduler;
    private final AggregatedEventPublishScheduler aggregatedScheduler;

    private final IAggregatedEventHandler aggregatedEventHandler;
    private final SingleEventConsumer singleEventConsumer;
    private final AggregateEventConsumer aggregateEventConsumer;

    /**
     * Both constructors fill this with exactly two publishers, single-event first and aggregate
     * second; start, stop, isProcessing and waitForQueueToBeEmptyMs iterate it.
     */
    private final List<EventPublisher> eventPublisherList = new ArrayList<>();

    /**
     * Future of the latest stop request, null before the first stop. While it is not done, start
     * refuses to run.
     */
    private CompletableFuture<Boolean> stopFuture;
    /**
     * Serializes global enable/disable and per-event config changes, so that reading the old
     * config, storing the new one and scheduling or cancelling happen as one step.
     */
    private final ReentrantLock publishChangeLock = new ReentrantLock();

    //region SETUP
    //-----------------------------------------------------------------

    private TelemetryEventPublisher(ITimeService timeService, ITelemetryEventQueue singleEventQueue,
                                    ITelemetryEventQueue aggregateEventQueue,
                                    ITelemetryEventWriter telemetryEventWriter,
                                    IEventConfigProvider eventConfigProvider,
                                    IEveryNthSampler everyNthSampler,
                                    GaugeEventPublishScheduler gaugeScheduler,
                                    AggregatedEventPublishScheduler aggregatedScheduler,
                                    IAggregatedEventHandler aggregatedEventHandler) {
        // Reads the current run state on every check
        this.runCheck = () -> runState.isRunning();
        this.singleEventQueue = singleEventQueue;
        this.aggregateEventQueue = aggregateEventQueue;
        this.telemetryEventWriter = telemetryEventWriter;
        this.configProvider = eventConfigProvider;
        this.gaugeScheduler = gaugeScheduler;
        this.aggregatedScheduler = aggregatedScheduler;

        this.aggregatedEventHandler = aggregatedEventHandler;

        // The single-event consumer gets the sampler and the writer; the aggregate consumer gets
        // the aggregated handler, whose serialized output publishAggregationForEvent later sends
        // to the same writer.
        this.singleEventConsumer = new SingleEventConsumer(eventConfigProvider, everyNthSampler, telemetryEventWriter);
        this.aggregateEventConsumer = new AggregateEventConsumer(eventConfigProvider, aggregatedEventHandler);

        // One handler instance serves both publisher threads, so a failure in either one marks the
        // whole service stopped and stops the shared writer.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler();
        this.eventPublisherList.add(new EventPublisher(singleEventQueue, timeService, uncaughtExceptionHandler,
                runCheck, "Single Event Publisher", singleEventConsumer));
        this.eventPublisherList.add(new EventPublisher(aggregateEventQueue, timeService, uncaughtExceptionHandler,
                runCheck, "Aggregated Event Publisher", aggregateEventConsumer));

    }

    /**
     * Lets tests inject the run check, consumers and publishers directly instead of building them;
     * publishers are still added in single-then-aggregate order.
     */
    @VisibleForTesting
    TelemetryEventPublisher(boolean publishEnabled,
                            RunCheck runCheck,
                            ITelemetryEventQueue singleEventQueue,
                            ITelemetryEventQueue aggregateEventQueue,
                            ITelemetryEventWriter telemetryEventWriter,
                            IEventConfigProvider configProvider,
                            GaugeEventPublishScheduler gaugeScheduler,
                            AggregatedEventPublishScheduler aggregatedScheduler,
                            IAggregatedEventHandler aggregatedEventHandler,
                            SingleEventConsumer singleEventConsumer,
                            AggregateEventConsumer aggregateEventConsumer,
                            EventPublisher singleEventPublisherThread,
                            EventPublisher aggregateEventPublisherThread) {
        this.publishEnabled = publishEnabled;
        this.runCheck = runCheck;
        this.singleEventQueue = singleEventQueue;
        this.aggregateEventQueue = aggregateEventQueue;
        this.telemetryEventWriter = telemetryEventWriter;
        this.configProvider = configProvider;
        this.gaugeScheduler = gaugeScheduler;
        this.aggregatedScheduler = aggregatedScheduler;
        this.aggregatedEventHandler = aggregatedEventHandler;
        this.singleEventConsumer = singleEventConsumer;
        this.aggregateEventConsumer = aggregateEventConsumer;

        eventPublisherList.add(singleEventPublisherThread);
        eventPublisherList.add(aggregateEventPublisherThread);
    }

    //-----------------------------------------------------------------
    //endregion SETUP


    //region START/STOP
    //-----------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Future<ILifecycleTelemetryPublisher.StartResult> start() {
        final CompletableFuture<ILifecycleTelemetryPublisher.StartResult> startFuture;
        startStopLock.lock();
        try {
            // A stop whose future has not completed blocks starting and yields FAILED. With no
            // stop ever requested, stopFuture is null and start proceeds.
            if (stopFuture == null || stopFuture.isDone()) {
                // If any publisher is still running, nothing is changed and the result is
                // ALREADY_RUNNING.
                if(eventPublisherList.stream().noneMatch(EventPublisher::isRunning)){
                    // Set before the publishers start, so runCheck already reports running when
                    // their threads first check it.
                    runState = RunState.STARTING;
                    // The writer starts before any publisher can hand events to a consumer that
                    // writes through it.
                    telemetryEventWriter.start();
                    // Pairs each publisher's start future with its name, so a failure can be
                    // logged against the right publisher.
                    Map<CompletableFuture<Boolean>, String> startMap = eventPublisherList.stream()
                            .collect(Collectors.toMap(EventPublisher::start, EventPublisher::getName));
                    // allOf completes once every start future has completed. If any of them
                    // completed exceptionally, allOf does too and this function is skipped, so the
                    // returned future carries that exception instead of FAILED.
                    startFuture = CompletableFuture.allOf(
                            startMap.keySet().toArray(new CompletableFuture[]{}))
                            .thenApply(v -> {
                                logger.info("TELEMETRY:: Telemetry Publishing Service Has Started");
                                // allMatch stops at the first false. For example, if the first
                                // publisher reports false, the result is FAILED and the second
                                // entry is neither checked nor logged.
                                boolean allStarted = startMap.entrySet().stream().allMatch(sf -> {
                                    try {
                                        // get does not block here because allOf has already
                                        // completed.
                                        boolean started = sf.getKey().get();
                                        if (!started) {
                                            logger.warn("TELEMETRY:: Failed to start. {} was already running", sf.getValue());
                                        }
                                        return started;
                                    } catch (InterruptedException | ExecutionException e) {
                                        logger.debug("TELEMETRY:: Failure starting telemetry publisher", e);
                                        return false;
                                    }
                                });
                                return allStarted ? ILifecycleTelemetryPublisher.StartResult.STARTED
                                        : ILifecycleTelemetryPublisher.StartResult.FAILED;
                            });

                }else{
                    startFuture = CompletableFuture.completedFuture(ILifecycleTelemetryPublisher.StartResult.ALREADY_RUNNING);
                }
            } else {
                logger.warn("TELEMETRY:: Attempted to start telemetry event publisher while it was still shutting down");
                startFuture = CompletableFuture.completedFuture(ILifecycleTelemetryPublisher.StartResult.FAILED);
            }
        } finally {
            startStopLock.unlock();
        }
        // The lock is released before the future completes; callers wait on the returned future
        // outside the lock.
        return startFuture;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Future<Boolean> stop() {
        // Passes null as the wait time, so EventPublisher.stop decides what a missing graceful
        // wait means.
        return stop(null);
    }
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public Future<Boolean> stop(Long gracefulWaitTimeMs) {
        startStopLock.lock();
        try {
            // Set first, even when nothing is running, so publish rejects new events and runCheck
            // reports false to the publisher threads.
            runState = RunState.STOPPING;
            // Only running publishers are asked to stop; each stop future is paired with its
            // publisher's name for logging.
            Map<CompletableFuture<Boolean>, String> stopMap = eventPublisherList.stream()
                    .filter(EventPublisher::isRunning)
                    .collect(Collectors.toMap(ep -> ep.stop(gracefulWaitTimeMs), EventPublisher::getName));

            // With no running publisher the result is an already-completed false. Because that
            // future is done, a later start is not blocked by it.
            if(!stopMap.isEmpty()) {
                stopFuture = CompletableFuture.allOf(stopMap.keySet().toArray(new CompletableFuture[]{}))
                        .thenApply(v -> {
                            // The writer is stopped only after every publisher's stop future has
                            // completed.
                            telemetryEventWriter.stop();
                            boolean result = true;
                            try {
                                // Any publisher reporting false makes the overall result false;
                                // each failure is logged by name.
                                for (Map.Entry<CompletableFuture<Boolean>, String> me : stopMap.entrySet()) {
                                    if (!me.getKey().get()) {
                                        result = false;
                                        logger.info("TELEMETRY:: Failed to stop {}.", me.getValue());
                                    }
                                }
                            } catch (InterruptedException | ExecutionException e) {
                                result = false;
                                logger.debug("TELEMETRY:: Failure stopping telemetry publisher", e);
                            }
                            // onStopped completes stopFuture with this same result, so the later
                            // completion from the returned value adds nothing. startStopLock is
                            // reentrant, so taking it there works even when this callback runs on
                            // the thread that is still inside stop.
                            onStopped(result);
                            return result;
                        });
            }else{
                stopFuture = CompletableFuture.completedFuture(false);
            }
        } finally {
            startStopLock.unlock();
        }
        return stopFuture;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isProcessing() {
        // True only when the run state counts as running and both publishers also report running.
        return runState.isRunning() && eventPublisherList.stream().allMatch(EventPublisher::isRunning);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isGlobalPublishingEnabled() {
        return publishEnabled;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void globallyDisablePublishing() {
        publishChangeLock.lock();
        try {
            logger.info("TELEMETRY:: Globally disabling telemetry publishing.");
            publishEnabled = false;
            // Only aggregated schedules are cancelled here; gauge schedules from schedule are left
            // alone.
            aggregatedScheduler.cancelAllEvents();
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void globallyEnablePublishing() {
        publishChangeLock.lock();
        try {
            logger.info("TELEMETRY:: Globally enabling telemetry publishing.");
            publishEnabled = true;
            // Reschedules every event that is allowed and uses AGGREGATE. Each scheduleAggregated
            // call first restarts that event's aggregation. Events using other methods have no
            // schedule to restore.
            for(IEventPublishConfig eventPublishConfig : getAllEventConfigs()) {
                if(eventPublishConfig.isPublishAllowed() && PublishMethod.AGGREGATE.equals(eventPublishConfig.getPublishMethod())) {
                    scheduleAggregated(eventPublishConfig);
                }
            }
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     * Reached from the stop callback and from the uncaught-exception handler. It holds
     * startStopLock so runState and stopFuture change together.
     */
    private void onStopped(boolean stopped) {
        startStopLock.lock();
        try {
            runState = RunState.STOPPED;
            // Null when stop was never called, for example when a publisher thread fails before
            // any stop request.
            if (stopFuture != null) {
                stopFuture.complete(stopped);
            }
            logger.info("TELEMETRY:: Telemetry Publishing Service Has Stopped");
        } finally {
            startStopLock.unlock();
        }
    }
    //-----------------------------------------------------------------
    //endregion START/STOP

    void publishAggregationForEvent(String eventName){
        // Run by the aggregated scheduler on each tick. The config is read again on every run, so
        // a publish-zero change takes effect at the next tick without rescheduling.
        IEventPublishConfig eventPublishConfig = configProvider.getConfig(eventName);
        aggregatedEventHandler.serialize(eventName, eventPublishConfig.isPublishZeroAllowed(),
                telemetryEventWriter::writePreFormattedTelemetryEvent);
    }

    //region EVENTS
    //-----------------------------------------------------------------
    public boolean publish(TelemetryEvent telemetryEvent) {
        // Returns false without queueing when publishing is globally disabled, the service is not
        // running, or the event is not allowed; otherwise returns the queue's own result.
        if (publishEnabled) {
            if(!runCheck.isRunning()){
                logger.trace("TELEMETRY:: Telemetry event publishing service must be running to publish events: Event:{}", telemetryEvent);
                return false;
            }
            // Looked up per event by name, so a config change applies to the next event published.
            IEventPublishConfig config = configProvider.getConfig(telemetryEvent.getName$$());
            if (config.isPublishAllowed()) {
                switch (config.getPublishMethod()) {
                    case AGGREGATE:
                        // An event whose method is AGGREGATE goes to the aggregate queue; SAMPLING
                        // and ALL both go to the single-event queue.
                        return aggregateEventQueue.addEvent(telemetryEvent);
                    case SAMPLING:
                    case ALL:
                        return singleEventQueue.addEvent(telemetryEvent);
                    default:
                        // A method outside these three is thrown to the caller instead of being
                        // silently dropped.
                        throw new RuntimeException("Don't know how to handle unknown publish method of '" + config.getPublishMethod() + "'");
                }
            }
        }
        return false;
    }

    @VisibleForTesting
    boolean waitForQueueToBeEmptyMs(long timeToWaitMs){
        // Each publisher gets the full wait in turn, and allMatch stops at the first false, so the
        // aggregate queue is not waited on if the single-event wait fails.
        return eventPublisherList.stream().allMatch(e -> e.waitForQueueToBeEmptyMs(timeToWaitMs));
    }
    //-----------------------------------------------------------------
    //endregion EVENTS


    //region SCHEDULING
    //-----------------------------------------------------------------
    public <T extends TelemetryEvent> TelemetryPublishSchedule schedule(
            Supplier<T> eventBuilder,
            Consumer<T> eventPublisher,
            Class<T> eventType,
            long interval,
            TimeUnit unit
    ) {
        // No publishEnabled or run-state check happens here; the gauge scheduler runs the builder
        // and consumer at the given interval.
        logger.info("TELEMETRY:: Scheduling gauge for event {} to every {} {}.", eventType.getName(), interval, unit);
        return gaugeScheduler.scheduleEvent(interval, unit, eventBuilder, eventPublisher, eventType);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig setAggregatedEventSchedule(String eventTypeName, long interval, TimeUnit intervalTimeUnit) {
        logger.info("TELEMETRY:: Scheduling stat aggregation for event {} to every {} {}.", eventTypeName, interval, intervalTimeUnit);

        publishChangeLock.lock();
        try {
            // If the interval and unit both match the stored ones, the existing config is returned
            // and nothing is rescheduled.
            IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventTypeName);
            if(originalEventPublishConfig.getAggPublishInterval() == interval &&
                    originalEventPublishConfig.getAggPublishIntervalUnit() == intervalTimeUnit){
                return originalEventPublishConfig;
            }

            IEventPublishConfig eventPublishConfig = configProvider.setPublishAggIntervalForEvent(eventTypeName, interval, intervalTimeUnit);

            // The new interval is always stored, but scheduling only happens when publishing is
            // enabled, the event is allowed and its method is AGGREGATE. Otherwise the stored
            // interval is used when the event is scheduled later, for example by
            // globallyEnablePublishing. Comparing against the original method is enough because
            // only the interval changed.
            if(publishEnabled && eventPublishConfig.isPublishAllowed() && PublishMethod.AGGREGATE.equals(originalEventPublishConfig.getPublishMethod())) {
                scheduleAggregated(eventPublishConfig);
            }
            return eventPublishConfig;
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public TelemetryPublishSchedule startPublishSchedulerForAggregateEvent(String eventTypeName){
        logger.info("TELEMETRY:: Starting publish scheduler for Aggregated Event '{}'", eventTypeName);
        // Unlike the setters, this schedules without checking publishEnabled or isPublishAllowed
        // and without taking publishChangeLock.
        IEventPublishConfig eventPublishConfig = configProvider.getConfig(eventTypeName);
        return scheduleAggregated(eventPublishConfig);
    }


    private TelemetryPublishSchedule scheduleAggregated(IEventPublishConfig eventConfig){
        // Restarts the event's aggregation through the handler before scheduling its periodic
        // publish.
        aggregatedEventHandler.restartEventAggregation(eventConfig.getEventName());

        // The task captures only the event name; publishAggregationForEvent fetches the current
        // config on each run.
        return aggregatedScheduler.scheduleEvent(eventConfig.getAggPublishInterval(),
                eventConfig.getAggPublishIntervalUnit(),
                () -> publishAggregationForEvent(eventConfig.getEventName()),
                eventConfig.getEventName()
        );
    }
    //-----------------------------------------------------------------
    //endregion SCHEDULING

    //region CONFIG
    //-----------------------------------------------------------------
    IEventConfigProvider getConfigProvider() {
        return configProvider;
    }

    /**
     * Runs on the publisher thread that failed. It marks the service STOPPED, which also makes
     * runCheck false for the other publisher, and completes any pending stopFuture with true.
     */
    private class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.error("TELEMETRY:: Failure processing published events.  Telemetry Event Publishing Service Has Stopped.", e);
            onStopped(true);
            // A writer failure is caught and logged, so the handler itself does not throw while
            // handling the first failure.
            try{
                telemetryEventWriter.stop();
            }catch(Exception e2){
                logger.info("TELEMETRY:: Failure trying to stop telemetry writer", e2);
            }
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig setPublishAllowedForEvent(String eventName, boolean publishAllowed){
        publishChangeLock.lock();
        try {
            IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventName);
            // No change is needed when the flag already has the requested value; the stored config
            // is returned as is.
            if(originalEventPublishConfig.isPublishAllowed() == publishAllowed){
                return originalEventPublishConfig;
            }

            IEventPublishConfig newEventPublishConfig = configProvider.setPublishAllowedForEvent(eventName, publishAllowed);

            // Turning publishing off cancels the event's aggregated schedule whatever its method.
            // Turning it on schedules the event only if it uses AGGREGATE and publishing is
            // globally enabled; for example, an AGGREGATE event switched from false to true starts
            // its periodic publish at its stored interval.
            if(originalEventPublishConfig.isPublishAllowed()){
                aggregatedScheduler.cancelScheduleForEvent(eventName);
            }else if(publishEnabled && PublishMethod.AGGREGATE.equals(newEventPublishConfig.getPublishMethod())){
                scheduleAggregated(newEventPublishConfig);
            }
            logger.info("TELEMETRY:: Publish allowed changed from {} to {} for event {}.", originalEventPublishConfig.isPublishAllowed(),
                    publishAllowed, eventName);
            return newEventPublishConfig;
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig setPublishZeroForEvent(String eventName, boolean publishZero){
        // No rescheduling is needed, because publishAggregationForEvent reads the publish-zero
        // setting on every tick.
        return configProvider.setPublishZeroForEvent(eventName, publishZero);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig setPublishMethodForEvent(String eventName, PublishMethod publishMethod){
        publishChangeLock.lock();
        try {
            IEventPublishConfig originalEventPublishConfig = configProvider.getConfig(eventName);

            // The same method means no change and no scheduling work.
            if (originalEventPublishConfig.getPublishMethod() == publishMethod) {
                return originalEventPublishConfig;
            }
            IEventPublishConfig newEventPublishConfig = configProvider.setPublishMethodForEvent(eventName, publishMethod);

            // Leaving AGGREGATE cancels the event's schedule. Moving to AGGREGATE schedules it
            // only when publishing is enabled and the event is allowed; for example, SAMPLING to
            // AGGREGATE on an allowed event starts aggregation at its stored interval. Events
            // already queued stay in the queue they were added to.
            if (PublishMethod.AGGREGATE.equals(originalEventPublishConfig.getPublishMethod())) {
                aggregatedScheduler.cancelScheduleForEvent(eventName);
            } else if (publishEnabled && newEventPublishConfig.isPublishAllowed() && PublishMethod.AGGREGATE.equals(publishMethod)) {
                scheduleAggregated(newEventPublishConfig);
            }

            logger.info("TELEMETRY:: Publish method changed from {} to {} for event {}.", originalEventPublishConfig.getPublishMethod(),
                    publishMethod, eventName);
            return newEventPublishConfig;
        } finally {
            publishChangeLock.unlock();
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig setSampleEveryNthForEvent(String eventName, int sampleEveryNth){
        // Stored in the provider only; no scheduling depends on the sampling rate.
        return configProvider.setSampleEveryNthForEvent(eventName, sampleEveryNth);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public Collection<IEventPublishConfig> getAllEventConfigs(){
        return configProvider.getAllConfigs();
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public IEventPublishConfig getEventConfig(String eventName){
        return configProvider.getConfig(eventName);
    }
    //-----------------------------------------------------------------
    //endregion CONFIG

    interface RunCheck {
        /**
         * Lets tests control what publish and the publishers treat as running; in production it
         * reads runState.
         */
        boolean isRunning();
    }

    //region BUILDER
    //-----------------------------------------------------------------
    public static class Builder {
        /**
         * The time service and writer are required and checked for null at construction; every
         * other collaborator is optional and gets a default in build.
         */
        private final ITimeService timeService;
        private final ITelemetryEventWriter eventWriter;

        /**
         * Guava Optional: absent until set. or(Supplier) builds the default lazily, while
         * or(value) builds the default object before the check.
         */
        private Optional<IEventConfigProvider> eventConfigProvider = Optional.absent();
        private Optional<IEveryNthSampler> everyNthSampler = Optional.absent();

        private Optional<ITelemetryEventQueue.IQueueResultHandler> queueResultHandler = Optional.absent();
        private Optional<GaugeEventPublishScheduler> gaugeScheduler = Optional.absent();
        private Optional<AggregatedEventPublishScheduler> aggregatedScheduler = Optional.absent();

        private Optional<IAggregatedEventHandler> aggregatedEventHandler = Optional.absent();
        /**
         * The queue config is used for both queues; it stays DEFAULT unless a config is set.
         */
        private ITelemetryEventQueue.Config eventQueueConfig = ITelemetryEventQueue.Config.DEFAULT;

        public Builder(ITimeService timeService, ITelemetryEventWriter telemetryEventWriter) {
            this.timeService = Objects.requireNonNull(timeService);
            this.eventWriter = Objects.requireNonNull(telemetryEventWriter);
        }

        public Builder setEventConfigProvider(IEventConfigProvider eventConfigProvider) {
            this.eventConfigProvider = Optional.of(eventConfigProvider);
            return this;
        }

        public Builder setEveryNthSampler(IEveryNthSampler sampler) {
            this.everyNthSampler = Optional.of(sampler);
            return this;
        }

        public Builder setQueueResultHandler(ITelemetryEventQueue.IQueueResultHandler queueResultHandler) {
            this.queueResultHandler = Optional.of(queueResultHandler);
            return this;
        }

        public Builder setTelemetryEventQueueConfig(ITelemetryEventQueue.Config eventQueueConfig) {
            this.eventQueueConfig = eventQueueConfig;
            return this;
        }

        public Builder setGaugeScheduler(GaugeEventPublishScheduler scheduler) {
            this.gaugeScheduler = Optional.of(scheduler);
            return this;
        }

        public Builder setAggregatedScheduler(AggregatedEventPublishScheduler scheduler) {
            this.aggregatedScheduler = Optional.of(scheduler);
            return this;
        }

        /**
         * Unlike the other setters, this returns void, so it cannot be chained.
         */
        public void setAggregatedEventHandler(
                IAggregatedEventHandler aggregatedEventHandler) {
            this.aggregatedEventHandler = Optional.of(aggregatedEventHandler);
        }


        public TelemetryEventPublisher build() {
            // When no result handler was set, each queue gets its own DropReportHandler; a handler
            // that was set is shared by both queues.
            ITelemetryEventQueue singleEventQueue =
                    new TelemetryEventQueue(queueResultHandler.or(
                            new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT)),
                            eventQueueConfig);

            ITelemetryEventQueue aggregateEventQueue =
                    new TelemetryEventQueue(queueResultHandler.or(
                            new DropReportHandler(timeService, DropReportHandler.Config.DEFAULT)),
                            eventQueueConfig);

            // Schedulers that were not supplied are created fresh for each build.
            GaugeEventPublishScheduler  gaugeScheduler = this.gaugeScheduler.or(new GaugeEventPublishScheduler());

            AggregatedEventPublishScheduler aggregatedScheduler = this.aggregatedScheduler
                    .or(new AggregatedEventPublishScheduler());

            // The default aggregated handler is built from the time service and the writer's
            // serializer, so aggregated output uses the same serializer as the writer. Each build
            // call creates new queues, so two publishers built from one Builder share no queue.
            return new TelemetryEventPublisher(timeService,
                    singleEventQueue,
                    aggregateEventQueue,
                    eventWriter,
                    this.eventConfigProvider.or(EventConfigProvider::new),
                    this.everyNthSampler.or(SingleThreadedNthSampler::new),
                    gaugeScheduler,
                    aggregatedScheduler,
                    this.aggregatedEventHandler.or(new InfluxAggregatedEventHandler(timeService, eventWriter.getTelemetryEventSerializer()))
                    );
        }



    }
    //-----------------------------------------------------------------
    //endregion BUILDER
}
