/*
 * Stores the SDK's string and int settings in one private SharedPreferences file, with a getter
 * and setter for each. Every getter falls back to a default when the key is absent, mostly an
 * empty string, which Init and ItemStore treat as not set. Every setter uses commit, so the value
 * is written before the call returns.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * SDKの設定値（SharedPreferences）
 */
final class Preference {
	/**
	 * File name shared by every key below; changing it would leave all saved values behind.
	 */
	private static final String NAME = "net.dravivan.sdk";

	/**
	 * Looked up on each call; the platform returns the same instance for the same name.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	private static void set(Context context, String key, String value) {
		// Blocks the calling thread until the write finishes; the boolean result of commit is
		// ignored.
		prefs(context).edit().putString(key, value).commit();
	}

	static String getMediaKey(Context context) {
		return get(context, "MediaKey", "");
	}

	static void setMediaKey(Context context, String value) {
		set(context, "MediaKey", value);
	}

	static String getToken(Context context) {
		// Empty until Init stores the server's token; Init and ItemStore.sendItems check whether
		// it is empty.
		return get(context, "Token", "");
	}

	static void setToken(Context context, String value) {
		set(context, "Token", value);
	}

	static String getUserId(Context context) {
		return get(context, "UserId", "");
	}

	static void setUserId(Context context, String value) {
		set(context, "UserId", value);
	}

	static String getInquiryKey(Context context) {
		return get(context, "InquiryKey", "");
	}

	static void setInquiryKey(Context context, String value) {
		set(context, "InquiryKey", value);
	}

	static String getDeviceToken(Context context) {
		return get(context, "DeviceToken", "");
	}

	static void setDeviceToken(Context context, String value) {
		set(context, "DeviceToken", value);
	}

	static String getGCMStatus(Context context) {
		// Defaults to "0" rather than an empty string.
		return get(context, "GCMStatus", "0");
	}

	static void setGCMStatus(Context context, String value) {
		set(context, "GCMStatus", value);
	}

	/**
	 * Reads the "GCMActivity" key that setGCMActivity writes; PushReceiver uses it as the class
	 * name of the activity to open.
	 */
	static String getGCMActiviry(Context context) {
		return get(context, "GCMActivity", "");
	}

	static void setGCMActivity(Context context, String value) {
		set(context, "GCMActivity", value);
	}

	static int getGCMIconId(Context context) {
		// 0 means no icon was set, and PushReceiver then uses the app icon.
		return prefs(context).getInt("GCMIconId", 0);
	}

	static void setGCMIconId(Context context, int value) {
		prefs(context).edit().putInt("GCMIconId", value).commit();
	}

	static String getNotificationChannelId(Context context) {
		// Empty until PushReceiver creates the channel, which it does only while this is empty.
		return get(context, "NotificationChannelId", "");
	}

	static void setNotificationChannelId(Context context, String value) {
		set(context, "NotificationChannelId", value);
	}

	static String getNotificationChannelName(Context context) {
		return get(context, "NotificationChannelName", "");
	}

	static void setNotificationChannelName(Context context, String value) {
		set(context, "NotificationChannelName", value);
	}

	static String getPushParam(Context context) {
		return get(context, "PushParam", "");
	}

	static void setPushParam(Context context, String value) {
		set(context, "PushParam", value);
	}

	static void clearPushParam(Context context) {
		// Removes the key, so getPushParam returns the empty default afterward.
		prefs(context).edit().remove("PushParam").commit();
	}

	/**
	 * ライセンスキーが保存されている場合のみtrue（SDKはキーを書き込まない）
	 */
	static boolean isLicenseKey(Context context) {
		// A stored empty value counts as no key.
		return !TextUtils.isEmpty(get(context, "LicenseKey", ""));
	}
}
