/*
 * Base activity for a camera live-streaming screen. onCreate keeps the screen on, locks the
 * orientation from the application's screen setting and builds the stream configuration JSON from
 * the anchor info. The lifecycle methods forward to mCameraStreamingManager, which this class
 * never assigns, so it must be set before onResume runs. Start and stop requests go through
 * startStreaming and stopStreaming, which post delayed messages to a main-looper handler. That
 * handler calls the manager and updates the shutter button through runOnUiThread, with
 * mShutterButtonPressed carrying the live state across threads.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Button;

import com.example.anchortooldemo.R;
import com.pili.pldroid.streaming.CameraStreamingManager;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingBaseActivity extends Activity implements
		CameraStreamingManager.StreamingStateListener {

	/**
	 * Message codes handled by mHandler; startStreaming and stopStreaming send them.
	 */
	protected static final int MSG_START_STREAMING = 0;
	protected static final int MSG_STOP_STREAMING = 1;

	protected CameraStreamingManager mCameraStreamingManager;
	protected JSONObject mJsonStreamConfiguration;

	/**
	 * Written by the main thread, by the start worker thread and by posted UI runnables, hence
	 * volatile; true means live or starting.
	 */
	protected volatile boolean mShutterButtonPressed = false;
	/**
	 * Never assigned in this class, yet every posted button runnable dereferences it, so it must
	 * be set before any state callback or handler message arrives.
	 */
	protected Button mShutterButton;

	// ////////////////////////////////////////////////////////
	// / LIFE CYCLE // /////
	// ////////////////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregisters the chat receiver and the online-count callback so incoming chat messages and
		// counts stop reaching callbacks tied to this screen.
		ChatServer.getInstance().setChatMsgReceiver(null);
		ChatServer.getInstance().setOnChangeOnlineCallback(null);
		mCameraStreamingManager.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared so the first start request after the next resume is not ignored by the handler's
		// guard.
		mShutterButtonPressed = false;

		// you must invoke this method in onPause();
		mCameraStreamingManager.onPause();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// you must invoke this method in onResume();
		mCameraStreamingManager.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the screen on while living.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Exactly "vScreen" gives portrait; any other value gives landscape.
		if (AnchorToolApplication.getScreenLive().equals("vScreen")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		createStreamConfiguration();
	}

	// ////////////////////////////////////////////////////////
	// / INITIAL // /////
	// ////////////////////////////////////////////////////////

	private void createStreamConfiguration() {
		// build the stream configuration from the anchor info
		String streamJsonStr = null;

		try {
			JSONObject rtmpjson = new JSONObject();
			// The publish host comes from the anchor's cdn field, under an "rtmp" key.
			rtmpjson.put("rtmp", AnchorToolApplication.getAnchorInfo().cdn);

			JSONObject publishjson = new JSONObject();
			publishjson.put("publish", rtmpjson);

			JSONObject rtmpdownjson = new JSONObject();
			// When the anchor's rtmp field is exactly "rtmp", the play address goes under an
			// "rtmp" key, otherwise under "hls"; in both cases it is publishUrl with the same
			// fixed domain suffix.
			if(AnchorToolApplication.getAnchorInfo().rtmp.equals("rtmp")) {
				rtmpdownjson.put("rtmp", AnchorToolApplication.getAnchorInfo().publishUrl + ".cdn.ralvalor.tv");
			} else {
				rtmpdownjson.put("hls", AnchorToolApplication.getAnchorInfo().publishUrl + ".cdn.ralvalor.tv");
			}

			publishjson.put("play", rtmpdownjson);

			JSONObject json = new JSONObject();
			// The id joins a fixed prefix, the hub name and the title with dots, so it changes
			// whenever the title does; the hub value put next matches its middle part.
			json.put("id", "z1." + "zqlive" + "." +
					AnchorToolApplication.getAnchorInfo().title);
			json.put("hub", "zqlive");
			json.put("title", AnchorToolApplication.getAnchorInfo().title);

			json.put("publishKey", "1&" + AnchorToolApplication.getAnchorInfo().kString);
			json.put("publishSecurity", "static");

			json.put("hosts", publishjson);

			// Serialized here and parsed again below to produce mJsonStreamConfiguration.
			streamJsonStr = json.toString();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// If building the JSON above threw, streamJsonStr is still null at this
			// point.
			mJsonStreamConfiguration = new JSONObject(streamJsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ////////////////////////////////////////////////////////
	// /////////////////////// stream state listener
	// ///////////////////////////
	// ////////////////////////////////////////////////////////

	@Override
	public void onStateChanged(int state, Object extra) {
		// State 1 requests a start; 3, 4 and 5 re-enable the button; only 4 also resets the label
		// to start, which clears mShutterButtonPressed through setShutterButtonText. Other codes
		// are ignored, and case 5 simply falls into default.
		switch (state) {
		case 1:
			startStreaming();
			break;
		case 3:
			setShutterButtonEnabled(true);
			break;
		case 4:
			setShutterButtonEnabled(true);
			setShutterButtonText(false);
			break;
		case 5:
			setShutterButtonEnabled(true);
		default:
			break;
		}
	}

	protected Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_STREAMING:
				// Ignored while already live or starting: the flag is set here, before the worker
				// runs, so a second request cannot start again. startStreaming() runs on a worker
				// thread, and every button change from it is posted back through runOnUiThread.
				if (!mShutterButtonPressed) {
					mShutterButtonPressed = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							setShutterButtonEnabled(false);
							boolean res = mCameraStreamingManager
									.startStreaming();
							// On success the button stays disabled until a state callback (3, 4 or
							// 5) re-enables it; on failure the flag is cleared and the button
							// re-enabled so the user can retry.
							mShutterButtonPressed = true;
							if (!res) {
								mShutterButtonPressed = false;
								setShutterButtonEnabled(true);
							}
							setShutterButtonText(mShutterButtonPressed);
						}
					}).start();
				}
				break;
			case MSG_STOP_STREAMING:
				// Unlike the start path, the stop call runs directly on the main thread. On
				// failure the flag is forced true and the button re-enabled, then the label
				// follows the flag.
				setShutterButtonEnabled(false);
				boolean res = mCameraStreamingManager.stopStreaming();
				if (!res) {
					mShutterButtonPressed = true;
					setShutterButtonEnabled(true);
				}
				setShutterButtonText(mShutterButtonPressed);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onStateHandled(int state, Object extra) {
		return false;
	}

	private void setShutterButtonText(final boolean isLive) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag is written here as well, so after the post runs it equals isLive.
				mShutterButtonPressed = isLive;
				if (isLive) {
					mShutterButton
							.setText(R.string.live_streaming_live_stop);
				} else {
					mShutterButton
							.setText(R.string.live_streaming_live_start);
				}
			}
		});
	}

	protected void setShutterButtonEnabled(final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Focusable, clickable and enabled change together so a disabled button cannot be
				// tapped.
				mShutterButton.setFocusable(enable);
				mShutterButton.setClickable(enable);
				mShutterButton.setEnabled(enable);
			}
		});
	}

	protected void startStreaming() {
		// Pending start or stop messages are dropped, so only the latest request runs; a stop sent
		// within 50 ms of a start cancels that start.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(MSG_START_STREAMING), 50);
	}

	protected void stopStreaming() {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP_STREAMING),
				50);
	}

}
