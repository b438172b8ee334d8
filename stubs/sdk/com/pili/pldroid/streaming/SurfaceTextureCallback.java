// Stand-in for the camera streaming SDK (com.pili.pldroid.streaming): preview texture callback.
package com.pili.pldroid.streaming;

public interface SurfaceTextureCallback {
	void onSurfaceCreated();

	void onSurfaceChanged(int width, int height);

	void onSurfaceDestroyed();

	int onDrawFrame(int texId, int texWidth, int texHeight);
}
