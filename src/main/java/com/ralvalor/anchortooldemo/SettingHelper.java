/*
 * Wraps the private "Setting" SharedPreferences in a lazily created singleton, with one getter and
 * one saver per key. Each getter supplies its own default when the key is absent, and each saver
 * writes through commit(), which stores the value synchronously before returning. getInstance
 * builds the instance from AnchorToolApplication.mContext, so that context must already be
 * non-null at the first call. After that, every caller shares the same preferences object.
 */
package com.ralvalor.anchortooldemo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置类
 */
public class SettingHelper {

    /**
     * These key strings are the names stored in the preferences file; renaming one leaves
     * previously saved values under the old name, where the getters no longer find them.
     */
    public final static String KEY_SCREEN_LIVE = "screen";
    public final static String KEY_LIVE_WAY = "liveWay";
    public final static String KEY_DEFINITION = "definition";
    public final static String KEY_ACCOUNT = "account";
    public final static String KEY_PASSWORD = "password";
    public final static String KEY_USERTOKEN = "userToken";

    public final static String KEY_CHAT_SWITCH = "switch_chat";
    public final static String KEY_GIFT_SWITCH = "switch_gift";
    public final static String KEY_PUSH_SWITCH = "switch_push";

    public final static String KEY_ROOM_TITLE = "live_room_title";
    public final static String KEY_ROOM_INFO = "live_room_info";
    /**
     * Held for the life of the singleton; every accessor reads or writes through it.
     */
    private SharedPreferences mSetting = null;
    private static SettingHelper instance = null;

    private SettingHelper(Context context) {
        mSetting = context.getSharedPreferences("Setting",Context.MODE_PRIVATE);
    }
    /**
     * 获取SettingHelper实例
     */
    public static synchronized SettingHelper getInstance() {
        if (instance == null) {
            instance = new SettingHelper(AnchorToolApplication.mContext);
        }
        return instance;
    }

    /**
     * Returns the shared preferences object itself, so writes made through it bypass the typed
     * savers and their keys.
     */
    public SharedPreferences getSetting() {
        return mSetting;
    }

    public String getScreenLive() {
        // Returns "vScreen" until saveScreenLive stores something else.
        return mSetting.getString(KEY_SCREEN_LIVE, "vScreen");
    }

    public void saveScreenLive(String screenLive) {
        // commit() blocks until the write reaches storage. Its boolean result is ignored here and
        // in every other saver.
        mSetting.edit().putString(KEY_SCREEN_LIVE, screenLive).commit();
    }

    public String getLiveWay() {
        return mSetting.getString(KEY_LIVE_WAY, "camera");
    }

    public void saveLiveWay(String way) {
        mSetting.edit().putString(KEY_LIVE_WAY, way).commit();
    }

    public String getLiveDefinition() {
        return mSetting.getString(KEY_DEFINITION, "shd");
    }

    public void saveLiveDefinition(String definition) {
        mSetting.edit().putString(KEY_DEFINITION, definition).commit();
    }

    /**
     * 获取保存的用户账号
     */
    public String getAccount() {
        // An empty string means no account has been saved yet.
        return mSetting.getString(KEY_ACCOUNT, "");
    }
    /**
     * 登录成功后，保存用户的账号
     */
    public void saveAccount(String account) {
        mSetting.edit().putString(KEY_ACCOUNT, account).commit();
    }

    public String getPassword() {
        return mSetting.getString(KEY_PASSWORD, "");
    }

    public void savePassword(String password) {
        mSetting.edit().putString(KEY_PASSWORD, password).commit();
    }

    /**
     * 获取登录成功的返回数据
     */
    public String getUserToken() {
        return mSetting.getString(KEY_USERTOKEN, "");
    }
    /**
     * 保存登录成功的返回数据
     */
    public void saveUserToken(String userToken) {
        mSetting.edit().putString(KEY_USERTOKEN, userToken).commit();
    }
    /**
     * 聊天开关状态
     */
    public String getChatSwitch() {
        // The three switch states are plain strings that read "on" when never saved, and callers
        // compare whatever text they stored.
        return mSetting.getString(KEY_CHAT_SWITCH, "on");
    }

    public void saveChatSwitch(String state) {
        mSetting.edit().putString(KEY_CHAT_SWITCH, state).commit();
    }

    public String getGiftSwitch() {
        return mSetting.getString(KEY_GIFT_SWITCH, "on");
    }

    public void saveGiftSwitch(String state) {
        mSetting.edit().putString(KEY_GIFT_SWITCH, state).commit();
    }

    public String getPushSwitch() {
        return mSetting.getString(KEY_PUSH_SWITCH, "on");
    }

    public void savePushSwitch(String state) {
        mSetting.edit().putString(KEY_PUSH_SWITCH, state).commit();
    }

    public void saveLiveRoomTitle(String title) {
        mSetting.edit().putString(KEY_ROOM_TITLE, title).commit();
    }

    public String getLiveRoomTitle() {
        return mSetting.getString(KEY_ROOM_TITLE, "");

    }
    /**
     * 保存直播间信息字符串
     */
    public void saveLoginInfoString(String infoString) {
        // Saved under KEY_ROOM_INFO. getLoginInfoString reads the same key and returns an empty
        // string before the first save.
        mSetting.edit().putString(KEY_ROOM_INFO, infoString).commit();
    }
    /**
     * 读取保存的直播间信息字符串
     */
    public String getLoginInfoString() {
        return mSetting.getString(KEY_ROOM_INFO, "");

    }
}
