/*
 * Tests StartLiveActivity from the setup screen that LiveStage.anchor returns. It checks that
 * orientation, capture mode and definition choices are stored and shown as checked, and that the
 * room title is capped at 30 characters. It also checks that camera live and the back key start
 * and stop live against the servers. LiveStage.up and LiveStage.down give each test fresh servers.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.anchortooldemo.R;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartLiveActivityTest {
	private StartLiveActivity start;

	@Before
	public void setUp() throws Exception {
		LiveStage.up();
		start = LiveStage.anchor();
	}

	@After
	public void tearDown() {
		LiveStage.down();
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		start.findViewById(R.id.screen_horizontal_layout).performClick();
		start.findViewById(R.id.recording_screen_layout).performClick();
		start.findViewById(R.id.definition_SD_layout).performClick();
		assertEquals("hScreen", AnchorToolApplication.getScreenLive());
		assertEquals("screen", AnchorToolApplication.getLiveWay());
		assertEquals("sd", AnchorToolApplication.getLiveDefinition());
		assertChecked(start, R.id.screen_horizontal, R.id.recording_screen, R.id.definition_SD);
		// A second, newly built activity must show the same choices, so they are read back from
		// storage when it is created.
		assertChecked(Robolectric.buildActivity(StartLiveActivity.class).setup().get(), R.id.screen_horizontal,
				R.id.recording_screen, R.id.definition_SD);

		EditText title = (EditText) start.findViewById(R.id.setup_room_title);
		// 30 characters are accepted, but inserting a 31st at the end is refused: the text stays
		// as it was and a title_too_long toast appears.
		String thirty = "123456789012345678901234567890";
		title.setText(thirty);
		title.setSelection(30);
		title.getText().insert(30, "X");
		assertEquals(thirty, title.getText().toString());
		assertEquals(start.getString(R.string.title_too_long), Stage.toast());
	}

	/**
	 * Checks that the given ids show the checked drawable and that four fixed other options show
	 * the unchecked one, a list that only fits the horizontal, screen and SD selection.
	 */
	private static void assertChecked(StartLiveActivity a, int... ids) {
		for (int id : ids) {
			assertEquals(R.drawable.checked_setting,
					shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
		for (int id : new int[] {R.id.screen_vertical, R.id.camera_recording, R.id.definition_HD, R.id.definition_SHD}) {
			assertEquals(R.drawable.unchecked_setting,
					shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void cameraLiveStartsAndStops() {
		Stage.type(start, R.id.setup_room_title, "Ralvalor night");
		LiveStreamingActivity live = LiveStage.camera(start);
		AnchorInfo info = AnchorToolApplication.getAnchorInfo();
		// The URL puts stream room1001 under /live on port 1935, with kString as the query string.
		assertEquals("rtmp://127.0.0.1:1935/live/room1001?" + info.kString, info.fullRtmpUrl);
		// The title typed before going live reaches the site through editinfo, and start_live
		// stays hidden while live.
		LiveStage.await(() -> LiveStage.logged("live_user.editinfo -> 0"));
		assertEquals("Ralvalor night", AnchorToolApplication.getLiveRoomTitle());
		assertFalse(LiveStage.shown(start.findViewById(R.id.start_live)));

		// The live screen is finished first; then stop_live must log stoplive with 0, show
		// start_live again and hide itself.
		live.finish();
		start.findViewById(R.id.stop_live).performClick();
		LiveStage.await(() -> LiveStage.shown(start.findViewById(R.id.start_live)));
		assertTrue(LiveStage.logged("live_user.stoplive -> 0"));
		assertFalse(LiveStage.shown(start.findViewById(R.id.stop_live)));
	}

	@Test
	public void backKeyLeavesTheRoomAndStopsLive() throws Exception {
		// A viewer socket joined to room 1001 watches the room while the anchor leaves.
		try (Socket viewer = LiveStage.member("1001")) {
			LiveStage.camera(start);
			start.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// Confirming the back dialog must close the app's chat socket and finish the activity
			// straight away.
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ChatServer.getAsyncSocket());
			assertTrue(start.isFinishing());
			JSONObject frame;
			// Reads room frames until one reports a count of 1, the viewer left alone after the
			// anchor's exit.
			do {
				frame = LiveStage.read(viewer);
			} while (frame.optInt("count") != 1);
			LiveStage.await(() -> LiveStage.logged("live_user.stoplive -> 0"));
		}
	}
}
