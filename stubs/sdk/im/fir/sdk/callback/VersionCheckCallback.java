// Stand-in for the update-check SDK's callback (im.fir.sdk), written from its callers.
package im.fir.sdk.callback;

import im.fir.sdk.version.AppVersion;

public abstract class VersionCheckCallback {
	public void onStart() {
	}

	public void onSuccess(AppVersion appVersion, boolean isFIRUrl) {
	}

	public void onFail(String failReason, int errorCode) {
	}

	public void onError(Exception error) {
	}

	public void onFinish() {
	}
}
