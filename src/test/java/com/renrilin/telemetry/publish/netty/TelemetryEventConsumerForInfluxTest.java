/*
 * Tests the single-event Influx line-protocol consumer, which is fed acceptStart, acceptName,
 * tags, fields and acceptFinish in that order before serialize. Timestamps are the millisecond
 * clock times 1,000,000 in nanoseconds, raised by one when two events fall in the same
 * millisecond. The clock reads a mutable field so a test can move time forward.
 */
package com.renrilin.telemetry.publish.netty;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TelemetryEventConsumerForInfluxTest {
    /**
     * Milliseconds returned by the consumer's clock; timestampsWithinOneMillisecondDiffer moves it
     * forward.
     */
    private long currentTime = 1000L;
    private final TelemetryEventConsumerForInflux consumer = new TelemetryEventConsumerForInflux(() -> currentTime);

    private String serializeEvent(String name, String tagValue) {
        consumer.acceptStart();
        consumer.acceptName(name);
        consumer.acceptTag("host name", tagValue);
        consumer.acceptField("msg", "say \"hi\"");
        consumer.acceptFinish();
        return consumer.serialize();
    }

    @Test
    void escapesTheLineProtocolSpecialCharacters() {
        // Spaces and commas in the name, and spaces, equals signs and commas in tag keys and
        // values, get a backslash; quotes inside the string field are escaped too.
        assertEquals("cpu\\ load\\,total,host\\ name=a\\=b\\,c msg=\"say \\\"hi\\\"\",count=1i 1000000000",
                serializeEvent("cpu load,total", "a=b,c"));
        // A blank tag is left out
        assertEquals("cpu msg=\"say \\\"hi\\\"\",count=1i 1000000001", serializeEvent("cpu", " "));
    }

    @Test
    void timestampsWithinOneMillisecondDiffer() {
        assertEquals(" 1000000000", suffix(serializeEvent("cpu", "a")));
        assertEquals(" 1000000001", suffix(serializeEvent("cpu", "a")));
        // At the new millisecond, 1001 × 1,000,000 gives 1001000000, with no bump carried over.
        currentTime = 1001L;
        assertEquals(" 1001000000", suffix(serializeEvent("cpu", "a")));
    }

    private static String suffix(String line) {
        // The leading space is kept, so the result is the timestamp part alone.
        return line.substring(line.lastIndexOf(' '));
    }

    @Test
    void refusesATagAfterAField() {
        consumer.acceptStart();
        consumer.acceptName("cpu");
        consumer.acceptField("load", 0.5);
        // A line puts tags before fields, so a tag after a field is refused.
        assertThrows(IllegalStateException.class, () -> consumer.acceptTag("host", "a"));
    }
}
