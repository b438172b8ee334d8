/*
 * Runs the camera streaming screen after an anchor login, reaching the streaming SDK manager
 * through the activity's field. The first test covers publish settings from the site's startlive
 * answer, the shutter toggling streaming and its label, and the torch, chat, gift and push
 * switches. It also checks that a second room member raises the online count and that the camera
 * switches after a pause and resume. The second test feeds chat and gift frames through the chat
 * server's command hook and checks that each moderation action sends its frame back.
 */
package com.ralvalor.anchortooldemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.anchortooldemo.R;
import com.pili.pldroid.streaming.CameraStreamingManager;

import java.net.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamingActivityTest {
	private LiveStreamingActivity live;

	@Before
	public void setUp() throws Exception {
		LiveStage.up();
		live = LiveStage.camera(LiveStage.anchor());
	}

	@After
	public void tearDown() {
		LiveStage.down();
	}

	@Test
	public void cameraLiveStreamsToTheStartliveAnswer() throws Exception {
		CameraStreamingManager sdk = live.mCameraStreamingManager;
		Button shutter = (Button) live.findViewById(R.id.toggleRecording_button);
		// Streaming starts on its own after the screen opens. The wait also requires the button to
		// show the stop label.
		LiveStage.await(() -> sdk.isStreaming() && shutter.getText().equals(live.getString(R.string.live_streaming_live_stop)));
		AnchorInfo info = AnchorToolApplication.getAnchorInfo();
		JSONObject stream = sdk.getStreamJson();
		assertEquals("127.0.0.1", stream.getJSONObject("hosts").getJSONObject("publish").getString("rtmp"));
		assertEquals("room1001", stream.getString("title"));
		// The publish key is "1&" followed by the anchor's kString, which must be 16 characters.
		assertEquals("1&" + info.kString, stream.getString("publishKey"));
		assertEquals(16, info.kString.length());

		shutter.performClick();
		LiveStage.await(() -> !sdk.isStreaming() && shutter.getText().equals(live.getString(R.string.live_streaming_live_start)));
		shutter.performClick();
		LiveStage.await(() -> sdk.isStreaming() && shutter.getText().equals(live.getString(R.string.live_streaming_live_stop)));

		View torch = live.findViewById(R.id.flash_light_switch);
		assertTrue(LiveStage.shown(torch));
		torch.performClick();
		LiveStage.await(sdk::isTorchOn);

		live.findViewById(R.id.chat_switch).performClick();
		live.findViewById(R.id.gift_switch).performClick();
		live.findViewById(R.id.push_switch).performClick();
		// Each tap turns its setting off, and with chat off the chat list is hidden.
		assertEquals("off", AnchorToolApplication.getChatSwitch());
		assertEquals("off", AnchorToolApplication.getGiftSwitch());
		assertEquals("off", AnchorToolApplication.getPushSwitch());
		assertFalse(LiveStage.shown(live.findViewById(R.id.chat_listview)));

		// try-with-resources closes the member socket after the check, so the extra member exists
		// only inside this block.
		try (Socket viewer = LiveStage.member("1001")) {
			TextView count = (TextView) live.findViewById(R.id.onlinemember_text);
			LiveStage.await(() -> count.getText().toString().equals("2"));
			assertTrue(LiveStage.shown(live.findViewById(R.id.bottom_onlinemember_layout)));
		}

		// The camera switch is tried on a paused and resumed screen, so it must still work after
		// the preview restarts.
		new Instrumentation().callActivityOnPause(live);
		new Instrumentation().callActivityOnResume(live);
		live.findViewById(R.id.camera_change).performClick();
		LiveStage.await(() -> sdk.getCameraId() == 1);
	}

	@Test
	public void chatReachesTheListAndTheAnchorModerates() throws Exception {
		// The command gives room 1001, uid 2001, name Viewer and the text. The row shows the name
		// followed by a full-width colon.
		Stage.chat.command("chat 1001 2001 Viewer hello there");
		LiveStage.await(() -> LiveStreamingActivity.mAdapter.getCount() == 1);
		ListView list = (ListView) live.findViewById(R.id.chat_listview);
		View row = LiveStreamingActivity.mAdapter.getView(0, null, list);
		assertEquals("Viewer：", ((TextView) row.findViewById(R.id.chat_from_name)).getText().toString());
		assertEquals("hello there", ((TextView) row.findViewById(R.id.chat_content)).getText().toString());

		// Block-today sends blockuser with type 1 and the row's uid and name. Set-admin sends
		// setadminreqbyuid with the same uid.
		JSONObject block = moderate(row, R.id.block_today_chat, "blockuser");
		assertEquals(1, block.getInt("type"));
		assertEquals(2001, block.getInt("uid"));
		assertEquals("Viewer", block.getString("name"));
		assertEquals(2001, moderate(row, R.id.set_admin, "setadminreqbyuid").getInt("uid"));

		// A gift row is moderated like a chat row. Its blockuser frame must carry the sender's uid
		// and ip.
		Stage.chat.command("gift 1001 2002 Fan 2 1 http://127.0.0.1/x.png Rocket");
		LiveStage.await(() -> LiveStreamingActivity.mAdapter.getCount() == 2);
		JSONObject gift = moderate(LiveStreamingActivity.mAdapter.getView(1, null, list), R.id.block_forever_chat, "blockuser");
		assertEquals(2002, gift.getInt("uid"));
		assertEquals("127.0.0.1", gift.getString("ip"));
	}

	/**
	 * Tapping the sender's name opens the popup. The chosen action must close it and send the
	 * matching frame, which received() waits up to 10 seconds for.
	 */
	private static JSONObject moderate(View row, int action, String cmdid) throws Exception {
		row.findViewById(R.id.chat_from_name).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(action).performClick();
		assertFalse(popup.isShowing());
		return LiveStage.received(cmdid);
	}
}
