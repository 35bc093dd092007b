/*
 * Keeps key/value records in a local DB and reconciles them with a server. init runs a download
 * through syncDatas, guarded by a shared status. setData marks a record as changed, and sendDatas
 * uploads pending records. When the server reports failure, sendDatas falls back to a download.
 * Downloads settle conflicts by version: the server value replaces the local one only when its
 * version is higher.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * データストア
 *
 */
final class DataStore {
	/*
	 * ロックオブジェクト
	 */
	private static final Object _LOCK = new Object();
	
	/**
	 * Shared by all instances. Once it leaves NONE, init reports it instead of syncing again,
	 * until AppC sets it back to NONE.
	 */
	static AppC.Status sStatus = AppC.Status.NONE;

	/*
	 * 初期化
	 */
	void init(final Context context, final AppC.OnInitListener listener) {
		synchronized (_LOCK) {
			// A call while a sync is running gets LOADING at once, and a call after a failure gets
			// FAILURE, with no retry.
			if (sStatus != AppC.Status.NONE) {
				listener.onStarted(sStatus);
			} else {
				// Set under the lock before the sync starts, so concurrent calls cannot start a
				// second sync.
				sStatus = AppC.Status.LOADING;

				// 非同期実行
				Utils.connThread(new Runnable() {
					@Override
					public void run() {
						try {
							// データ同期
							boolean checked = syncDatas(context);
							if (checked) { // 成功
								sStatus = AppC.Status.SUCCESS;
								listener.onStarted(sStatus);
							} else { // 失敗
								sStatus = AppC.Status.FAILURE;
								listener.onStarted(sStatus);
							}
						} catch (Exception ex) { // 失敗
							sStatus = AppC.Status.FAILURE;
							listener.onStarted(sStatus);
						}
					}
				});
			}
		}
	}

	/**
	 * レコード取得
	 */
	Data getData(Context context, String key) {
		DB db = new DB(context);
		return db.findDataByKey(key);
	}

	/**
	 * データ一覧取得
	 */
	ArrayList<Data> getDatas(Context context) {
		DB db = new DB(context);
		return db.getDatas();
	}

	/**
	 * レコード保存
	 */
	void setData(Context context, String key, String value) {
		// A new key gets a fresh record. An existing record keeps its version and gets state 0,
		// which sendDatas changes to 1 after a successful upload.
		DB db = new DB(context);

		// データ
		Data data = db.findDataByKey(key);
		if (data == null) {
			data = new Data(key, value);
			db.createData(data);
		} else {
			data.value = value;
			data.state = 0;
			db.storeData(data);
		}
	}

	/**
	 * ローカルのデータをサーバに送信
	 */
	void sendDatas(Context context) {
		sendDatas(context, false);
	}

	/**
	 * ローカルのデータをサーバに送信
	 */
	void sendDatas(final Context context, boolean retry) {
		DB db = new DB(context);

		// 未送信のデータがなければ処理なし
		final ArrayList<Data> datas = db.getDatasByNotSync();
		// Returns without a request when nothing is pending. With no token, pending records stay
		// pending for a later call.
		if (datas == null || datas.isEmpty()) {
			return;
		}

		String token = Preference.getToken(context);
		if (!TextUtils.isEmpty(token)) {

			// 非同期実行
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonReq = new JSONObject();
					try {
						JSONArray jsons = Data.toJsons(datas);
						jsonReq.put("datastores", jsons);
					} catch (Exception ex) {
					}

					JSONObject jsonRes = null;
					try {
						jsonRes = Http.put(Const.API_DATAS_PUTS, jsonReq);
					} catch (Exception ex) {
					}

					if (jsonRes != null) {
						try {
							String result = jsonRes.getString("result");
							switch (result) {
							case "success": // 成功
								for (Data data : datas) {
									// A successful upload marks every sent record as synced. A
									// version of 0 becomes 1, and other versions are kept; ver 3
									// stays 3.
									data.ver = data.ver == 0 ? 1 : data.ver;
									data.state = 1;
									db.storeData(data);
								}
								break;

							case "failure": // 失敗
								// データ集約
								syncDatas(context);
								break;

							default:
								break;
							}
						} catch (Exception ex) {
						}
					}
				}
			});
		}
	}

	/**
	 * サーバのデータをローカルに同期
	 */
	boolean syncDatas(Context context) {
		// Returns false when the request fails, the result is not success, or parsing throws.
		boolean success = true;
		JSONObject jsonRes = null;

		try {
			jsonRes = Http.get(Const.API_DATAS_GETS);
		} catch (Exception ex) {
		}

		JSONArray jsons;
		try {
			if (jsonRes != null) {
				String result = jsonRes.getString("result");
				if (result.equals("success")) { // 成功
					jsons = jsonRes.getJSONArray("datastores");
					ArrayList<Data> datas = Data.toDatas(jsons);
					DB db = new DB(context);

					Data local;
					// Server records missing locally are created with the server version and state
					// 1. Example: server ver 2 over local ver 1 replaces the local value and marks
					// it synced. With equal versions the local record is kept, including any
					// unsent change.
					for (Data data : datas) {
						// ローカル取得
						local = db.findDataByKey(data.key);
						// ローカル未登録の場合保存
						if (local == null) {
							// DBに新規データを保存
							db.createData(new Data(data.key, data.value, data.ver,
									1));

						} else {
							// サーバの方が大きい場合クライアントを改定
							if (data.ver > local.ver) {
								// ローカル値にサーバの値代入
								local.value = data.value;
								local.ver = data.ver;
								local.state = 1;
								db.storeData(local);
							}
						}
					}
				} else { // 失敗
					success = false;
				}
			} else { // 失敗
				success = false;
			}
		} catch (Exception ex) {
			success = false;
		}
		return success;
	}

	/**
	 * ローカル（DB）のデータを削除
	 */
	void removeDatas(Context context) {
		DB db = new DB(context);
		db.removeDatas();
	}

}
