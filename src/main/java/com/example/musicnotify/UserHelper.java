/*
 * Keeps one string in the user_info preferences: setUserInfo replaces it and replies status true,
 * and getUserInfo parses it back as JSON under userInfo, giving {} when nothing was stored. Any
 * exception, including a stored string that is not JSON, turns into an error reply through
 * DownloadHelper.err.
 */
package com.example.musicnotify;

import android.content.Context;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class UserHelper {

    private static final String PREF_NAME = "user_info";
    private static final String KEY_USER = "user";

    private final Context context;

    public UserHelper(Context context) {
        this.context = context;
    }

    // 保存用户信息（整体替换之前保存的内容）
    public void setUserInfo(UZModuleContext mContext) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getUserInfo right after still reads the new value.
            prefs.edit().putString(KEY_USER, mContext.toString()).apply();
            JSONObject result = new JSONObject();
            result.put("status", true);
            mContext.success(result, false);
        } catch (Exception e) {
            DownloadHelper.err(mContext, "保存用户信息失败: " + e.getMessage());
        }
    }

    // 读取用户信息，未保存时为 {}
    public void getUserInfo(UZModuleContext mContext) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            JSONObject result = new JSONObject();
            result.put("status", true);
            result.put("userInfo", new JSONObject(prefs.getString(KEY_USER, "{}")));
            mContext.success(result, false);
        } catch (Exception e) {
            DownloadHelper.err(mContext, "读取用户信息失败: " + e.getMessage());
        }
    }
}
