/*
 * Checks TextNerQueue as a bounded first-in-first-out queue. Capacity is the smaller of the given
 * maximum and 1000, and puts past it leave the oldest item (m0) at the head. Weights are kept, and
 * get on an empty queue gives null.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextNerQueueTest {
	@Test
	public void capacityIsTheSmallerOfMaxAnd1000() {
		TextNerQueue big = new TextNerQueue(5000);
		TextNerQueue small = new TextNerQueue(3);
		for (int i = 0; i < 1001; i++) {
			big.put("m" + i, 0);
			small.put(new QueueObject("m" + i, 0));
		}
		assertEquals(1000, big.getCount());
		assertEquals(3, small.getCount());
		assertEquals("m0", small.get().item);
	}

	@Test
	public void firstInFirstOutWithWeightsKeptAndEmptyGivesNull() {
		TextNerQueue q = new TextNerQueue(10);
		assertNull(q.get());
		q.put("a", 0.5);
		q.put(new QueueObject("b", 0.2));
		QueueObject a = q.get();
		assertEquals("a", a.item);
		assertEquals(0.5, a.weight, 0);
		assertEquals("b", q.get().item);
		assertNull(q.get());
		q.put("c", 0);
		assertEquals(1, q.getCount());
		assertEquals("c", q.get().item);
	}
}
