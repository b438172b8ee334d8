/*
 * Lets a streamer choose screen orientation, capture source (screen or camera) and definition,
 * saves each choice through AnchorToolApplication, and opens or closes a live room with
 * asynchronous HTTP calls. A start tap checks the OS level and, for screen capture where
 * ScreenRecorder reports KitKat, root access. It then sets the static mWaitServerResponding flag,
 * shows a non-cancelable progress dialog and calls startLive. When the server accepts, startLive
 * swaps the buttons, posts the title and either opens LiveStreamingActivity for camera or starts
 * screen recording: MediaProjection consent routed through onActivityResult on Lollipop, or a
 * direct root path on KitKat. mActiveLiveWay remembers the source the running session used, so
 * stopping quits the recorder only for screen sessions. A "live_state_changed" broadcast ends the
 * live, brings the task forward and shows a root prompt; the receiver is registered in init and
 * unregistered in onDestroy.
 */
package com.ralvalor.anchortooldemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ralvalor.anchortooldemo.floatingbar.FloatingBarHelper;
import com.ralvalor.anchortooldemo.screenrecorder.ScreenRecorder;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class StartLiveActivity extends Activity {
	
	/**
	 * Tag used for the error logged when no media projection is obtained.
	 */
	private static final String	TAG = "RalvaLor";
	
	/**
	 * Compared with mLiveWay and mActiveLiveWay; mActiveLiveWay starts at 0, which matches neither
	 * value until a start succeeds.
	 */
	private static final int LIVEWAY_SCREEN = 1;
	private static final int LIVEWAY_CAMERA = 2;
	
	/**
	 * Passed to startActivityForResult for the screen-capture consent screen.
	 */
	private static final int REQUEST_CODE = 1;

	private Button mStartLive;
	private Button mStopLive;
	private TextView mAnchorName;
	private TextView mAnchorRoomID;
	private ImageView mAnchorGift;
	private EditText mTitleEditView;
	private LinearLayout mScreenHorizontalLayout;
	private ImageView mScreenHorizontal;
	private LinearLayout mScreenVerticalLayout;
	private ImageView mScreenVertical;
	private LinearLayout mRecordingScreenLayout;
	private ImageView mRecordingScreen;
	private LinearLayout mCameraRecordingLayout;
	private ImageView mRecordingCamera;
	private LinearLayout mDefinitionSDLayout;
	private ImageView mDefinitionSD;
	private LinearLayout mDefinitionHDLayout;
	private ImageView mDefinitionHD;
	private LinearLayout mDefinitionSHDLayout;
	private ImageView mDefinitionSHD;

	private ProgressDialog mLoadingDlg;

	/**
	 * Static, so it is shared by every instance. It is true from a start or stop tap until that
	 * request's HTTP callback, which blocks duplicate requests; onResume also clears it.
	 */
	public static boolean mWaitServerResponding;

	private String mTitle;
	
	private MediaProjectionManager mMediaProjectionManager;
	private ScreenRecorder mRecorder;

	/**
	 * Arguments for switchLiveButton; the matching button is shown and enabled and the other is
	 * hidden.
	 */
	private final int BUTTON_STARTLIVE = 1;
	private final int BUTTON_STOPLIVE = 2;
	
	/**
	 * SD and HD produce the same 960x540 size and differ only in bitrate (800000 vs 1200000);
	 * startRecordScreen reads each triple by index.
	 */
	private final int[] RECORD_SCREEN_CONFIGURE_SD = new int[] {960, 540, 800000}; // width, height, bitrate
    private final int[] RECORD_SCREEN_CONFIGURE_HD = new int[] {960, 540, 1200000}; // width, height, bitrate
    private final int[] RECORD_SCREEN_CONFIGURE_SHD = new int[] {1280, 720, 1800000}; // width, height, bitrate
	
	/**
	 * Current selection, restored from the saved preference in display and changed by the source
	 * rows; it starts as camera.
	 */
	private int mLiveWay = LIVEWAY_CAMERA;
	/**
	 * Copied from mLiveWay only after the server accepts a start, so changing the selection while
	 * live does not change what stopping does.
	 */
	private int mActiveLiveWay = 0;

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every clickable view in init shares this listener, so the view id selects the
			// action.
			int id = v.getId();

			switch (id) {
			case R.id.start_live:
				// Below JELLY_BEAN_MR2 only a toast is shown; no request is sent and no floating
				// bar appears.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
					Toast.makeText(StartLiveActivity.this, "系统版本低于4.3请升级", Toast.LENGTH_LONG).show();
				} else {
					/* 1. 如果使用录屏功能，判断版本是否满足4.4，以及是否root */
					if (mLiveWay == LIVEWAY_SCREEN) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							Toast.makeText(StartLiveActivity.this, "录屏功能需升级到4.4版本", Toast.LENGTH_LONG).show();
							// break leaves the whole switch, skipping both the server request and
							// the floating bar.
							break;	
						} else {
		                    // Root is checked only when ScreenRecorder reports the KitKat build;
		                    // newer versions go straight to the request.
		                    if (ScreenRecorder.isBuildVersionKitkat()) {
								if (!AnchorToolApplication.isRootSystem()) {
									Toast.makeText(StartLiveActivity.this, "录屏功能需要Root权限", Toast.LENGTH_LONG).show();
									break;
								}
							}
						} 
					} 
					
					/* 2. 请求开始直播 */
					if (!mWaitServerResponding) {
						// Set before the request so a second tap while waiting sends nothing; both
						// callbacks of startLive clear it.
						mWaitServerResponding = true;
						showProgressDlg(getString(R.string.progress_open_liveroom));
						startLive();
					}

					/* 3. 显示悬浮按钮（录屏时） */
					if (mLiveWay == LIVEWAY_SCREEN) {
                    	// Runs even when a request was already pending; the failure paths in
                    	// startLive tear the bar down again.
                    	FloatingBarHelper.setup(StartLiveActivity.this);
					}
				}	
				break;

			case R.id.stop_live:
				if (!mWaitServerResponding) {
					mWaitServerResponding = true;
					showProgressDlg(getString(R.string.progress_close_liveroom));
					stopLive();
				}

				// Uses the session's source, not the current selection. Example: a camera session
				// stays untouched by the recorder even if the user then picked screen.
				if (mActiveLiveWay == LIVEWAY_SCREEN) {
					if (mRecorder != null) {
						// The recorder quits right away, without waiting for the stop response.
						mRecorder.quit();
					}
				}
				
				// Called on every stop, camera sessions included.
				FloatingBarHelper.teardown();
				break;

			case R.id.anchor_gift_img:
				Intent intent = new Intent(StartLiveActivity.this,
						GiftsRecordActivity.class);
				startActivity(intent);
				break;

			case R.id.screen_vertical_layout:
				// Saved as "vScreen" or "hScreen"; display treats any value other than "hScreen"
				// as vertical.
				AnchorToolApplication.saveScreenLive("vScreen");
				mScreenHorizontal.setImageResource(R.drawable.unchecked_setting);
				mScreenVertical.setImageResource(R.drawable.checked_setting);
				break;

			case R.id.screen_horizontal_layout:
				AnchorToolApplication.saveScreenLive("hScreen");
				mScreenHorizontal.setImageResource(R.drawable.checked_setting);
				mScreenVertical.setImageResource(R.drawable.unchecked_setting);
				break;

			case R.id.camera_recording_layout:
				// Saved as "camera" or "screen"; display treats any value other than "screen" as
				// camera.
				AnchorToolApplication.saveLiveWay("camera");
				mLiveWay = LIVEWAY_CAMERA;
				mRecordingCamera.setImageResource(R.drawable.checked_setting);
				mRecordingScreen.setImageResource(R.drawable.unchecked_setting);
				break;

			case R.id.recording_screen_layout:
				AnchorToolApplication.saveLiveWay("screen");
				mLiveWay = LIVEWAY_SCREEN;
				mRecordingScreen.setImageResource(R.drawable.checked_setting);
				mRecordingCamera.setImageResource(R.drawable.unchecked_setting);
				break;

			case R.id.definition_SD_layout:
				// Saved as "sd", "hd" or "shd", later read by display and by
				// getRecordScreenConfiguration.
				AnchorToolApplication.saveLiveDefinition("sd");
				mDefinitionSD.setImageResource(R.drawable.checked_setting);
				mDefinitionHD.setImageResource(R.drawable.unchecked_setting);
				mDefinitionSHD.setImageResource(R.drawable.unchecked_setting);
				break;

			case R.id.definition_HD_layout:
				AnchorToolApplication.saveLiveDefinition("hd");
				mDefinitionSD.setImageResource(R.drawable.unchecked_setting);
				mDefinitionHD.setImageResource(R.drawable.checked_setting);
				mDefinitionSHD.setImageResource(R.drawable.unchecked_setting);
				break;

			case R.id.definition_SHD_layout:
				AnchorToolApplication.saveLiveDefinition("shd");

				mDefinitionSD.setImageResource(R.drawable.unchecked_setting);
				mDefinitionHD.setImageResource(R.drawable.unchecked_setting);
				mDefinitionSHD.setImageResource(R.drawable.checked_setting);
				break;

			default:
				break;

			}

		}

	};
	
	private BroadcastReceiver mScreenRecordStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
		    // The filter registered in init admits only this action. The stopLive call here does
		    // not set mWaitServerResponding or open a dialog, but its callbacks still clear the
		    // flag and call closeProgressDlg, which accepts a missing dialog.
		    if (intent.getAction().equals("live_state_changed")) {
		    	/* 关闭直播，显示直播工具页面并提示Root权限 */
                stopLive();
	            /* 将StartLiveActivity移到前台 */
				moveToFront();
		    	// Shown for every such broadcast; the dialog text is fixed to the root-permission
		    	// case.
		    	showRootAccessDialog();
	        }
        }
	};
	
	/**
	 * The positive button has no listener, so tapping it only dismisses the dialog.
	 */
	private void showRootAccessDialog() {
		new AlertDialog.Builder(this).setTitle("权限提示")
                .setMessage("Android 4.4 版本录屏需要Root权限，请确认战旗直播工具已获得Root权限！")
                .setPositiveButton("确定", null)
                .show();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void moveToFront() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> recentTasks = activityManager
					.getRunningTasks(Integer.MAX_VALUE);
			// Every running task whose base activity's short name contains the package string is
			// moved to the front. MOVE_TASK_WITH_HOME places the home screen behind it.
			for (int i = 0; i < recentTasks.size(); i++) {
				if (recentTasks.get(i).baseActivity.toShortString().indexOf(
						"com.ralvalor.anchortooldemo") > -1) {
					activityManager.moveTaskToFront(recentTasks.get(i).id,
							ActivityManager.MOVE_TASK_WITH_HOME);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_setup_strat);

		// init must come first: display writes to the views that init looks up.
		init();
		display();
	}

	/**
	 * Looks up views and attaches the shared listener where a view exists. mAnchorGift and
	 * mTitleEditView are used without null checks, so the layout must contain them.
	 */
	private void init() {
		mTitleEditView = (EditText) findViewById(R.id.setup_room_title);

		mStartLive = (Button) findViewById(R.id.start_live);
		if (mStartLive != null) {
			mStartLive.setOnClickListener(mOnClickListener);
		}

		mStopLive = (Button) findViewById(R.id.stop_live);
		if (mStopLive != null) {
			mStopLive.setOnClickListener(mOnClickListener);
		}

		mAnchorName = (TextView) findViewById(R.id.anchor_name);
		if (mAnchorName != null) {
			mAnchorName.setText(AnchorToolApplication.getAnchorInfo().nickName);
		}

		mAnchorRoomID = (TextView) findViewById(R.id.anchor_roomid);
		if (mAnchorRoomID != null) {
			mAnchorRoomID.setText("房间号："
					+ AnchorToolApplication.getAnchorInfo().roomUrl);
		}

		mAnchorGift = (ImageView) findViewById(R.id.anchor_gift_img);
		mAnchorGift.setOnClickListener(mOnClickListener);

		mScreenHorizontalLayout = (LinearLayout) findViewById(R.id.screen_horizontal_layout);
		mScreenHorizontal = (ImageView) findViewById(R.id.screen_horizontal);
		if (mScreenHorizontalLayout != null) {
			mScreenHorizontalLayout.setOnClickListener(mOnClickListener);
		}
		mScreenVerticalLayout = (LinearLayout) findViewById(R.id.screen_vertical_layout);
		mScreenVertical = (ImageView) findViewById(R.id.screen_vertical);
		if (mScreenVerticalLayout != null) {
			mScreenVerticalLayout.setOnClickListener(mOnClickListener);
		}

		mRecordingScreenLayout = (LinearLayout) findViewById(R.id.recording_screen_layout);
		mRecordingScreen = (ImageView) findViewById(R.id.recording_screen);
		if (mRecordingScreenLayout != null) {
			mRecordingScreenLayout.setOnClickListener(mOnClickListener);
		}
		mCameraRecordingLayout = (LinearLayout) findViewById(R.id.camera_recording_layout);
		mRecordingCamera = (ImageView) findViewById(R.id.camera_recording);
		if (mCameraRecordingLayout != null) {
			mCameraRecordingLayout.setOnClickListener(mOnClickListener);
		}

		mDefinitionSDLayout = (LinearLayout) findViewById(R.id.definition_SD_layout);
		mDefinitionSD = (ImageView) findViewById(R.id.definition_SD);
		if (mDefinitionSDLayout != null) {
			mDefinitionSDLayout.setOnClickListener(mOnClickListener);
		}

		mDefinitionHDLayout = (LinearLayout) findViewById(R.id.definition_HD_layout);
		mDefinitionHD = (ImageView) findViewById(R.id.definition_HD);
		if (mDefinitionHDLayout != null) {
			mDefinitionHDLayout.setOnClickListener(mOnClickListener);
		}

		mDefinitionSHDLayout = (LinearLayout) findViewById(R.id.definition_SHD_layout);
		mDefinitionSHD = (ImageView) findViewById(R.id.definition_SHD);
		if (mDefinitionSHDLayout != null) {
			mDefinitionSHDLayout.setOnClickListener(mOnClickListener);
		}

		mTitleEditView.addTextChangedListener(mTextWatcher);
		
		 // The manager exists only at the Lollipop level; startLive and startRecordScreen reach it
		 // only under the same check.
		 if (ScreenRecorder.isBuildVersionLollipop()) {
             mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		 }
		 
		 /* 悬浮按钮，停止直播监听器 */
		 IntentFilter intentFilter = new IntentFilter();
	     intentFilter.addAction("live_state_changed");
	     // Paired with unregisterReceiver in onDestroy; init runs once per instance from onCreate.
	     registerReceiver(mScreenRecordStateReceiver, intentFilter);
	}

	/* 标题超过30个字符时提示并删除多余输入 */
	TextWatcher mTextWatcher = new TextWatcher() {
		// Latest text reported by onTextChanged, read by afterTextChanged to measure the length.
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mTitleEditView.getSelectionStart();
			editEnd = mTitleEditView.getSelectionEnd();
			// The limit counts characters. Past 30, the range from just before the cursor to the
			// selection end is deleted, which is the character just typed when typing at the
			// cursor. setText then runs this watcher again on the shortened text.
			if (temp.length() > 30) {
				Toast.makeText(StartLiveActivity.this, R.string.title_too_long, Toast.LENGTH_SHORT).show();
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				mTitleEditView.setText(s);
				mTitleEditView.setSelection(tempSelection);
			}
		}
	};

	/**
	 * Mirrors saved preferences in the views and sets mLiveWay. For orientation and definition
	 * only the selected indicator is set; the other rows keep whatever image the layout gives
	 * them.
	 */
	private void display() {
		if (AnchorToolApplication.getScreenLive().equals(
				"hScreen")) {
			mScreenHorizontal.setImageResource(R.drawable.checked_setting);
		} else {
			mScreenVertical.setImageResource(R.drawable.checked_setting);
		}

		String title = AnchorToolApplication.getLiveRoomTitle();
		// getLiveRoomTitle must return a non-null string; an empty one leaves the field as laid
		// out.
		if (!title.isEmpty()) {
			mTitleEditView.setText(title);
		}

		if (AnchorToolApplication.getLiveWay().equals(
				"screen")) {
			mRecordingScreen.setImageResource(R.drawable.checked_setting);
			mRecordingCamera.setImageResource(R.drawable.unchecked_setting);
			mLiveWay = LIVEWAY_SCREEN;
		} else {
			mRecordingScreen.setImageResource(R.drawable.unchecked_setting);
			mRecordingCamera.setImageResource(R.drawable.checked_setting);
			mLiveWay = LIVEWAY_CAMERA;
		}

		// Any saved value other than "sd" or "hd" checks SHD.
		if (AnchorToolApplication.getLiveDefinition().equals(
				"sd")) {
			mDefinitionSD.setImageResource(R.drawable.checked_setting);
		} else if (AnchorToolApplication.getLiveDefinition().equals(
				"hd")) {
			mDefinitionHD.setImageResource(R.drawable.checked_setting);
		} else {
			mDefinitionSHD.setImageResource(R.drawable.checked_setting);
		}

	}

    /*要使用startActivityForResult方法启动Intent需重写此方法，接收返回结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked here. If the user refused consent,
        // getMediaProjection in startRecordScreen returns null, and that branch stops the live.
        startRecordScreen(resultCode, data);
	}
	
	/** 启动、关闭直播按钮切换 **/
	private void switchLiveButton(int button) {
		// Example: BUTTON_STOPLIVE leaves only the stop button visible and enabled, with start
		// gone.
		boolean selectStartBtn = button == BUTTON_STARTLIVE;
		boolean selectStopBtn = button == BUTTON_STOPLIVE;

		mStartLive.setEnabled(selectStartBtn);
		mStartLive.setVisibility(selectStartBtn ? View.VISIBLE : View.GONE);
		mStopLive.setEnabled(selectStopBtn);
		mStopLive.setVisibility(selectStopBtn ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Any value other than "shd" or "hd", unknown ones included, yields the SD triple. Example:
	 * "hd" gives {960, 540, 1200000}. The shared final array is returned, and the caller only
	 * reads it.
	 */
	private int[] getRecordScreenConfiguration(String definition) {
		int[] configuration = RECORD_SCREEN_CONFIGURE_SD;
		
		if (definition.equals("shd")) {
			configuration = RECORD_SCREEN_CONFIGURE_SHD;
		} else if (definition.equals("hd")) {
			configuration = RECORD_SCREEN_CONFIGURE_HD;
		}
		
		return configuration;
	}

	/**
	 * Sends the session token as sid. The response body is not examined: any HTTP success restores
	 * the start button, while a failure keeps the stop button because the live is treated as still
	 * open.
	 */
	private void stopLive() {
		String requestStopLiveUrl = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/anchor/live_user.stoplive";
		RequestParams params = new RequestParams();
		params.put("source", "web");
		params.put("sid", AnchorToolApplication.getAnchorInfo().userToken);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(requestStopLiveUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mWaitServerResponding = false;
				closeProgressDlg();
				switchLiveButton(BUTTON_STOPLIVE);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				mWaitServerResponding = false;
				closeProgressDlg();
				switchLiveButton(BUTTON_STARTLIVE);
			}

		});
	}

	private void startLive() {
		String requestStartLiveUrl = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/anchor/live_user.startlive";

		RequestParams params = new RequestParams();
		params.put("source", "web");
		params.put("sid", AnchorToolApplication.getAnchorInfo().userToken);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(requestStartLiveUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				mWaitServerResponding = false;
				closeProgressDlg();
				switchLiveButton(BUTTON_STARTLIVE);
				// The floating bar set up on the start tap is removed because no live was opened.
				FloatingBarHelper.teardown();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				mWaitServerResponding = false;
				closeProgressDlg();
				try {
					// Decodes the body as UTF-8 and logs it before parsing.
					String startLiveJson = new String(responseBody, "UTF-8");
					Log.v("StartLive", "startLiveJson=" + startLiveJson);
					JSONObject jsonObj = new JSONObject(startLiveJson);

					// getInt and getString throw if a key is missing, which lands in the catch and
					// restores the start button.
					int code = jsonObj.getInt("code");
					String msg = jsonObj.getString("message");

					// Code 0 means accepted; any other code shows the server's message and undoes
					// the start.
					if (code == 0) {
						switchLiveButton(BUTTON_STOPLIVE);

						AnchorToolApplication.setLiveStream(jsonObj);

						// Sent without waiting; a failed title update does not affect the live.
						modifyTitle();
						mActiveLiveWay = mLiveWay;

						if (mActiveLiveWay == LIVEWAY_SCREEN) {
							// On Lollipop the consent screen opens and its result returns through
							// onActivityResult into startRecordScreen. On KitKat recording starts
							// directly, passing 0 and null, which the root branch does not use.
							if (ScreenRecorder.isBuildVersionLollipop()) {
								// Android 5.0以上使用系统接口做直播
					            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
		                        startActivityForResult(captureIntent, REQUEST_CODE);
							} else if (ScreenRecorder.isBuildVersionKitkat()) {
								// Android 4.4使用root权限做直播
								startRecordScreen(0, null);
							}
						} else if (mActiveLiveWay == LIVEWAY_CAMERA) {
							Intent intent = new Intent(StartLiveActivity.this,
									LiveStreamingActivity.class);
							startActivity(intent);
						}
					} else {
						Toast.makeText(StartLiveActivity.this, msg, Toast.LENGTH_SHORT).show();
						switchLiveButton(BUTTON_STARTLIVE);
						FloatingBarHelper.teardown();
					}

				} catch (Exception e) {
					// The flag and dialog were already cleared before the try, so only the button
					// and bar need resetting.
					switchLiveButton(BUTTON_STARTLIVE);
					FloatingBarHelper.teardown();
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * An empty title sends nothing. mTitle keeps the value sent, so the success handler saves that
	 * value even if the field changes afterwards.
	 */
	private void modifyTitle() {
		String title = mTitleEditView.getText().toString();
		if (title == null || title.isEmpty()) {
			return;
		}
		mTitle = title;

		// The token goes in the query string, while title and gameId go in the POST body.
		String requestModifyLiveTitle = AnchorToolApplication.RALVALOR_REQUEST_HTTP
				+ "api/anchor/live_user.editinfo?sid="
				+ AnchorToolApplication.getAnchorInfo().userToken;

		RequestParams params = new RequestParams();
		params.put("title", mTitle);
		params.put("gameId", AnchorToolApplication.getAnchorInfo().gameId);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(requestModifyLiveTitle, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						AnchorToolApplication.saveLiveRoomTitle(mTitle);
					}

					// Failures are ignored, so the saved title keeps its previous value.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}
	
	private void startRecordScreen(int resultCode, Intent data) {
		/* 按当前清晰度配置开始录屏推流 */
        int[] configuration = getRecordScreenConfiguration(AnchorToolApplication.getLiveDefinition());
		int width = configuration[0];
		int height = configuration[1];
		// Example: definition "shd" gives width 1280, height 720 and bitrate 1800000.
		int bitrate =  configuration[2];
		String rtmpurl = AnchorToolApplication.getAnchorInfo().fullRtmpUrl;

		// With an empty RTMP URL only a toast is shown; nothing is stopped here.
		if (!rtmpurl.isEmpty()) {
			if (ScreenRecorder.isBuildVersionLollipop()) {
				MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
				// Without consent the live is closed and the floating bar removed before any
				// recorder is made.
				if (mediaProjection == null) {
					Log.e(TAG, "media projection is null");
					/* 未获得录屏授权：关闭直播和悬浮按钮 */
					stopLive();
					FloatingBarHelper.teardown();
					return;
				}
				mRecorder = new ScreenRecorder(this, width, height, bitrate, 1, mediaProjection, rtmpurl);
			} else if (ScreenRecorder.isBuildVersionKitkat()) {
				ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();
				mRecorder = new ScreenRecorder(this, width, height, bitrate, 1, null, rtmpurl);
				// The KitKat root path has no projection and needs the app's native library
				// directory.
				mRecorder.setNativeLibDir(appInfo.nativeLibraryDir);
			}
			
			mRecorder.start();
			Toast.makeText(this, getString(R.string.start_record_screen), Toast.LENGTH_SHORT).show();
			// Sends the whole task to the background after the recorder starts.
			moveTaskToBack(true);
		} else {
			Toast.makeText(this, getString(R.string.err_valid_rtmpurl), Toast.LENGTH_SHORT).show();
		}
	}

	private void showProgressDlg(String msg) {
		// Each call makes a new dialog and replaces the reference; it is non-cancelable, so only
		// closeProgressDlg dismisses it.
		mLoadingDlg = new ProgressDialog(this);
		mLoadingDlg.setTitle(msg);
		mLoadingDlg.setCancelable(false);
		mLoadingDlg.show();
	}

	private void closeProgressDlg() {
		// Accepts a missing or hidden dialog, which the broadcast path relies on since it never
		// opens one.
		if (mLoadingDlg != null && mLoadingDlg.isShowing()) {
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the shared flag on every resume, such as after returning from
		// LiveStreamingActivity or the consent screen. A request still in flight then no longer
		// blocks new taps.
		mWaitServerResponding = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenRecordStateReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens a confirmation dialog; the exit happens only through its positive button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("退出主播工具")
					.setMessage("确定退出主播工具？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The shared chat socket has its callbacks cleared, is closed,
									// and its static reference is set to null.
									if (ChatServer.getAsyncSocket() != null) {
										ChatServer
												.getAsyncSocket()
												.setDataCallback(
														null);
										ChatServer
												.getAsyncSocket()
												.setClosedCallback(null);
										ChatServer
												.getAsyncSocket()
												.close();
										ChatServer
												.setAsyncSocket(null);
									}
									// A visible stop button is the live-on signal: it shows only
									// after a successful start or a failed stop.
									if (mStopLive.isShown()) {
										stopLive();
									}
									if (mRecorder != null) {
										mRecorder.quit();
									}
									
									FloatingBarHelper.teardown();
									// finish runs before the stop request completes; the request's
									// callbacks arrive afterwards.
									finish();
									dialog.dismiss();
								}

							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			alert.create().show();

		}
		// Returns false for every key, back included, so no key event is reported as handled.
		return false;
	}
}
