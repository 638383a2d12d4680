package com.renrilin.telemetry.publish;

public interface IEveryNthSampler {
	/**
	 * @return true once in every sampleEveryNth calls for the event name
	 */
	boolean canSample(String eventName, int sampleEveryNth);
}
