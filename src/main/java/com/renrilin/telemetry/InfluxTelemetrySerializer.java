package com.renrilin.telemetry;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serializes a telemetry event by reflection: its name, then each field marked {@link TelemetryTag} as a tag, then
 * each other field (line protocol wants the tags before the fields).
 * <p>
 * Stateless, so one instance may be shared across threads.
 */
public class InfluxTelemetrySerializer {
	/** The fields of each event class, found once per class rather than for every event */
	private static final ClassValue<List<Field>> EVENT_FIELDS = new ClassValue<>() {
		@Override
		protected List<Field> computeValue(Class<?> eventType) {
			return getEventFields(eventType);
		}
	};

	public void serialize(TelemetryEvent telemetryEvent, InfluxEventConsumer consumer) {
		consumer.acceptStart();
		consumer.acceptName(telemetryEvent.getName$$());

		List<Field> fields = EVENT_FIELDS.get(telemetryEvent.getClass());
		for (Field field : fields) {
			if (field.isAnnotationPresent(TelemetryTag.class)) {
				consumer.acceptTag(field.getName(), Objects.toString(readField(field, telemetryEvent), null));
			}
		}
		for (Field field : fields) {
			if (!field.isAnnotationPresent(TelemetryTag.class)) {
				Object value = readField(field, telemetryEvent);
				if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
					consumer.acceptField(field.getName(), ((Number) value).longValue());
				} else if (value instanceof Double || value instanceof Float) {
					consumer.acceptField(field.getName(), ((Number) value).doubleValue());
				} else {
					consumer.acceptField(field.getName(), Objects.toString(value, null));
				}
			}
		}
		consumer.acceptFinish();
	}

	private static List<Field> getEventFields(Class<?> eventType) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> type = eventType; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return List.copyOf(fields);
	}

	private static Object readField(Field field, TelemetryEvent telemetryEvent) {
		try {
			return field.get(telemetryEvent);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to read field '" + field.getName() + "' of " + telemetryEvent.getClass().getName(), e);
		}
	}
}
