/*
 * Registers the device with the server once per process and records the outcome in sStatus. exec
 * lets only the first caller start the background request. register posts the media key and any
 * saved token. On a successful reply it stores the returned token, user ID and inquiry key.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * サーバへの登録（トークン、ユーザID、問い合わせキーの取得）
 */
final class Init {
	private static final Object _LOCK = new Object();

	/**
	 * Moves from NONE to LOADING, then to SUCCESS or FAILURE; nothing here resets it.
	 */
	static AppC.Status sStatus = AppC.Status.NONE;

	void exec(final Context context, final AppC.OnInitListener listener) {
		synchronized (_LOCK) {
			if (sStatus != AppC.Status.NONE) {
				// A caller that arrives while the request is running is told LOADING at once, on
				// its own thread, and gets no later callback.
				listener.onStarted(sStatus);
			} else {
				sStatus = AppC.Status.LOADING;

				// 非同期実行
				Utils.connThread(new Runnable() {
					@Override
					public void run() {
						try {
							sStatus = register(context) ? AppC.Status.SUCCESS : AppC.Status.FAILURE;
						} catch (Exception ex) {
							sStatus = AppC.Status.FAILURE;
						}
						listener.onStarted(sStatus);
					}
				});
			}
		}
	}

	private boolean register(Context context) throws Exception {
		JSONObject req = new JSONObject();
		req.put("media_key", Preference.getMediaKey(context));
		String token = Preference.getToken(context);
		if (!TextUtils.isEmpty(token)) {
			req.put("token", token);
		}

		JSONObject res = Http.post(Const.API_INIT, req);
		// A missing field makes getString throw, and exec turns that into FAILURE.
		if (res == null || !res.getString("result").equals("success")) {
			return false;
		}
		Preference.setToken(context, res.getString("token"));
		Preference.setUserId(context, res.getString("user_id"));
		Preference.setInquiryKey(context, res.getString("inquiry_key"));
		return true;
	}
}
