// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): preview frame callback.
package com.pili.pldroid.streaming;

import android.hardware.Camera;

public interface StreamingPreviewCallback {
	boolean onPreviewFrame(byte[] data, int width, int height);

	@Deprecated
	void onPreviewFrame(byte[] data, Camera camera);
}
