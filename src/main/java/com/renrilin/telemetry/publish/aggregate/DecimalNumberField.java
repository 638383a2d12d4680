/*
 * Gathers the min, max, sum and count of decimal values over one interval, and recycle empties it
 * for the next.
 */
package com.renrilin.telemetry.publish.aggregate;

class DecimalNumberField implements IAggregatedEventField
{
	private double min;
	private double max;
	private double sum;
	private int count;

	DecimalNumberField()
	{
		recycle();
	}

	void addValue(final double value)
	{
		this.min = Math.min(this.min, value);
		this.max = Math.max(this.max, value);
		this.sum += value;
		this.count++;
	}

	double getMin()
	{
		return this.min;
	}

	double getMean()
	{
		// With no values, this is 0/0, which gives NaN.
		return this.sum / this.count;
	}

	double getMax()
	{
		return this.max;
	}

	@Override
	public void recycle()
	{
		// The infinities make the first added value both the min and the max.
		this.min = Double.POSITIVE_INFINITY;
		this.max = Double.NEGATIVE_INFINITY;
		this.sum = 0;
		this.count = 0;
	}
}
