/*
 * Process-wide entry point. onCreate stores the application context in a static field, and the
 * static helpers read it, so they can only be used after onCreate has run. The class also holds
 * the shared AnchorInfo and forwards update calls to it. Each saved setting (account, password,
 * live options, switches, room title) is passed straight through to the SettingHelper singleton.
 * isRootSystem probes for an su binary once and caches the answer for the rest of the process.
 */
package com.ralvalor.anchortooldemo;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import im.fir.sdk.FIR;

import java.io.File;

import org.json.JSONObject;

public class AnchorToolApplication extends Application{
	public static Context mContext;
	/**
	 * Base address that request paths are appended to, as in the bean log request.
	 */
	public static String RALVALOR_REQUEST_HTTP = "https://www.ralvalor.tv/";
	private boolean isDebug = false;
	/**
	 * Shared anchor state. It must be assigned before the static update methods run, since they
	 * call into it directly and would throw NullPointerException on null.
	 */
	public static AnchorInfo anchorInfo;
	private static final int kSystemRootStateUnknown = -1;
	private static final int kSystemRootStateDisable = 0;
	private static final int kSystemRootStateEnable = 1;
	/**
	 * Cache for isRootSystem: it starts unknown, and the first call sets it to enabled or
	 * disabled.
	 */
	private static int systemRootState = kSystemRootStateUnknown;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		FIR.init(mContext);
		// Logcat capture starts only when isDebug is true.
		if(isDebug) {
			LogcatHelper_New.getInstance(mContext).start();
		}
	}
	/**
	 * 根据dip到px
	 */
	public static int dip2px(float dpValue) {
		// Adding 0.5 before truncation rounds to the nearest pixel for positive values: 10dp at
		// density 1.5 is 15.0 + 0.5, truncated to 15, and 10.5dp gives 16.25, truncated to 16.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 根据px到dip
	 */
	public static int px2dip(float pxValue) {
		// Inverse of dip2px with the same rounding: 31px at density 1.5 is 20.67 + 0.5, truncated
		// to 21.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	public static AnchorInfo getAnchorInfo() {
		return anchorInfo;
	}
	
	public static void updateChatRoomInfo(JSONObject jsonObject) {
		anchorInfo.updateChatRoomInfo(jsonObject);
	}
	
	public static void updateLoginAnchorInfo(JSONObject jsonObject) {
		anchorInfo.updateLoginAnchorInfo(jsonObject);
	}
	/**
	 * 设置直播流
	 */
	public static void setLiveStream(JSONObject jsonObject) {
		anchorInfo.setLiveStream(jsonObject);
	}
	
	public static String getScreenLive() {
		return SettingHelper.getInstance().getScreenLive();
	}
	
	public static void saveScreenLive(String state) {
		SettingHelper.getInstance().saveScreenLive(state);
	}
	/**
	 * 获取当前直播方式
	 */
	public static String getLiveWay() {
		return SettingHelper.getInstance().getLiveWay();
	}
	/**
	 * 保存当前直播方式
	 */
	public static void saveLiveWay(String state) {
		SettingHelper.getInstance().saveLiveWay(state);
	}
	
	/**
	 * 获取当前推流清晰度
	 */
	public static String getLiveDefinition() {
		return SettingHelper.getInstance().getLiveDefinition();
	}
	/**
	 * 保存当前推流清晰度
	 */
	public static void saveLiveDefinition(String state) {
		SettingHelper.getInstance().saveLiveDefinition(state);
	}
	
	public static String getAccount() {
		return SettingHelper.getInstance().getAccount();
	}
	
	public static void saveAccount(String account) {
		SettingHelper.getInstance().saveAccount(account);
	}
	
	public static String getPassword() {
		return SettingHelper.getInstance().getPassword();
	}
	
	public static void savePassword(String password) {
		SettingHelper.getInstance().savePassword(password);
	}
	
	public static void saveLoginInfoString(String infoString) {
		SettingHelper.getInstance().saveLoginInfoString(infoString);
	}
	
	public static String getLoginInfoString() {
		return SettingHelper.getInstance().getLoginInfoString();
	}
	
	public static String getChatSwitch() {
		return SettingHelper.getInstance().getChatSwitch();
	}
	
	public static void saveChatSwitch(String chatSwitch) {
		SettingHelper.getInstance().saveChatSwitch(chatSwitch);
	}
	public static String getGiftSwitch() {
		return SettingHelper.getInstance().getGiftSwitch();
	}
	
	public static void saveGiftSwitch(String giftSwitch) {
		 SettingHelper.getInstance().saveGiftSwitch(giftSwitch);
	}
	public static String getPushSwitch() {
		return SettingHelper.getInstance().getPushSwitch();
	}
	public static void savePushSwitch(String pushSwitch) {
		SettingHelper.getInstance().savePushSwitch(pushSwitch);
	}
	
	public static void saveLiveRoomTitle(String liveRoomTitle) {
		SettingHelper.getInstance().saveLiveRoomTitle(liveRoomTitle);
	}
	
	public static String getLiveRoomTitle() {
		return SettingHelper.getInstance().getLiveRoomTitle();
	}
	
	public static boolean isRootSystem() {
		// The file system is searched only while the cached state is unknown; later calls answer
		// straight from systemRootState.
		if(systemRootState == kSystemRootStateEnable) {
			return true;
		} else if(systemRootState == kSystemRootStateDisable){
			return false;
		}
		File f = null;
		final String kSuSearchPaths[] = { "/system/bin/", "/system/xbin/",
				"/system/sbin/",
				"/sbin/", "/vendor/bin/" };
		try {
			// Looks for a file named su in five system binary directories, and the first hit stops
			// the search and caches the positive answer.
			for (int i = 0; i < kSuSearchPaths.length; i++) {
				f = new File(kSuSearchPaths[i] + "su");
				if (f.exists()) {
					systemRootState = kSystemRootStateEnable;
					return true;
				}
			}
		} catch (Exception e) {
		}
		// Reached when no directory holds su or probing threw, for example on a denied file check.
		// The negative answer is cached too, so it is never rechecked in this process.
		systemRootState = kSystemRootStateDisable;
		return false;

}
}
