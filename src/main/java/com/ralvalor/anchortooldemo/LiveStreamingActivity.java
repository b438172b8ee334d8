/*
 * Runs the anchor's live camera streaming screen. onCreate reads the saved chat, gift and push
 * switches and the live definition from AnchorToolApplication to set the icons and build a
 * StreamingProfile, then creates a CameraStreamingManager on the back camera and hands it that
 * profile through onPrepare. The shutter button starts or stops streaming through the base
 * activity. Flash toggling runs on a worker thread, and camera switching is posted through
 * mHandler. ChatServer sends chat messages to the static nervenet and online counts to a callback
 * that updates the UI. The static fields hold whichever instance was created most recently.
 */
package com.ralvalor.anchortooldemo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anchortooldemo.R;
import com.pili.pldroid.streaming.CameraStreamingManager;
import com.pili.pldroid.streaming.CameraStreamingSetting;
import com.pili.pldroid.streaming.FrameCapturedCallback;
import com.pili.pldroid.streaming.StreamingPreviewCallback;
import com.pili.pldroid.streaming.StreamingProfile;
import com.pili.pldroid.streaming.SurfaceTextureCallback;
import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

// 推流画面显示
public class LiveStreamingActivity extends StreamingBaseActivity implements StreamingPreviewCallback,
		SurfaceTextureCallback {
	/**
	 * Static, so each onCreate overwrites it with the newest activity; together with nervenet and
	 * mAdapter it outlives any one screen.
	 */
	static Activity activity;
	static Nervenet nervenet;
	static ListAdapter mAdapter;

	/**
	 * Built in onCreate only for the top button bar, with a top margin that depends on the
	 * orientation read at creation.
	 */
	RelativeLayout.LayoutParams layoutParams;
	private TextView mCountLineTextView;
	private LinearLayout mCountLineLayout;

	// 控件：弹幕开关、礼物特效开关、推流服务器开关、切换前后置摄像头、闪光灯
	private LinearLayout mListViewLayout;
	private RelativeLayout mTopLayout, mBottomLayout;
	private ImageView mChatSwitch, mGiftSwitch, mPushSwitch, mCameraChange, mFlashLightSwitch;

	private ListView mListView;

	private StreamingProfile mProfile;
	private Map<Integer, Integer> mSupportVideoQualities;

	private Switcher mSwitcher = new Switcher();
	private Screenshooter mScreenshooter = new Screenshooter(); // 截图

	/**
	 * Read and flipped only inside the flash handler's synchronized block on the activity, so
	 * concurrent taps alternate strictly between on and off.
	 */
	private boolean mIsTorchOn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		nervenet = new Nervenet();
		// requestWindowFeature must come before setContentView or the framework throws. On API 11+
		// the action bar overlays the content; older versions drop the title bar.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}else{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Orientation is read once here, so the top bar margin is only recomputed when the
		// activity is recreated, for example on rotation.
		Configuration configuration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int orientation = configuration.orientation;
		setContentView(R.layout.activity_camera_streaming);
		
		// 在线人数
		mCountLineTextView = (TextView) findViewById(R.id.onlinemember_text);
		mCountLineLayout = (LinearLayout) findViewById(R.id.bottom_onlinemember_layout);

		AspectFrameLayout afl = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
		afl.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
		GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
		
		mTopLayout = (RelativeLayout) findViewById(R.id.top_button_layout);
		mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_button_layout);

		// Landscape uses a 20dp top margin and portrait uses 30dp. Any other orientation value
		// keeps the layout params from the XML.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(AnchorToolApplication.dip2px(20), AnchorToolApplication.dip2px(20),
					AnchorToolApplication.dip2px(20), 0);
			mTopLayout.setLayoutParams(layoutParams);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(AnchorToolApplication.dip2px(20), AnchorToolApplication.dip2px(30),
					AnchorToolApplication.dip2px(20), 0);
			mTopLayout.setLayoutParams(layoutParams);
		}

		mChatSwitch = (ImageView) findViewById(R.id.chat_switch);
		mChatSwitch.setOnClickListener(mOnClickListener);
		// A stored value that is neither "on" nor "off" leaves the layout's default icon and a
		// visible chat list.
		if (AnchorToolApplication.getChatSwitch().equals("on")) {
			mChatSwitch.setImageResource(R.drawable.ic_barrage_normal);
		} else if (AnchorToolApplication.getChatSwitch().equals("off")) {
			mChatSwitch.setImageResource(R.drawable.ic_barrage_turnoff);
			findViewById(R.id.chat_listview).setVisibility(View.INVISIBLE);
		}

		mGiftSwitch = (ImageView) findViewById(R.id.gift_switch);
		mGiftSwitch.setOnClickListener(mOnClickListener);
		if (AnchorToolApplication.getGiftSwitch().equals("on")) {
			mGiftSwitch.setImageResource(R.drawable.ic_presentstips_normal);
		} else if (AnchorToolApplication.getGiftSwitch().equals("off")) {
			mGiftSwitch.setImageResource(R.drawable.ic_presentstips_turnoff);
		}

		mPushSwitch = (ImageView) findViewById(R.id.push_switch);
		mPushSwitch.setOnClickListener(mOnClickListener);
		// Only the push switch gets a default: an empty stored value is saved as "on" before the
		// icon is chosen.
		if (AnchorToolApplication.getPushSwitch().equals("")) {
			AnchorToolApplication.savePushSwitch("on");
		}
		if (AnchorToolApplication.getPushSwitch().equals("on")) {
			mPushSwitch.setImageResource(R.drawable.ic_pushserver_normal);
		} else if (AnchorToolApplication.getPushSwitch().equals("off")) {
			mPushSwitch.setImageResource(R.drawable.ic_pushserver_turnoff);
		}

		mShutterButton = (Button) findViewById(R.id.toggleRecording_button);

		mFlashLightSwitch = (ImageView) findViewById(R.id.flash_light_switch);
		mCameraChange = (ImageView) findViewById(R.id.camera_change);

		// 弹幕聊天框内容显示
		mListView = (ListView) findViewById(R.id.chat_listview);
		mListView.setDivider(null);
		// A new adapter is published through the static field on each onCreate, and onPause
		// empties its list.
		mAdapter = new ListAdapter(this);
		mListView.setAdapter(mAdapter);

		// The stream target comes from mJsonStreamConfiguration and reaches the manager only
		// through mProfile in onPrepare.
		StreamingProfile.Stream stream = new StreamingProfile.Stream(mJsonStreamConfiguration);

		// 视频编码质量：sd（流畅）=10，hd（标清）=12，其他（高清）=21
		mProfile = new StreamingProfile();
		// Any definition other than "sd" or "hd", including one that was never saved, falls
		// through to quality 21 with encoding size level 3.
		if (AnchorToolApplication.getLiveDefinition().equals("sd")) {
			mProfile.setVideoQuality(10).setEncodingSizeLevel(1);
		} else if (AnchorToolApplication.getLiveDefinition().equals("hd")) {
			mProfile.setVideoQuality(12).setEncodingSizeLevel(1);
		} else {
			mProfile.setVideoQuality(21).setEncodingSizeLevel(3);
		}
		mProfile.setAudioQuality(20).setEncoderRCMode(StreamingProfile.EncoderRCModes.QUALITY_PRIORITY)
				.setStream(stream)
				.setSendingBufferProfile(new StreamingProfile.SendingBufferProfile(0.2f, 0.8f, 3.0f, 20 * 1000));

		mSupportVideoQualities = mProfile.getSupportVideoQualities();

		CameraStreamingSetting setting = new CameraStreamingSetting();
		setting.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK).setContinuousFocusModeEnabled(true)
				.setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.MEDIUM)
				.setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9);
		// Software video with hardware audio encoding. The preview is drawn into the
		// AspectFrameLayout and GLSurfaceView found above, and listeners are attached only after
		// onPrepare has received the setting and profile.
		mCameraStreamingManager = new CameraStreamingManager(this, afl, glSurfaceView,
				CameraStreamingManager.EncodingType.SW_VIDEO_WITH_HW_AUDIO_CODEC);
		mCameraStreamingManager.onPrepare(setting, mProfile);

		// This activity receives the state events. Its onStateChanged and onStateHandled overrides
		// call super first, so the base activity still sees every event.
		mCameraStreamingManager.setStreamingStateListener(this);// 状态事件监听
		mCameraStreamingManager.setStreamingPreviewCallback(LiveStreamingActivity.this); // 预览帧的回调
		mCameraStreamingManager.setSurfaceTextureCallback(LiveStreamingActivity.this);

		mShutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mShutterButtonPressed belongs to the base activity, so the same button toggles
				// between startStreaming and stopStreaming.
				if (mShutterButtonPressed) {
					stopStreaming();
				} else {
					startStreaming();
				}
			}
		});
		
		mFlashLightSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The light call runs off the UI thread. Each tap spawns its own thread, and they
				// contend for the activity's lock.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Taps take turns reading and flipping the flag, so light and flag stay together.
						synchronized (LiveStreamingActivity.this) {
							if (!mIsTorchOn) {
								mIsTorchOn = true;
								mCameraStreamingManager.turnLightOn(); // 打开闪光灯
							} else {
								mIsTorchOn = false;
								mCameraStreamingManager.turnLightOff(); // 关闭闪光灯
							}
							setTorchEnabled(mIsTorchOn);
						}
					}
				}).start();
			}
		});

		mCameraChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing any pending switch before posting merges quick taps. Taps 50 ms apart
				// produce a single switchCamera about 100 ms after the last tap.
				mHandler.removeCallbacks(mSwitcher); // 删除 mSwitcher runnable
				mHandler.postDelayed(mSwitcher, 100);
			}
		});

		// 在线人数
		ChatServer.getInstance().setOnChangeOnlineCallback(new ChatServer.OnChangeOnlineCallback() {
			@Override
			public void onGetOnLine(final String count) {
				// The callback may arrive off the UI thread, so the view update is posted. The
				// count layout stays hidden until the first count arrives.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCountLineTextView.setText(count);
						mCountLineLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		// Incoming chat messages go to the static nervenet created at the top of onCreate.
		ChatServer.getInstance().setChatMsgReceiver(nervenet);
	}

	/* 保存图片 */
	public void saveToSDCard(String filename, Bitmap bmp) throws IOException {
		// When external storage is not mounted, nothing is written and no toast is shown. When it
		// is mounted, the stream closes in finally even if compress throws, and the toast is
		// posted only after a successful write.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File file = new File(Environment.getExternalStorageDirectory(), filename);
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(file));
				// PNG is lossless, so Android ignores the quality value of 90 here.
				bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
				// The caller's bitmap is recycled here and must not be drawn or compressed again
				// afterwards.
				bmp.recycle();
			} finally {
				if (null != bos) {
					bos.close();
				}
			}
			final String info = "Save frame to:" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ filename;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void setTorchEnabled(final boolean enabled) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/* 流状态变更通知 */
	@Override
	public void onStateChanged(int state, Object extra) {
		super.onStateChanged(state, extra);
		// For state 8, a null extra leaves the flash button's visibility as it was. Both branches
		// post to the UI thread because state events can arrive on another thread.
		switch (state) {
		case 8: // 闪光灯是否可用
			if (extra != null) {
				final boolean isSupportedTorch = (Boolean) extra;
				if (isSupportedTorch) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFlashLightSwitch.setVisibility(View.VISIBLE);
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mFlashLightSwitch.setVisibility(View.GONE);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onStateHandled(int state, Object extra) {
		// Runs the base handling, then reports false for every state.
		super.onStateHandled(state, extra);
		switch (state) {
		default:
			return false;
		}
	}

	@Override
	public void onSurfaceCreated() {
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
	}

	@Override
	public void onSurfaceDestroyed() {
	}

	/**
	 * Returns the input texture id untouched, so frames pass through without any GL processing.
	 */
	@Override
	public int onDrawFrame(int texId, int texWidth, int texHeight) {
		return texId;
	}

	@Override
	public boolean onPreviewFrame(byte[] data, int width, int height) {
		// Reports false for every frame and leaves the byte data untouched.
		return false;
	}

	@Override
	@Deprecated
	public void onPreviewFrame(byte[] data, Camera camera) {
	}

	/**
	 * Posted through mHandler by the camera-change tap, so switchCamera runs on the handler's
	 * thread after the 100 ms delay.
	 */
	private class Switcher implements Runnable {
		@Override
		public void run() {
			mCameraStreamingManager.switchCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the chat list and cancels every pending handler callback and message, including a
		// queued camera switch, before both runnables are dropped.
		mAdapter.clearList();
		mHandler.removeCallbacksAndMessages(null);
		mSwitcher = null;
		mScreenshooter = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause drops both runnables; a resumed screen needs them again for the camera switch.
		mSwitcher = new Switcher();
		mScreenshooter = new Screenshooter();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.chat_switch:
				if (AnchorToolApplication.getChatSwitch().equals("on")) {
					AnchorToolApplication.saveChatSwitch("off");
					mChatSwitch.setImageResource(R.drawable.ic_barrage_turnoff);
					mListView.setVisibility(View.INVISIBLE);
				} else if (AnchorToolApplication.getChatSwitch().equals("off")) {
					AnchorToolApplication.saveChatSwitch("on");
					mChatSwitch.setImageResource(R.drawable.ic_barrage_normal);
					mListView.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.gift_switch:
				if (AnchorToolApplication.getGiftSwitch().equals("on")) {
					AnchorToolApplication.saveGiftSwitch("off");
					mGiftSwitch.setImageResource(R.drawable.ic_presentstips_turnoff);
				} else if (AnchorToolApplication.getGiftSwitch().equals("off")) {
					AnchorToolApplication.saveGiftSwitch("on");
					mGiftSwitch.setImageResource(R.drawable.ic_presentstips_normal);
				}
				break;
			case R.id.push_switch:
				if (AnchorToolApplication.getPushSwitch().equals("on")) {
					AnchorToolApplication.savePushSwitch("off");
					mPushSwitch.setImageResource(R.drawable.ic_pushserver_turnoff);
				} else if (AnchorToolApplication.getPushSwitch().equals("off")) {
					AnchorToolApplication.savePushSwitch("on");
					mPushSwitch.setImageResource(R.drawable.ic_pushserver_normal);
				}
				break;
			}
		}		
	};
	
	/**
	 * Captures a 272x480 frame. The file name uses the current milliseconds, and the bitmap is
	 * saved on a new thread so the capture callback returns quickly.
	 */
	private class Screenshooter implements Runnable {
		@Override
		public void run() {
			final String fileName = "PLStreaming_" + System.currentTimeMillis() + ".jpg";
			mCameraStreamingManager.captureFrame(272, 480, new FrameCapturedCallback() {
				private Bitmap bitmap;
				@Override
				public void onFrameCaptured(Bitmap bmp) {
					bitmap = bmp;
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// An IOException is only printed. The finally block then releases
								// the bitmap and clears the field whether or not the save
								// succeeded.
								saveToSDCard(fileName, bitmap);
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								if (bitmap != null) {
									bitmap.recycle();
									bitmap = null;
								}
							}
						}

					}).start();
				}
			});
		}
	}
}
