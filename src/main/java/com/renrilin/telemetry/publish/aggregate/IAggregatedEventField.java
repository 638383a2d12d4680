package com.renrilin.telemetry.publish.aggregate;

interface IAggregatedEventField
{
	/**
	 * Empties the field for the next interval
	 */
	void recycle();
}
