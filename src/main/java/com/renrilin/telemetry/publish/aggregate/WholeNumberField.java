/*
 * Gathers the min, max, sum and count of whole-number values over one interval, and recycle
 * empties it for the next.
 */
package com.renrilin.telemetry.publish.aggregate;

class WholeNumberField implements IAggregatedEventField
{
	private long min;
	private long max;
	private long sum;
	private int count;

	WholeNumberField()
	{
		recycle();
	}

	void addValue(final long value)
	{
		this.min = Math.min(this.min, value);
		this.max = Math.max(this.max, value);
		this.sum += value;
		this.count++;
	}

	long getMin()
	{
		return this.min;
	}

	double getMean()
	{
		// The cast keeps the fraction, so a sum of 7 over 2 values gives 3.5.
		return (double) this.sum / this.count;
	}

	long getMax()
	{
		return this.max;
	}

	@Override
	public void recycle()
	{
		// The extreme bounds make the first added value both the min and the max.
		this.min = Long.MAX_VALUE;
		this.max = Long.MIN_VALUE;
		this.sum = 0;
		this.count = 0;
	}
}
