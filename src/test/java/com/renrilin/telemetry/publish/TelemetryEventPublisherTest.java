/*
 * Drives the publisher end to end and reads the datagrams it sends back as line protocol text.
 * setUp opens a fresh socket, and tearDown stops any publisher a test left in the field and closes
 * the socket, so tests share no state. receive turns a socket timeout into null, which lets tests
 * assert both on lines that arrive and on silence. A few tests build the queue, a
 * DropReportHandler or inner EventPublishers directly to check drops, the stop result and
 * interrupt handling.
 */
package com.renrilin.telemetry.publish;

import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryPublishSchedule;
import com.renrilin.telemetry.TestEvent;
import com.renrilin.telemetry.publish.netty.NettyTelemetryEventWriter;
import com.renrilin.telemetry.publish.scheduler.AggregatedEventPublishScheduler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publishes through the publisher as the Builder joins it, with a writer sending to a UDP socket of the test.
 */
class TelemetryEventPublisherTest {
    /**
     * Each line ends with a space and a 19-digit timestamp; patterns append this instead of
     * matching a fixed time.
     */
    private static final String LINE_END = " \\d{19}";

    private DatagramSocket socket;
    private TelemetryEventPublisher publisher;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 binds a free loopback port, so each test gets its own socket to send to.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void tearDown() throws Exception {
        // Some tests never build a publisher. For the others, the stop is bounded to five seconds,
        // so a hung stop fails the test instead of blocking it.
        if (publisher != null) {
            publisher.stop().get(5, TimeUnit.SECONDS);
        }
        socket.close();
    }

    private TelemetryEventPublisher.Builder builder() {
        // The writer sends to this test's socket, and the Builder gets the same system clock.
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializer(), System::currentTimeMillis,
                new NettyTelemetryEventWriter.Config(InetAddress.getLoopbackAddress().getHostAddress(), socket.getLocalPort(), 50, TimeUnit.MILLISECONDS));
        return new TelemetryEventPublisher.Builder(System::currentTimeMillis, writer);
    }

    private TelemetryEventPublisher startPublisher(PublishMethod publishMethod) throws Exception {
        publisher = builder().build();
        publisher.setPublishMethodForEvent(TestEvent.NAME, publishMethod);
        assertEquals(ILifecycleTelemetryPublisher.StartResult.STARTED, publisher.start().get(5, TimeUnit.SECONDS));
        return publisher;
    }

    /** The next line received, or null when none comes within the timeout. */
    private String receive(int timeoutMs) throws Exception {
        socket.setSoTimeout(timeoutMs);
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
    }

    /** Every line received until none comes for the timeout. */
    private List<String> receiveAll(int timeoutMs) throws Exception {
        List<String> lines = new ArrayList<>();
        // Stops at the first timeout, so a call always takes at least timeoutMs and collects only
        // the lines sent before that quiet gap.
        for (String line = receive(timeoutMs); line != null; line = receive(timeoutMs)) {
            lines.add(line);
        }
        return lines;
    }

    @Test
    void startsOnceAndStops() throws Exception {
        startPublisher(PublishMethod.ALL);
        // A second start on a running publisher reports ALREADY_RUNNING instead of starting again.
        assertEquals(ILifecycleTelemetryPublisher.StartResult.ALREADY_RUNNING, publisher.start().get(5, TimeUnit.SECONDS));
        assertTrue(publisher.isProcessing());

        assertTrue(publisher.stop().get(5, TimeUnit.SECONDS));
        assertFalse(publisher.isProcessing());
        // Once stopped, publish refuses the event and returns false.
        assertFalse(publisher.publish(new TestEvent("v", "s", 1, 0.5)));
    }

    @Test
    void startsAgainAfterAFailedStart() throws Exception {
        publisher = builder().build();
        publisher.setPublishMethodForEvent(TestEvent.NAME, PublishMethod.ALL);
        // An interrupt ends the writer's wait for its socket to bind
        Thread.currentThread().interrupt();
        // The failure surfaces as an exception thrown by start itself, not as a FAILED result in
        // the future.
        assertThrows(RuntimeException.class, publisher::start);
        // Clears the interrupt flag, so the next start and the socket receive are not cut short by
        // it.
        Thread.interrupted();

        // A failed start leaves the publisher able to start again and publish.
        assertEquals(ILifecycleTelemetryPublisher.StartResult.STARTED, publisher.start().get(5, TimeUnit.SECONDS));
        assertTrue(publisher.publish(new TestEvent("v", "s", 1, 0.5)));
        assertTrue(receive(2000).startsWith("test_event,tag=v "));
    }

    @Test
    void publishesEachEventAsOneLine() throws Exception {
        startPublisher(PublishMethod.ALL);
        assertTrue(publisher.publish(new TestEvent("v", "s", 1, 0.5)));

        String line = receive(2000);
        // The tag follows the name after a comma, the string field is quoted, whole numbers carry
        // an i suffix, and ALL still adds count=1i.
        assertTrue(line.matches("test_event,tag=v field=\"s\",n=1i,d=0\\.5,count=1i" + LINE_END), line);
    }

    @Test
    void samplesEveryNthEvent() throws Exception {
        startPublisher(PublishMethod.SAMPLING);
        publisher.setSampleEveryNthForEvent(TestEvent.NAME, 3);
        for (int i = 1; i <= 9; i++) {
            publisher.publish(new TestEvent("v", "s", i, 0.5));
        }

        List<String> lines = receiveAll(500);
        // Nine events sampled every 3rd give three lines; the first carrying n=3 shows that the
        // count picks the 3rd event, not the 1st.
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains(",n=3i,"), lines.get(0));
    }

    @Test
    void aggregatesEventsPerTagSetOnOneSchedule() throws Exception {
        AggregatedEventPublishScheduler aggregatedScheduler = new AggregatedEventPublishScheduler();
        publisher = builder().setAggregatedScheduler(aggregatedScheduler).build();
        publisher.start().get(5, TimeUnit.SECONDS);
        // Keeps groups with no events in an interval from sending zero-count lines that receive
        // could pick up.
        publisher.setPublishZeroForEvent(TestEvent.NAME, false);
        publisher.setAggregatedEventSchedule(TestEvent.NAME, 2, TimeUnit.SECONDS);
        // The second call replaces the two-second schedule, so only one schedule remains.
        publisher.setAggregatedEventSchedule(TestEvent.NAME, 1, TimeUnit.SECONDS);
        assertEquals(1, aggregatedScheduler.getAllSchedulesForEventType(TestEvent.NAME).size());

        // The schedule publishes at once, then every second: publish after that first run
        Thread.sleep(200);
        publisher.publish(new TestEvent("a", "s", 1, 0.5));
        publisher.publish(new TestEvent("a", "s", 3, 0.5));
        publisher.publish(new TestEvent("b", "s", 5, 0.5));

        // The two groups may arrive in either order; sorting puts tag a before tag b.
        List<String> lines = new ArrayList<>(List.of(receive(3000), receive(3000)));
        Collections.sort(lines);
        // Each number field gives Min, Mean and Max, then the count, and a durationMs field may
        // follow.
        String aggregatedFields = "nMin=%1$di,nMean=%2$s,nMax=%3$di,dMin=0\\.5,dMean=0\\.5,dMax=0\\.5,count=%4$di(,durationMs=\\d+i)?";
        // Tag a got n = 1 and 3, so min 1, mean 2.0, max 3 and count 2. Tag b got only n = 5, so
        // min, mean and max are all 5 with count 1.
        assertTrue(lines.get(0).matches("test_event,tag=a field=\"s\"," + String.format(aggregatedFields, 1, "2\\.0", 3, 2) + LINE_END), lines.get(0));
        assertTrue(lines.get(1).matches("test_event,tag=b field=\"s\"," + String.format(aggregatedFields, 5, "5\\.0", 5, 1) + LINE_END), lines.get(1));
    }

    @Test
    void aggregatesAnEventThatHasNoConfigOfItsOwn() throws Exception {
        publisher = builder().build();
        publisher.start().get(5, TimeUnit.SECONDS);
        TelemetryPublishSchedule schedule = publisher.startPublishSchedulerForAggregateEvent(TestEvent.NAME);
        publisher.publish(new TestEvent("a", "s", 1, 0.5));
        publisher.publish(new TestEvent("a", "s", 3, 0.5));

        // Its default interval is a minute: a new schedule publishes at once
        Thread.sleep(300);
        // Rescheduling starts a new schedule, and its immediate run publishes the two gathered
        // events as one group with count=2.
        schedule.reschedule(1, TimeUnit.MINUTES);
        List<String> lines = receiveAll(500);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("test_event,") && line.contains(",count=2i")), lines.toString());
    }

    @Test
    void gaugePublishesUntilCancelled() throws Exception {
        startPublisher(PublishMethod.ALL);
        TelemetryPublishSchedule schedule = publisher.schedule(() -> new TestEvent("gauge", "s", 1, 0.5), publisher::publish,
                TestEvent.class, 100, TimeUnit.MILLISECONDS);
        assertTrue(receive(2000).startsWith("test_event,tag=gauge "));
        assertTrue(receive(2000).startsWith("test_event,tag=gauge "));

        // reschedule cancels the old schedule and returns a new, active one at 50 ms.
        TelemetryPublishSchedule rescheduled = schedule.reschedule(50, TimeUnit.MILLISECONDS);
        assertFalse(schedule.isActive());
        assertTrue(rescheduled.isActive());
        assertTrue(receive(2000).startsWith("test_event,tag=gauge "));

        rescheduled.cancel();
        assertFalse(rescheduled.isActive());
        // Drains the lines already sent before the cancel took effect, then expects silence for
        // another 500 ms.
        receiveAll(300);
        assertNull(receive(500));
    }

    @Test
    void publishesOnlyWhileAllowedForTheEventAndGlobally() throws Exception {
        startPublisher(PublishMethod.ALL);

        publisher.setPublishAllowedForEvent(TestEvent.NAME, false);
        // A publish refused by the per-event switch returns false and sends nothing.
        assertFalse(publisher.publish(new TestEvent("event-off", "s", 1, 0.5)));
        publisher.setPublishAllowedForEvent(TestEvent.NAME, true);
        assertTrue(publisher.publish(new TestEvent("event-on", "s", 1, 0.5)));

        publisher.globallyDisablePublishing();
        // The global switch refuses the event even though it is allowed for its own name.
        assertFalse(publisher.publish(new TestEvent("global-off", "s", 1, 0.5)));
        publisher.globallyEnablePublishing();
        assertTrue(publisher.publish(new TestEvent("global-on", "s", 1, 0.5)));

        List<String> lines = receiveAll(500);
        // Only the two accepted events arrive, and the test expects them in the order they were
        // published.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("test_event,tag=event-on "), lines.get(0));
        assertTrue(lines.get(1).startsWith("test_event,tag=global-on "), lines.get(1));
    }

    @Test
    void fullQueueDropsAndCountsTheEvent() {
        DropReportHandler dropReportHandler = new DropReportHandler(System::currentTimeMillis, DropReportHandler.Config.DEFAULT);
        // A queue of capacity 1 with no consumer, so the second add can only find it full.
        ITelemetryEventQueue queue = new TelemetryEventQueue(dropReportHandler, new ITelemetryEventQueue.Config(1));

        assertTrue(queue.addEvent(new TestEvent("v", "s", 1, 0.5)));
        assertFalse(queue.addEvent(new TestEvent("v", "s", 2, 0.5)));
        // The refused add is reported to the handler, whose count is then 1.
        assertEquals(1, dropReportHandler.getDropCount());
    }

    @Test
    void gracefulStopPublishesTheQueuedEvents() throws Exception {
        startPublisher(PublishMethod.ALL);
        for (int i = 0; i < 50; i++) {
            assertTrue(publisher.publish(new TestEvent("v", "s", i, 0.5)));
        }
        // The graceful stop drains the queue before the publishing thread asks whether to
        // continue, so all 50 events are sent.
        assertTrue(publisher.stop(2000L).get(5, TimeUnit.SECONDS));

        assertEquals(50, receiveAll(500).size());
    }

    @Test
    void aggregationIsScheduledOnlyWhilePublishingIsAllowed() throws Exception {
        AggregatedEventPublishScheduler aggregatedScheduler = new AggregatedEventPublishScheduler();
        publisher = builder().setAggregatedScheduler(aggregatedScheduler).build();

        // With publishing globally off, neither setting the interval nor toggling the event's
        // permission creates a schedule.
        publisher.globallyDisablePublishing();
        publisher.setAggregatedEventSchedule(TestEvent.NAME, 2, TimeUnit.SECONDS);
        publisher.setPublishAllowedForEvent(TestEvent.NAME, false);
        publisher.setPublishAllowedForEvent(TestEvent.NAME, true);
        assertTrue(aggregatedScheduler.getAllSchedulesForEventType(TestEvent.NAME).isEmpty());

        publisher.globallyEnablePublishing();
        publisher.setPublishAllowedForEvent(TestEvent.NAME, false);
        // With publishing on globally but off for the event, setting the interval or switching the
        // method away and back to AGGREGATE still schedules nothing.
        publisher.setAggregatedEventSchedule(TestEvent.NAME, 1, TimeUnit.SECONDS);
        publisher.setPublishMethodForEvent(TestEvent.NAME, PublishMethod.ALL);
        publisher.setPublishMethodForEvent(TestEvent.NAME, PublishMethod.AGGREGATE);
        assertTrue(aggregatedScheduler.getAllSchedulesForEventType(TestEvent.NAME).isEmpty());

        // Allowing the event is the last condition, and it creates exactly one schedule.
        publisher.setPublishAllowedForEvent(TestEvent.NAME, true);
        assertEquals(1, aggregatedScheduler.getAllSchedulesForEventType(TestEvent.NAME).size());
    }

    /** A publisher whose stop reports the given result a little later, as a thread that stops does. */
    private static EventPublisher publisherThatStops(boolean stopped) {
        // isRunning always reports true, and stop completes its future with the given result 100
        // ms later on another thread.
        return new EventPublisher(null, null, null, null, "stops " + stopped, null) {
            @Override
            public boolean isRunning() {
                return true;
            }

            @Override
            public CompletableFuture<Boolean> stop(Long gracefulWaitMs) {
                return CompletableFuture.supplyAsync(() -> stopped, CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS));
            }
        };
    }

    @Test
    void stopReportsAPublisherThatFailedToStop() throws Exception {
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializer(), System::currentTimeMillis,
                NettyTelemetryEventWriter.Config.DEFAULT);
        // One inner publisher reports a failed stop and the other a successful one.
        TelemetryEventPublisher stopping = new TelemetryEventPublisher(true, () -> true, null, null, writer, null, null, null, null,
                null, null, publisherThatStops(false), publisherThatStops(true));

        assertFalse(stopping.stop().get(5, TimeUnit.SECONDS));
    }

    @Test
    void gracefulWaitKeepsTheCallersInterrupt() {
        ITelemetryEventQueue queue = new TelemetryEventQueue(new DropReportHandler(System::currentTimeMillis, DropReportHandler.Config.DEFAULT),
                new ITelemetryEventQueue.Config(1));
        queue.addEvent(new TestEvent("v", "s", 1, 0.5));
        // Nothing consumes this queue, so its one event stays there while the wait runs.
        EventPublisher eventPublisher = new EventPublisher(queue, System::currentTimeMillis, null, () -> true, "waits", event -> { });

        Thread.currentThread().interrupt();
        // An interrupted wait reports false rather than throwing.
        assertFalse(eventPublisher.waitForQueueToBeEmptyMs(1000));
        // The interrupt flag is still set after the wait; Thread.interrupted also clears it, so
        // later tests on this thread start clean.
        assertTrue(Thread.interrupted());
    }
}
