package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.ITimeService;
import com.renrilin.telemetry.InfluxEventConsumer;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a sub group for the aggregated event.
 * Note: Caution should be taken when accessing certain methods where a lock is expected to be held.
 */
class InfluxAggregatedEventSubGroup
{
	private final AggregateEventFieldFactory fieldFactory;
	private final ITimeService timeService;
	private final String eventName;
	private final LinkedHashMap<String, String> keyTagMap;
	private final LinkedHashMap<String, String> keyFieldMap;
	/**
	 * Insertion order is kept, so aggregated fields are written in the order they were first seen.
	 */
	private final Map<String, IAggregatedEventField> fieldMap = new LinkedHashMap<>();
	private int count = 0;
	/**
	 * Set at construction and on every recycle. It marks the start of the current aggregation
	 * window.
	 */
	private long startTime;

	InfluxAggregatedEventSubGroup(final AggregateEventFieldFactory fieldFactory,
								  final ITimeService timeService,
								  final String eventName,
								  final LinkedHashMap<String, String> keyTagMap,
								  final LinkedHashMap<String, String> keyFieldMap)
	{
		this.fieldFactory = fieldFactory;
		this.timeService = timeService;
		this.eventName = eventName;
		this.keyTagMap = keyTagMap;
		this.keyFieldMap = keyFieldMap;
		this.startTime = this.timeService.currentTimeMillis();
	}

	/**
	 * This will recycle the given object and prepare it for reuse by resetting all of its values to their initial values.
	 * CAUTION: The caller must make sure that the object is no longer in use before calling this method.
	 */
	public void recycle()
	{
		// Fields stay in fieldMap and are reset in place. The key tag and key field maps are
		// untouched.
		this.count = 0;
		this.startTime = this.timeService.currentTimeMillis();
		for (final IAggregatedEventField eventField : this.fieldMap.values())
		{
			eventField.recycle();
		}
	}

	//Caution: Assumes a lock is being held!
	void incrementCount()
	{
		this.count++;
	}

	//Caution: Assumes a lock is being held!
	void updateWholeNumberField(final String fieldName, final long fieldValue)
	{
		// If this name was first used as a decimal field, the cast throws ClassCastException. A
		// name keeps the type it was first given.
		WholeNumberField field = (WholeNumberField) fieldMap.get(fieldName);
		if (field == null)
		{
			field = this.fieldFactory.createWholeNumberField();
			this.fieldMap.put(fieldName, field);
		}
		field.addValue(fieldValue);
	}

	//Caution: Assumes a lock is being held!
	void updateDecimalField(final String fieldName, final double fieldValue)
	{
		DecimalNumberField field = (DecimalNumberField) fieldMap.get(fieldName);
		if (field == null)
		{
			field = this.fieldFactory.createDecimalNumberField();
			this.fieldMap.put(fieldName, field);
		}
		field.addValue(fieldValue);
	}

	//Caution: Assumes a lock is being held!
	public void serialize(final InfluxEventConsumer consumer)
	{
		// Order matters: start, name, tags, key fields, aggregated fields, then finish.
		consumer.acceptStart();
		consumer.acceptName(this.eventName);

		//Handle the Tag Values as these will act as the keys
		for (final Map.Entry<String, String> me : keyTagMap.entrySet())
		{
			consumer.acceptTag(me.getKey(), me.getValue());
		}

		//Handle the key Field Values
		for (final Map.Entry<String, String> keyField : keyFieldMap.entrySet())
		{
			consumer.acceptField(keyField.getKey(), keyField.getValue());
		}

		//Only report the aggregated fields when the count is greater than zero
		if (this.count > 0)
		{
			for (final Map.Entry<String, IAggregatedEventField> field : this.fieldMap.entrySet())
			{
				IAggregatedEventField aggregatedEventField = field.getValue();
				if (aggregatedEventField instanceof WholeNumberField)
				{
					WholeNumberField wholeNumberField = (WholeNumberField) aggregatedEventField;
					// A field named "latency", for example, produces latencyMin, latencyMean and
					// latencyMax.
					consumer.acceptField(field.getKey() + "Min", wholeNumberField.getMin());
					consumer.acceptField(field.getKey() + "Mean", wholeNumberField.getMean());
					consumer.acceptField(field.getKey() + "Max", wholeNumberField.getMax());
				}
				else if (aggregatedEventField instanceof DecimalNumberField)
				{
					DecimalNumberField decimalNumberField = (DecimalNumberField) aggregatedEventField;
					consumer.acceptField(field.getKey() + "Min", decimalNumberField.getMin());
					consumer.acceptField(field.getKey() + "Mean", decimalNumberField.getMean());
					consumer.acceptField(field.getKey() + "Max", decimalNumberField.getMax());
				}
				else
				{
					// A null field throws NullPointerException here. Any other type throws
					// RuntimeException.
					Preconditions.checkNotNull(aggregatedEventField, "AggregatedEventField should never be null");
					throw new RuntimeException("Unsupported AggregatedEventField of type '" + aggregatedEventField.getClass() + "'");
				}
			}
		}
		consumer.acceptFinish();
	}

	public int getCount()
	{
		return count;
	}

	long getStartTime()
	{
		return startTime;
	}
}
