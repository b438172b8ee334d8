// Stand-in for the update-check SDK's release record (im.fir.sdk), written from its callers.
package im.fir.sdk.version;

public class AppVersion {
	private final String versionName;
	private final int versionCode;
	private final String changeLog;
	private final String updateUrl;

	public AppVersion(String versionName, int versionCode, String changeLog, String updateUrl) {
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.changeLog = changeLog;
		this.updateUrl = updateUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
}
