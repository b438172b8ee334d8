// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): camera settings.
package com.pili.pldroid.streaming;

public class CameraStreamingSetting {
	public enum PREVIEW_SIZE_LEVEL {
		SMALL, MEDIUM, LARGE
	}

	public enum PREVIEW_SIZE_RATIO {
		RATIO_4_3, RATIO_16_9
	}

	int mCameraId;
	boolean mContinuousFocus;
	PREVIEW_SIZE_LEVEL mSizeLevel = PREVIEW_SIZE_LEVEL.MEDIUM;
	PREVIEW_SIZE_RATIO mSizeRatio = PREVIEW_SIZE_RATIO.RATIO_16_9;

	public CameraStreamingSetting setCameraId(int id) {
		mCameraId = id;
		return this;
	}

	public CameraStreamingSetting setContinuousFocusModeEnabled(boolean enabled) {
		mContinuousFocus = enabled;
		return this;
	}

	public CameraStreamingSetting setCameraPrvSizeLevel(PREVIEW_SIZE_LEVEL level) {
		mSizeLevel = level;
		return this;
	}

	public CameraStreamingSetting setCameraPrvSizeRatio(PREVIEW_SIZE_RATIO ratio) {
		mSizeRatio = ratio;
		return this;
	}
}
