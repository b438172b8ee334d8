// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): no camera, encoder or RTMP client; keeps state and logs.
package com.pili.pldroid.streaming;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.pili.pldroid.streaming.widget.AspectFrameLayout;

import org.json.JSONObject;

public class CameraStreamingManager {
	private static final String TAG = "CameraStreamingManager";

	public enum EncodingType {
		SW_VIDEO_WITH_HW_AUDIO_CODEC
	}

	public interface StreamingStateListener {
		void onStateChanged(int state, Object extra);

		boolean onStateHandled(int state, Object extra);
	}

	private CameraStreamingSetting mSetting;
	private StreamingProfile mProfile;
	private StreamingStateListener mListener;
	private StreamingPreviewCallback mPreviewCallback;
	private SurfaceTextureCallback mTextureCallback;
	private volatile int mCameraId;
	private volatile boolean mTorchOn;
	private volatile boolean mStreaming;

	public CameraStreamingManager(Context context, AspectFrameLayout afl, GLSurfaceView view, EncodingType type) {
	}

	public boolean onPrepare(CameraStreamingSetting setting, StreamingProfile profile) {
		mSetting = setting;
		mProfile = profile;
		mCameraId = setting.mCameraId;
		return true;
	}

	public void setStreamingStateListener(StreamingStateListener listener) {
		mListener = listener;
	}

	public void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
		mPreviewCallback = callback;
	}

	public void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
		mTextureCallback = callback;
	}

	/**
	 * Opens no camera, unlike the SDK's onResume: it only reports state 1, then state 8 with TRUE,
	 * to the listener set beforehand.
	 */
	public void onResume() {
		report(1, null);
		report(8, Boolean.TRUE);
	}

	public void onPause() {
		stop("pause");
	}

	public void onDestroy() {
		stop("destroy");
	}

	public boolean startStreaming() {
		JSONObject json = getStreamJson();
		if (json == null) {
			return false;
		}
		mStreaming = true;
		Log.i(TAG, "publish to " + getPublishUrl() + " camera " + mCameraId + " quality "
				+ mProfile.mVideoQuality);
		report(3, null);
		return true;
	}

	public boolean stopStreaming() {
		stop("stop");
		report(4, null);
		return true;
	}

	public boolean switchCamera() {
		mCameraId = mCameraId == 0 ? 1 : 0;
		Log.i(TAG, "camera " + mCameraId);
		return true;
	}

	public boolean turnLightOn() {
		mTorchOn = true;
		return true;
	}

	public boolean turnLightOff() {
		mTorchOn = false;
		return true;
	}

	/**
	 * Calls back at once with a new, all-transparent bitmap of the asked size, where the SDK hands
	 * over a picture of the camera preview.
	 */
	public void captureFrame(int width, int height, FrameCapturedCallback callback) {
		callback.onFrameCaptured(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	public boolean isTorchOn() {
		return mTorchOn;
	}

	public int getCameraId() {
		return mCameraId;
	}

	public JSONObject getStreamJson() {
		return mProfile == null || mProfile.mStream == null ? null : mProfile.mStream.mJson;
	}

	// rtmp://<hosts.publish.rtmp>/<hub>/<title>?key=<publishKey>
	public String getPublishUrl() {
		JSONObject json = getStreamJson();
		if (json == null) {
			return null;
		}
		JSONObject publish = json.optJSONObject("hosts").optJSONObject("publish");
		return "rtmp://" + publish.optString("rtmp") + "/" + json.optString("hub") + "/" + json.optString("title")
				+ "?key=" + json.optString("publishKey");
	}

	private void stop(String why) {
		if (mStreaming) {
			Log.i(TAG, "unpublish " + getPublishUrl() + " (" + why + ")");
		}
		mStreaming = false;
	}

	private void report(int state, Object extra) {
		if (mListener != null) {
			mListener.onStateChanged(state, extra);
		}
	}
}
