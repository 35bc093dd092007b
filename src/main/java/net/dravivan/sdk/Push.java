/*
 * Registers the device's push token with the server. register guards a static status under a lock,
 * and only while the stored GCM status is "0" does it take the saved token, or else
 * FirebaseInstanceId's, and pass it to registerDevice. registerDevice saves the token with status
 * "0" before posting and changes the status to "1" only on a "success" result, so after a failed
 * attempt the next first register tries again.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public final class Push {
	static AppC.Status sStatus;
	private static final Object _LOCK = new Object();

	private AsyncTask<Void, Void, Void> mRegisterTask;

	/**
	 * Calls made while the status is LOADING or after SUCCESS only report the current status.
	 */
	void register(final Context context, AppC.OnInitListener onInitListener) {
		synchronized (_LOCK) {
			if (sStatus == null || sStatus == AppC.Status.NONE) {
				sStatus = AppC.Status.LOADING;

				// 初回時のみ
				if (Preference.getGCMStatus(context).equals("0")) {
					// deviceid取得
					String token = Preference.getDeviceToken(context);
					if (TextUtils.isEmpty(token)) {
						token = FirebaseInstanceId.getInstance().getToken();
					}
					if (!TextUtils.isEmpty(token)) {
						registerDevice(context, token);
					}
				}

				sStatus = AppC.Status.SUCCESS;
				onInitListener.onStarted(sStatus);
			} else {
				onInitListener.onStarted(sStatus);
			}
		}
	}

	/**
	 * サーバにデバイスIDを登録
	 */
	public void registerDevice(Context context, final String token) {
		Preference.setGCMStatus(context, "0");
		Preference.setDeviceToken(context, token);
		// 登録
		try {
			JSONObject req = new JSONObject();
			req.put("token", token);

			JSONObject jsonRes = Http.post(Const.API_PUSH_DEVICE, req);
			if (null != jsonRes) {
				try {
					// login status
					String status = jsonRes.getString("result");
					if (status.equals("success")) {
						Preference.setGCMStatus(context, "1");
						Log.d("appc", "device token registered");
					}
				} catch (Exception e) {
					Preference.setGCMStatus(context, "0");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Preference.setGCMStatus(context, "0");
		}
	}
}
