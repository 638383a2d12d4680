/*
 * Runs one publisher against an InfluxDB UDP listener. It builds a Netty writer and a publisher on
 * the system clock and starts them. It then gives four event names their own publish settings,
 * sends six requests under three names plus a one-second gauge, and stops with a one-second grace.
 */
package com.renrilin.telemetry.example;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TelemetryEvent;
import com.renrilin.telemetry.TelemetryTag;
import com.renrilin.telemetry.publish.PublishMethod;
import com.renrilin.telemetry.publish.TelemetryEventPublisher;
import com.renrilin.telemetry.publish.netty.NettyTelemetryEventWriter;

import java.util.concurrent.TimeUnit;

/**
 * Publishes a few events to the UDP listener of an InfluxDB server, as a caller of the library would.
 * Arguments: the host and port of the listener (default localhost 8091).
 */
public class TelemetryExample {
    /** The example's event: an endpoint tag, the bytes sent and the time it took. */
    static class RequestEvent implements TelemetryEvent {
        @TelemetryTag
        private final String endpoint;
        private final long bytes;
        private final double latencyMs;

        RequestEvent(String endpoint, long bytes, double latencyMs) {
            this.endpoint = endpoint;
            this.bytes = bytes;
            this.latencyMs = latencyMs;
        }

        @Override
        public String getName$$() {
            return "request";
        }
    }

    /** A request event published under another name, so that each name has its own publish method. */
    static RequestEvent event(String name, String endpoint, long bytes, double latencyMs) {
        // The serializer walks the superclass chain of this anonymous class, so the endpoint tag
        // and the two fields declared in RequestEvent are still published under the new name.
        return new RequestEvent(endpoint, bytes, latencyMs) {
            @Override
            public String getName$$() {
                return name;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : NettyTelemetryEventWriter.Config.DEFAULT.getHost();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : NettyTelemetryEventWriter.Config.DEFAULT.getPort();

        ITimeService timeService = System::currentTimeMillis;
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializer(), timeService,
                new NettyTelemetryEventWriter.Config(host, port, 50, TimeUnit.MILLISECONDS));
        TelemetryEventPublisher publisher = new TelemetryEventPublisher.Builder(timeService, writer).build();
        publisher.start().get();

        publisher.setPublishMethodForEvent("request_all", PublishMethod.ALL);
        publisher.setPublishMethodForEvent("request_sampled", PublishMethod.SAMPLING);
        publisher.setSampleEveryNthForEvent("request_sampled", 2);
        publisher.setAggregatedEventSchedule("request_aggregated", 1, TimeUnit.SECONDS);
        publisher.setPublishMethodForEvent("memory_gauge", PublishMethod.ALL);
        // Every second the supplier builds a fresh memory_gauge whose bytes field holds the JVM's
        // free memory and whose latency is 0, and publisher::publish sends it whole under the ALL
        // method set just above.
        publisher.schedule(() -> event("memory_gauge", "heap", Runtime.getRuntime().freeMemory(), 0), publisher::publish,
                RequestEvent.class, 1, TimeUnit.SECONDS);

        // Even i goes to /home and odd i to /search, with bytes 100*i and latency 1.5*i. Sampling
        // every 2nd passes i = 2, 4 and 6, all /home. If the six aggregated events fall in one
        // interval, /search gives bytes min 100, mean 300, max 500 and count 3, and /home gives
        // 200, 400, 600.
        for (int i = 1; i <= 6; i++) {
            String endpoint = i % 2 == 0 ? "/home" : "/search";
            publisher.publish(event("request_all", endpoint, 100L * i, 1.5 * i));
            publisher.publish(event("request_sampled", endpoint, 100L * i, 1.5 * i));
            publisher.publish(event("request_aggregated", endpoint, 100L * i, 1.5 * i));
        }
        // Leaves time for the one-second aggregation and gauge schedules to run a few times.
        Thread.sleep(3000);
        // Waits on the returned future, so main ends only once stopping is done.
        publisher.stop(1000L).get();

        System.out.println("Sent 6 request_all events, every 2nd of 6 request_sampled, the aggregation of 6 request_aggregated "
                + "each second and a memory_gauge each second to " + host + ":" + port);
    }
}
