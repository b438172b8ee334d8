/*
 * Checks the chat list adapter on its own. A giftsend frame becomes a row with the sender, the
 * gift line and an xN count. A run of sixty chat messages then fills the list to its cap. Data
 * goes in through the static addData, so the list is cleared after each test to keep rows from
 * leaking into others.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.anchortooldemo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {
	private final ListAdapter adapter = new ListAdapter(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		adapter.clearList();
	}

	@Test
	public void giftRowsThenTheSixtyLineCapDropsTheOldest() throws Exception {
		ListAdapter.addData(new JSONObject("{\"cmdid\":\"giftsend\",\"data\":{\"nickname\":\"Fan\",\"level\":0,\"permission\":0,"
				+ "\"pos\":0,\"slevel\":0,\"vlevel\":0,\"count\":2,\"type\":1,\"name\":\"Rocket\",\"icon\":\"\"}}"));
		View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		assertEquals("Fan", text(row, R.id.chat_from_name));
		assertEquals("送给主播Rocket", text(row, R.id.chat_content));
		assertEquals("x2", text(row, R.id.gifts_count));
		assertEquals(View.VISIBLE, row.findViewById(R.id.gifts_count).getVisibility());
		// One gift plus 60 messages makes 61 entries. The cap keeps 60, so the gift row is dropped
		// and m0 becomes row 0, m59 row 59.
		for (int i = 0; i < 60; i++) {
			ListAdapter.addData(new JSONObject().put("cmdid", "chatmessage").put("content", "m" + i).put("fromname", "V")
					.put("level", 0).put("permission", 0).put("pos", 0).put("slevel", 0).put("vlevel", 0).put("ip", "")
					.put("fromuid", i));
		}
		assertEquals(60, adapter.getCount());
		assertEquals("m0", ((ChatInfo) adapter.getItem(0)).content);
		assertEquals("m59", ((ChatInfo) adapter.getItem(59)).content);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
