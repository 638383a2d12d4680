/*
 * Tests that the aggregating handler groups collected events by event name, tag and string field,
 * keeps min, mean and max of each numeric field plus a count, and starts a new interval on each
 * serialization. The clock always returns 1000, and the helpers drop each line's trailing
 * timestamp and sort the lines, so the assertions don't depend on time or emit order. The second
 * test holds one collecting thread inside its consumer until a second thread with another event
 * name arrives, then checks that each event stays in its own group.
 */
package com.renrilin.telemetry.publish.aggregate;

import com.renrilin.telemetry.InfluxTelemetrySerializer;
import com.renrilin.telemetry.TestEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InfluxAggregatedEventHandlerTest
{
	private final InfluxAggregatedEventHandler handler = new InfluxAggregatedEventHandler(() -> 1000L, new InfluxTelemetrySerializer());

	/** The lines of one serialization, without their timestamps, sorted. */
	private List<String> serialize(boolean outputZeroCount)
	{
		return serialize(handler, TestEvent.NAME, outputZeroCount);
	}

	private static List<String> serialize(InfluxAggregatedEventHandler handler, String eventName, boolean outputZeroCount)
	{
		List<String> lines = new ArrayList<>();
		// Cutting at the last space removes the timestamp, so the expected strings need no time
		// value.
		handler.serialize(eventName, outputZeroCount, line -> lines.add(line.substring(0, line.lastIndexOf(' '))));
		// Natural ordering makes the comparison independent of the order in which the handler
		// emits groups.
		lines.sort(null);
		return lines;
	}

	@Test
	void groupsByTagsAndStringFieldsAndRestartsEachInterval()
	{
		handler.collectTelemetryEvent(new TestEvent("a", "s", 1, 0.5));
		handler.collectTelemetryEvent(new TestEvent("a", "s", 3, 1.5));
		handler.collectTelemetryEvent(new TestEvent("a", "t", 4, 1.0));
		handler.collectTelemetryEvent(new TestEvent("b", "s", 5, 2.5));
		// The two ("a","s") events merge: n of 1 and 3 gives min 1, mean 2.0 and max 3, d of 0.5
		// and 1.5 gives mean 1.0, and count is 2.
		assertEquals(List.of(
				"test_event,tag=a field=\"s\",nMin=1i,nMean=2.0,nMax=3i,dMin=0.5,dMean=1.0,dMax=1.5,count=2i",
				"test_event,tag=a field=\"t\",nMin=4i,nMean=4.0,nMax=4i,dMin=1.0,dMean=1.0,dMax=1.0,count=1i",
				"test_event,tag=b field=\"s\",nMin=5i,nMean=5.0,nMax=5i,dMin=2.5,dMean=2.5,dMax=2.5,count=1i"),
				serialize(false));

		// Each serialization starts a new interval: min, mean and max hold only the new values
		assertEquals(List.of(), serialize(false));
		handler.collectTelemetryEvent(new TestEvent("a", "s", 7, 7.5));
		// With outputZeroCount true, groups seen in an earlier interval but empty in this one
		// still appear, carrying only count=0i.
		assertEquals(List.of(
				"test_event,tag=a field=\"s\",nMin=7i,nMean=7.0,nMax=7i,dMin=7.5,dMean=7.5,dMax=7.5,count=1i",
				"test_event,tag=a field=\"t\",count=0i",
				"test_event,tag=b field=\"s\",count=0i"),
				serialize(true));
	}

	@Test
	void keepsTwoEventsApartWhenTheyAreCollectedAtOnce() throws Exception
	{
		// The consumer waits inside acceptTag, for at most half a second, for another thread to come in too
		CyclicBarrier bothInside = new CyclicBarrier(2);
		InfluxAggregatedEventHandler eventHandler = new InfluxAggregatedEventHandler(() -> 1000L, new InfluxTelemetrySerializer(), new InfluxAggregatedEventConsumer()
		{
			@Override
			public void acceptTag(final String key, final String value)
			{
				try
				{
					// A timeout or broken barrier is swallowed, so a lone caller still finishes
					// after half a second.
					bothInside.await(500, TimeUnit.MILLISECONDS);
				}
				catch (Exception e)
				{
					// No other thread came in
				}
				super.acceptTag(key, value);
			}
		});
		Thread first = new Thread(() -> eventHandler.collectTelemetryEvent(new TestEvent("a", "s", 1, 0.5)));
		first.start();
		// Spinning until the first thread is parked at the barrier ensures the second event
		// arrives while the first is still mid-collection.
		while (bothInside.getNumberWaiting() == 0)
		{
			Thread.sleep(1);
		}
		// Overriding getName$$ gives the second event its own name, so any mixing would show up in
		// the wrong group.
		Thread second = new Thread(() -> eventHandler.collectTelemetryEvent(new TestEvent("b", "s", 2, 2.5)
		{
			@Override
			public String getName$$()
			{
				return "other_event";
			}
		}));
		second.start();
		first.join();
		second.join();

		assertEquals(List.of("test_event,tag=a field=\"s\",nMin=1i,nMean=1.0,nMax=1i,dMin=0.5,dMean=0.5,dMax=0.5,count=1i"),
				serialize(eventHandler, TestEvent.NAME, false));
		assertEquals(List.of("other_event,tag=b field=\"s\",nMin=2i,nMean=2.0,nMax=2i,dMin=2.5,dMean=2.5,dMax=2.5,count=1i"),
				serialize(eventHandler, "other_event", false));
	}
}
