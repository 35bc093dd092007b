/*
 * Keeps item counts and the product catalog in the local DB and reconciles them with the server.
 * init runs syncItems once on a background thread and records the outcome the way Init does.
 * setItemCount and addItemCount change counts locally and mark them unsent. sendItems pushes all
 * unsent counts and marks each one sent only if it did not change in the meantime. The remaining
 * methods open a DB per call and read or write one table.
 */
package net.dravivan.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アイテムストア（所持数、商品カタログ、アクティブアイテム）
 */
final class ItemStore {
	/**
	 * _LOCK guards the one-time init; _SEND_LOCK stops two sends from reading the same unsent rows
	 * at once.
	 */
	private static final Object _LOCK = new Object();
	private static final Object _SEND_LOCK = new Object();

	static AppC.Status sStatus = AppC.Status.NONE;

	/*
	 * 初期化: カタログとユーザの所持数をサーバから同期
	 */
	void init(final Context context, final AppC.OnInitListener listener) {
		synchronized (_LOCK) {
			if (sStatus != AppC.Status.NONE) {
				listener.onStarted(sStatus);
			} else {
				sStatus = AppC.Status.LOADING;

				// 非同期実行
				Utils.connThread(new Runnable() {
					@Override
					public void run() {
						try {
							sStatus = syncItems(context) ? AppC.Status.SUCCESS : AppC.Status.FAILURE;
						} catch (Exception ex) {
							sStatus = AppC.Status.FAILURE;
						}
						listener.onStarted(sStatus);
					}
				});
			}
		}
	}

	/**
	 * サーバのカタログと所持数をローカルに同期（未送信の所持数はローカルを残す）
	 */
	boolean syncItems(Context context) throws Exception {
		// Runs on the caller's thread; init calls it from a background thread.
		JSONObject jsonRes = Http.get(Const.API_ITEMS_GETS);
		if (jsonRes == null || !jsonRes.getString("result").equals("success")) {
			return false;
		}
		DB db = new DB(context);
		HashMap<String, String> names = new HashMap<String, String>();
		for (ItemCategory category : ItemCategory.toEntities(jsonRes.getJSONArray("categories"))) {
			names.put(category.categoryKey, category.name);
			for (ItemPurchase item : category.items) {
				db.storeItemPurchase(item);
			}
		}
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		JSONArray jsons = jsonRes.getJSONArray("items");
		for (int i = 0; i < jsons.length(); i++) {
			counts.put(jsons.getJSONObject(i).getString("key"), jsons.getJSONObject(i).getInt("count"));
		}
		// The keys to update are the union of catalog categories and server counts.
		HashSet<String> keys = new HashSet<String>(names.keySet());
		keys.addAll(counts.keySet());
		HashSet<String> pending = new HashSet<String>();
		for (ItemInfo item : db.getItemsByNotSync()) {
			pending.add(item.key);
		}
		// Example: categories {a: Gold}, server counts {a: 3, b: 1}, and a local unsent row b with
		// count 5. a is stored as Gold, 3, state 1. b keeps count 5, state 0 and its local name.
		// Local rows whose key the server does not mention are left untouched.
		for (String key : keys) {
			ItemInfo local = db.findItemByKey(key);
			// The catalog name wins; otherwise the local name is kept, or empty for a new key.
			String name = names.containsKey(key) ? names.get(key) : local == null ? "" : local.name;
			if (pending.contains(key)) {
				// local is never null here, because pending was built from rows in the same table.
				local.name = name;
				db.storeItem(local, 0);
			} else {
				db.storeItem(new ItemInfo(key, name, counts.containsKey(key) ? counts.get(key) : 0), 1);
			}
		}
		return true;
	}

	/**
	 * 未送信の所持数をサーバに送信（一度に一つずつ、その時点の所持数を送る）
	 */
	void sendItems(final Context context) {
		// Without a token from Init nothing is sent, and the rows stay unsent.
		if (TextUtils.isEmpty(Preference.getToken(context))) {
			return;
		}

		// 非同期実行
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				synchronized (_SEND_LOCK) {
					try {
						DB db = new DB(context);
						ArrayList<ItemInfo> items = db.getItemsByNotSync();
						if (items.isEmpty()) {
							return;
						}
						JSONArray jsons = new JSONArray();
						for (ItemInfo item : items) {
							jsons.put(new JSONObject().put("key", item.key).put("count", item.count));
						}
						// All unsent rows go in one request. On any other reply, or on an
						// exception, they stay at state 0 for the next call.
						JSONObject jsonRes = Http.put(Const.API_ITEMS_PUTS, new JSONObject().put("items", jsons));
						if (jsonRes != null && jsonRes.getString("result").equals("success")) {
							for (ItemInfo item : items) {
								db.storeItemSent(item);
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	void createActiveItem(Context context, ItemActive item) {
		new DB(context).createActiveItem(item);
	}

	ArrayList<ItemActive> getActiveCategories(Context context) {
		return new DB(context).getActiveItems();
	}

	int addItemCount(Context context, String key, int num, boolean send) {
		// Example: a count of 3 with num -1 stores 2. A missing key starts from 0, and the sum is
		// plain int addition, so it wraps on overflow.
		return setItemCount(context, key, getItemCount(context, key) + num, send);
	}

	/**
	 * Always stores the row as unsent, even when send is false, so a later sendItems picks it up.
	 * Returns num rather than a value read back from the DB.
	 */
	int setItemCount(Context context, String key, int num, boolean send) {
		DB db = new DB(context);
		ItemInfo item = db.findItemByKey(key);
		if (item == null) {
			// A key seen for the first time gets an empty name until syncItems supplies one.
			item = new ItemInfo(key, "", 0);
		}
		item.count = num;
		db.storeItem(item, 0);
		if (send) {
			sendItems(context);
		}
		return num;
	}

	int getItemCount(Context context, String key) {
		ItemInfo item = getItem(context, key);
		return item == null ? 0 : item.count;
	}

	ItemInfo getItem(Context context, String key) {
		return new DB(context).findItemByKey(key);
	}

	ArrayList<ItemInfo> getItems(Context context) {
		return new DB(context).getItems();
	}

	void removeItems(Context context) {
		new DB(context).removeItems();
	}

	ItemPurchase getItemPurchase(Context context, String productId) {
		return new DB(context).findItemPurchaseByProductId(productId);
	}

	/**
	 * 購入操作のログを送信
	 */
	void sendLog(String type, ItemPurchase itemPurchase) {
		// A product that was not found in the catalog sends nothing.
		if (itemPurchase == null) {
			return;
		}
		try {
			// Runs on the caller's thread and ignores both the reply and any error.
			Http.post(Const.API_ITEMS_LOG, new JSONObject().put("type", type).put("productId", itemPurchase.productId));
		} catch (Exception ex) {
		}
	}
}
