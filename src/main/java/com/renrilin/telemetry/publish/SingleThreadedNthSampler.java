package com.renrilin.telemetry.publish;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the calls per event name. Not thread safe: one thread must make all the calls.
 */
public class SingleThreadedNthSampler implements IEveryNthSampler {
	private final Map<String, Integer> countByEventName = new HashMap<>();

	@Override
	public boolean canSample(String eventName, int sampleEveryNth) {
		int count = countByEventName.merge(eventName, 1, Integer::sum);
		if(count >= sampleEveryNth) {
			countByEventName.put(eventName, 0);
			return true;
		}
		return false;
	}
}
