/*
 * Fills Nervenet's static out queue to a set backlog, puts one chat message with a weight into the
 * in queue, and checks whether the dispatch thread moved it across. The cases sit on either side
 * of backlogs 20, 60 and 120, with weights at or just above 0.03, 0.08 and 0.1.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatch thread's filter: a message passes while the out queue's backlog is low, else by weight. */
@RunWith(RobolectricTestRunner.class)
public class NervenetTest {
	@Test
	public void weightFilterTightensWithBacklog() throws Exception {
		// Only an instance is created. The queues are reached as static fields by reflection.
		new Nervenet();
		TextNerQueue in = queue("mInQueue"), out = queue("mOutQueue");
		try {
			assertEquals(true, passes(in, out, 19, 0));
			assertEquals(false, passes(in, out, 20, 0.03));
			assertEquals(true, passes(in, out, 59, 0.031));
			assertEquals(false, passes(in, out, 60, 0.08));
			assertEquals(true, passes(in, out, 119, 0.081));
			assertEquals(false, passes(in, out, 120, 0.1));
			assertEquals(true, passes(in, out, 199, 0.11));
		} finally {
			in.clear();
			out.clear();
		}
	}

	private static boolean passes(TextNerQueue in, TextNerQueue out, int backlog, double weight) throws Exception {
		out.clear();
		for (int i = 0; i < backlog; i++) {
			out.put("old", 1);
		}
		in.put("{\"cmdid\":\"chatmessage\"}", weight);
		// Waits until the thread takes the message, then 30 ms more for it to land. It passed only
		// if the out queue grew by exactly one.
		while (!in.isEmpty()) {
			Thread.sleep(5);
		}
		Thread.sleep(30);
		return out.getCount() == backlog + 1;
	}

	private static TextNerQueue queue(String name) throws Exception {
		Field f = Nervenet.class.getDeclaredField(name);
		f.setAccessible(true);
		return (TextNerQueue) f.get(null);
	}
}
