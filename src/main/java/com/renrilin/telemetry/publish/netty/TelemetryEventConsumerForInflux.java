/*
 * Assembles one InfluxDB line-protocol line from callbacks: a name, then tags, then fields, then a
 * timestamp, with escaping suited to each part. A state field enforces that order and throws
 * IllegalStateException when a callback arrives out of turn. acceptStart clears the text for a new
 * line, and acceptFinish appends the count, optional duration and timestamp, after which serialize
 * returns the line. The count and duration from recycle, and the last timestamp with its counter,
 * survive acceptStart, so one instance carries them from event to event.
 */
package com.renrilin.telemetry.publish.netty;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxEventConsumer;

public class TelemetryEventConsumerForInflux implements InfluxEventConsumer {
    private static final String ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY = ",= ";
    private static final String ESCAPE_CHARS_FOR_FIELD_VALUE = "\"";
    private static final String ESCAPE_CHARS_FOR_EVENT_NAME = ", ";
    private static final char ESCAPE_CHAR = '\\';

    static final String EVENT_NAME = "event name";
    static final String TAG_NAME = "tag name";
    static final String TAG_VALUE = "tag value";
    static final String FIELD_NAME = "field name";
    static final String TIMESTAMP_NAME = "timestamp";
    static final String AGGREGATE_SIZE = "count";
    static final String DURATION = "durationMs";

    private final ITimeService timeService;

    /**
     * Reused across events; acceptStart only resets its length.
     */
    private StringBuilder stringBuilder = new StringBuilder(200);
    private String serializedValue;

    enum State { NAME, TAG, FIELD, TIMESTAMP }
    private State state = State.NAME;

    /**
     * lastTime and nanos persist between lines so consecutive events in the same millisecond get
     * distinct timestamps.
     */
    private long lastTime = 0;
    private int nanos = 0;
    private int count = 1;
    private long durationMs = 0;

    public TelemetryEventConsumerForInflux(ITimeService timeService) {
        this.timeService = timeService;
    }

    /**
     * Sets the values acceptFinish appends as the count and durationMs fields; they stay in force
     * until the next call.
     */
    public void recycle(int count, long durationMs) {
        this.count = count;
        this.durationMs = durationMs;
    }

    @Override
    public void acceptStart() {
        stringBuilder.setLength(0);
        serializedValue = null;
        state = State.NAME;
    }

    @Override
    public void acceptName(String eventName) {
        validateState(EVENT_NAME, State.NAME);

        FormatUtility.escape(stringBuilder, validateIdentifier(EVENT_NAME, eventName), ESCAPE_CHAR, ESCAPE_CHARS_FOR_EVENT_NAME);
        state = State.TAG;
    }

    @Override
    public void acceptTag(String key, String value) {
        validateState(TAG_NAME, State.TAG);

        // A null or blank value drops the whole tag, so its key is not checked for null either.
        if (value == null || value.isBlank()) return;

        stringBuilder.append(',');

        FormatUtility.escape(stringBuilder, validateIdentifier(TAG_NAME, key), ESCAPE_CHAR, ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
        stringBuilder.append('=');
        FormatUtility.escape(stringBuilder, validateIdentifier(TAG_VALUE, value), ESCAPE_CHAR, ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
    }

    @Override
    public void acceptField(String key, String value) {
        startField(key);
        stringBuilder.append('"');
        // String values are wrapped in double quotes and only embedded quotes are escaped, unlike
        // keys, which escape comma, equals and space.
        FormatUtility.escape(stringBuilder, String.valueOf(validateValue(key, value)), ESCAPE_CHAR, ESCAPE_CHARS_FOR_FIELD_VALUE);
        stringBuilder.append('"');
    }

    @Override
    public void acceptField(String key, long value) {
        startField(key);
        // The i suffix marks an integer in line protocol, so 42 becomes 42i.
        stringBuilder.append(value).append('i');
    }

    public void acceptField(String key, int value) {
        startField(key);
        stringBuilder.append(value).append('i');
    }

    public void acceptField(String key, boolean value) {
        startField(key);
        stringBuilder.append(value);
    }

    public void acceptField(String key, float value) {
        startField(key);
        stringBuilder.append(value);
    }

    @Override
    public void acceptField(String key, double value) {
        startField(key);
        stringBuilder.append(value);
    }

    private void startField(String key) {
        validateState(FIELD_NAME, State.TAG, State.FIELD);

        // The first field is separated from name and tags by a space and switches to FIELD, which
        // rejects any later tag; further fields are separated by commas.
        if (State.FIELD == state) {
            stringBuilder.append(',');
        } else {
            stringBuilder.append(' ');
            state = State.FIELD;
        }

        FormatUtility.escape(stringBuilder, validateIdentifier(FIELD_NAME, key), ESCAPE_CHAR, ESCAPE_CHARS_FOR_TAG_KEY_AND_TAG_VALUE_AND_FIELD_KEY);
        stringBuilder.append('=');
    }

    @Override
    public void acceptFinish() {
        acceptField(AGGREGATE_SIZE, this.count);
        // A duration of zero, as the line-protocol encoder sets, leaves the durationMs field out.
        if (this.durationMs > 0) {
            acceptField(DURATION, this.durationMs);
        }

        validateState(TIMESTAMP_NAME, State.TAG, State.FIELD);

        long currentTime = timeService.currentTimeMillis();
        stringBuilder.append(' ').append(currentTime);
        // Events within the same millisecond get a counter in the sub-millisecond digits so their timestamps differ.
        if (lastTime == currentTime) {
            FormatUtility.appendRightDigits(stringBuilder, ++nanos, 6);
        }
        else {
            nanos = 0;
            // Six zeros turn the millisecond time into nanoseconds, so 1700 becomes 1700000000; a
            // second event at 1700 ms gets its counter, 1, in these digits instead.
            stringBuilder.append("000000");
        }
        lastTime = currentTime;

        serializedValue = stringBuilder.toString();
        state = State.TIMESTAMP;
    }

    public String serialize() {
        // Null after acceptStart until acceptFinish completes.
        return serializedValue;
    }

    private static Object validateValue(String name, Object value) {
        if(value == null) throw new IllegalArgumentException("Field '"+name+"' must not be null");
        return value;
    }
    private static String validateIdentifier(String name, String value) {
        if(value == null) throw new IllegalArgumentException(name +" must not be null");
        return value;
    }
    private void validateState(String type, State ... states) {
        for(State state: states) {
            if(state == this.state) return;
        }
        throw new IllegalStateException("Can not accept "+type+" when in state: "+this.state);
    }
}
