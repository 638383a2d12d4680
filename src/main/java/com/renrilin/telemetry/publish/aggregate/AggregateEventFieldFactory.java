/*
 * Creates number fields that start empty, because each constructor calls recycle.
 */
package com.renrilin.telemetry.publish.aggregate;

class AggregateEventFieldFactory
{
	WholeNumberField createWholeNumberField()
	{
		return new WholeNumberField();
	}

	DecimalNumberField createDecimalNumberField()
	{
		return new DecimalNumberField();
	}
}
