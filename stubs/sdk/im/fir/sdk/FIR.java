// Stand-in for the update-check SDK (im.fir.sdk): asks the server named by system property fir.server.
package im.fir.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import im.fir.sdk.callback.VersionCheckCallback;
import im.fir.sdk.version.AppVersion;

public class FIR {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static void checkForUpdateInFIR(final String apiToken, final VersionCheckCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onStart();
			}
		});
		// The server comes from the fir.server system property, not the SDK's own service; with it
		// unset, no request is made and the callback gets onFail with code -1.
		final String server = System.getProperty("fir.server");
		if (server == null) {
			post(main, callback, null, "no update server set", -1, null);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(server + "apps/latest/" + sContext.getPackageName() + "?api_token="
							+ URLEncoder.encode(apiToken, "UTF-8"));
					conn = (HttpURLConnection) url.openConnection();
					int code = conn.getResponseCode();
					if (code != 200) {
						post(main, callback, null, "HTTP " + code, code, null);
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					JSONObject json = new JSONObject(out.toString("UTF-8"));
					AppVersion version = new AppVersion(json.optString("versionName"), json.optInt("versionCode"),
							json.optString("changeLog"), json.optString("updateUrl"));
					post(main, callback, version, null, 0, null);
				} catch (Exception e) {
					post(main, callback, null, null, 0, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private static void post(Handler main, final VersionCheckCallback callback, final AppVersion version,
			final String failReason, final int code, final Exception error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (version != null) {
					callback.onSuccess(version, false);
				} else if (error != null) {
					callback.onError(error);
				} else {
					callback.onFail(failReason, code);
				}
				callback.onFinish();
			}
		});
	}
}
