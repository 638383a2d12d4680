/*
 * Checks two edge cases of the Netty writer: a write that reaches it after a stop has let go of
 * its channel, and a graceful stop called while the thread's interrupt flag is already set.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.InfluxTelemetrySerializer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NettyTelemetryEventWriterTest {

    @Test
    void writeThatMeetsAStoppedChannelIsDropped() {
        // As a write finds the writer when a stop on another thread has just let go of its channel
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializer(), System::currentTimeMillis,
                NettyTelemetryEventWriter.Config.DEFAULT, new NettyWaitForChannelWrite(), null, true);

        // The writer is built with a null channel and the stopped flag set, and the write must
        // return quietly.
        assertDoesNotThrow(() -> writer.writePreFormattedTelemetryEvent("cpu load=1"));
    }

    @Test
    void interruptedStopFailsAndKeepsTheInterrupt() {
        NettyTelemetryEventWriter writer = new NettyTelemetryEventWriter(new InfluxTelemetrySerializer(), System::currentTimeMillis,
                NettyTelemetryEventWriter.Config.DEFAULT);
        writer.start();

        Thread.currentThread().interrupt();
        assertFalse(writer.stopGraceful(1, 1, TimeUnit.SECONDS));
        // Thread.interrupted both checks and clears the flag, so the flag is not left set after
        // this test.
        assertTrue(Thread.interrupted());
    }
}
