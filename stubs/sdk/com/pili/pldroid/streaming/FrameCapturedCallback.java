// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): frame capture callback.
package com.pili.pldroid.streaming;

import android.graphics.Bitmap;

public interface FrameCapturedCallback {
	void onFrameCaptured(Bitmap bmp);
}
