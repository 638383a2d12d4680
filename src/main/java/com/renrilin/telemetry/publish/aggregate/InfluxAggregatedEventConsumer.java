package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.InfluxEventConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns one serialized event into aggregation: its tags and string fields pick the sub group, whose count and number
 * fields it updates.
 * Caution: The lock of the aggregated event must be held while it is used.
 */
class InfluxAggregatedEventConsumer implements InfluxEventConsumer
{
	private final LinkedHashMap<String, String> keyTagMap = new LinkedHashMap<>();
	private final LinkedHashMap<String, String> keyFieldMap = new LinkedHashMap<>();
	private final Map<String, Long> wholeNumberFieldMap = new LinkedHashMap<>();
	private final Map<String, Double> decimalFieldMap = new LinkedHashMap<>();
	private InfluxAggregatedEvent aggregatedEvent;

	/**
	 * Prepares this consumer to feed the given aggregated event, clearing what it gathered before.
	 */
	void recycle(final InfluxAggregatedEvent aggregatedEvent)
	{
		this.aggregatedEvent = aggregatedEvent;
		this.keyTagMap.clear();
		this.keyFieldMap.clear();
		this.wholeNumberFieldMap.clear();
		this.decimalFieldMap.clear();
	}

	@Override
	public void acceptStart()
	{
		//Nothing to do: recycle has prepared this consumer
	}

	@Override
	public void acceptName(final String eventName)
	{
		//The aggregated event already carries the name
	}

	@Override
	public void acceptTag(final String key, final String value)
	{
		this.keyTagMap.put(key, value);
	}

	@Override
	public void acceptField(final String key, final String value)
	{
		this.keyFieldMap.put(key, value);
	}

	@Override
	public void acceptField(final String key, final long value)
	{
		this.wholeNumberFieldMap.put(key, value);
	}

	@Override
	public void acceptField(final String key, final double value)
	{
		this.decimalFieldMap.put(key, value);
	}

	@Override
	public void acceptFinish()
	{
		final String key = this.keyTagMap.toString() + this.keyFieldMap;
		InfluxAggregatedEventSubGroup subGroup = this.aggregatedEvent.getAggregatedEventSubGroup(key);
		if (subGroup == null)
		{
			subGroup = this.aggregatedEvent.createAggregatedEventSubGroup(key, new LinkedHashMap<>(this.keyTagMap), new LinkedHashMap<>(this.keyFieldMap));
		}
		subGroup.incrementCount();
		this.wholeNumberFieldMap.forEach(subGroup::updateWholeNumberField);
		this.decimalFieldMap.forEach(subGroup::updateDecimalField);
	}
}
