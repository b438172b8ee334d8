/*
 * Checks the application-complete screen after a normal anchor login whose static anchor info is
 * then cleared. The screen must fetch the room again, show an address ending in the room id and
 * log into chat. On the complete button it must move to the start screen and finish.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.anchortooldemo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompleteApplyTest {
	@Before
	public void setUp() throws Exception {
		Stage.up();
	}

	@After
	public void tearDown() {
		Stage.down();
	}

	@Test
	public void logsInAgainShowsTheRoomAddressAndGoesOnToStart() {
		LoginActivity login = Stage.launch(LoginActivity.class);
		Stage.login(login, "anchor", "anchor123");
		Stage.started(login, StartLiveActivity.class);
		// Emptying the chat log and nulling anchor info means the later loginreq frame and room
		// address can only come from CompleteApply itself.
		Stage.chat.received.clear();
		AnchorToolApplication.anchorInfo = null;
		CompleteApply complete = Stage.launch(CompleteApply.class);
		TextView address = (TextView) complete.findViewById(R.id.live_roomurl_text);
		Stage.await(() -> address.getText().toString().endsWith("/1001"));
		Stage.await(() -> Stage.chat.received.stream().anyMatch(s -> s.contains("loginreq")));
		complete.findViewById(R.id.complete_button).performClick();
		Stage.started(complete, StartLiveActivity.class);
		assertTrue(complete.isFinishing());
	}
}
