/*
 * onStartCommand picks where the file goes and hands the download to a new thread. download
 * streams the response body into that file and reports whether it worked, and the installer starts
 * only on success. The service stops itself after either outcome and is not restarted if it is
 * killed.
 */
package com.ralvalor.anchortooldemo;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK named by the "url" extra and opens the package installer on it.
 */
public class VersionUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		// getExternalFilesDir returns null when external storage is unavailable, so internal app
		// files are used instead.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		final File apk = new File(dir, "anchortool_" + intent.getStringExtra("versionName") + ".apk");
		// The network read runs on its own thread, because Android forbids network I/O on the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				if (download(url, apk)) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	private boolean download(String url, File apk) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 counts as a failure, and no file is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file is removed.
			apk.delete();
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
