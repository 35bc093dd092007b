/*
 * Wraps one SQLite database that the whole app shares. The constructor opens or reuses a static
 * helper, and each method runs a single query, insert, update or delete on one of four tables.
 * Instances only hold the writable handle, and ItemStore creates one per call. The items table has
 * a sync state: ItemStore sets it to 0 on local changes and to 1 once the server has accepted the
 * count.
 */
package net.dravivan.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

/**
 * SDKのローカルDB（データストア、アイテム所持数、商品カタログ、アクティブアイテム）
 */
final class DB {
	/**
	 * Application context the shared helper was built for; a different context replaces the
	 * helper.
	 */
	private static Context sApp;
	private static SQLiteOpenHelper sHelper;

	/**
	 * Writable handle from the shared helper, so every instance for the same application uses one
	 * connection.
	 */
	private final SQLiteDatabase db;

	/**
	 * The check, the replacement and getWritableDatabase all run under the class lock, so two
	 * threads cannot build two helpers. Example: a second DB for the same app skips the if and
	 * reuses the helper. A DB for another application context first closes the old helper, which
	 * also closes handles that earlier instances still hold.
	 */
	DB(Context context) {
		Context app = context.getApplicationContext();
		synchronized (DB.class) {
			// 接続はアプリで一つを共有
			if (sHelper == null || sApp != app) {
				if (sHelper != null) {
					sHelper.close();
				}
				sApp = app;
				sHelper = new SQLiteOpenHelper(app, "dravivan_sdk.db", null, 1) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						db.execSQL("CREATE TABLE datas (key TEXT PRIMARY KEY, value TEXT, ver INTEGER, state INTEGER)");
						db.execSQL("CREATE TABLE items (key TEXT PRIMARY KEY, name TEXT, count INTEGER, state INTEGER)");
						db.execSQL("CREATE TABLE item_purchases (product_id TEXT PRIMARY KEY, category_key TEXT,"
								+ " product_type TEXT, item_count INTEGER, price TEXT)");
						// The composite key lets one key hold several item_id values while each
						// pair is stored only once.
						db.execSQL("CREATE TABLE active_items (key TEXT, item_id TEXT, PRIMARY KEY (key, item_id))");
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					}
				};
			}
			db = sHelper.getWritableDatabase();
		}
	}

	// datas //////////////////////////////////////////////////////////////////////////

	Data findDataByKey(String key) {
		// key is the primary key, so the list has at most one row; the result is null when there
		// is none.
		ArrayList<Data> datas = queryDatas("key = ?", key);
		return datas.isEmpty() ? null : datas.get(0);
	}

	ArrayList<Data> getDatas() {
		return queryDatas(null);
	}

	/**
	 * Rows with state 0, meaning not yet sent.
	 */
	ArrayList<Data> getDatasByNotSync() {
		return queryDatas("state = 0");
	}

	/**
	 * Same as storeData: a row with the same key is replaced.
	 */
	void createData(Data data) {
		storeData(data);
	}

	void storeData(Data data) {
		ContentValues values = new ContentValues();
		values.put("key", data.key);
		values.put("value", data.value);
		values.put("ver", data.ver);
		values.put("state", data.state);
		// CONFLICT_REPLACE makes this an upsert on key that overwrites value, ver and state
		// together.
		db.insertWithOnConflict("datas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	void removeDatas() {
		db.delete("datas", null, null);
	}

	private ArrayList<Data> queryDatas(String selection, String... args) {
		ArrayList<Data> datas = new ArrayList<Data>();
		Cursor c = db.query("datas", new String[] { "key", "value", "ver", "state" }, selection, args, null, null, null);
		while (c.moveToNext()) {
			datas.add(new Data(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3)));
		}
		c.close();
		return datas;
	}

	// items (ユーザの所持数 state 0:未送信 1:送信済み) ////////////////////////////////////

	ItemInfo findItemByKey(String key) {
		// Null when no row has the key; ItemStore.getItemCount turns that into a count of 0.
		ArrayList<ItemInfo> items = queryItems("key = ?", key);
		return items.isEmpty() ? null : items.get(0);
	}

	ArrayList<ItemInfo> getItems() {
		return queryItems(null);
	}

	ArrayList<ItemInfo> getItemsByNotSync() {
		return queryItems("state = 0");
	}

	/**
	 * The state comes from the argument, not from the item. A row with the same key is replaced
	 * whole, name included.
	 */
	void storeItem(ItemInfo item, int state) {
		ContentValues values = new ContentValues();
		values.put("key", item.key);
		values.put("name", item.name);
		values.put("count", item.count);
		values.put("state", state);
		db.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 送信済みにする（送信後に所持数が変わっていれば未送信のまま）
	 */
	void storeItemSent(ItemInfo item) {
		ContentValues values = new ContentValues();
		values.put("state", 1);
		// The count in the WHERE clause makes this a compare-and-set. If setItemCount changed the
		// row after it was read for sending, no row matches, and the row stays at state 0 for the
		// next send.
		db.update("items", values, "key = ? AND count = ?", new String[] { item.key, String.valueOf(item.count) });
	}

	void removeItems() {
		db.delete("items", null, null);
	}

	private ArrayList<ItemInfo> queryItems(String selection, String... args) {
		ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
		// Sorted by key. state is not read back, so each ItemInfo carries only name and count.
		Cursor c = db.query("items", new String[] { "key", "name", "count" }, selection, args, null, null, "key");
		while (c.moveToNext()) {
			items.add(new ItemInfo(c.getString(0), c.getString(1), c.getInt(2)));
		}
		c.close();
		return items;
	}

	// item_purchases (商品カタログ) ////////////////////////////////////////////////////

	ArrayList<ItemPurchase> findItemPurchaseAll() {
		return queryItemPurchases(null);
	}

	ItemPurchase findItemPurchaseByProductId(String productId) {
		ArrayList<ItemPurchase> items = queryItemPurchases("product_id = ?", productId);
		return items.isEmpty() ? null : items.get(0);
	}

	void storeItemPurchase(ItemPurchase item) {
		ContentValues values = new ContentValues();
		values.put("product_id", item.productId);
		values.put("category_key", item.categoryKey);
		values.put("product_type", item.productType);
		values.put("item_count", item.itemCount);
		values.put("price", item.price);
		db.insertWithOnConflict("item_purchases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private ArrayList<ItemPurchase> queryItemPurchases(String selection, String... args) {
		ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
		Cursor c = db.query("item_purchases",
				new String[] { "product_id", "category_key", "product_type", "item_count", "price" }, selection, args,
				null, null, "product_id");
		while (c.moveToNext()) {
			ItemPurchase item = new ItemPurchase();
			item.productId = c.getString(0);
			item.categoryKey = c.getString(1);
			item.productType = c.getString(2);
			item.itemCount = c.getInt(3);
			item.price = c.getString(4);
			items.add(item);
		}
		c.close();
		return items;
	}

	// active_items ////////////////////////////////////////////////////////////////////

	void createActiveItem(ItemActive item) {
		ContentValues values = new ContentValues();
		values.put("key", item.key);
		values.put("item_id", item.itemId);
		// CONFLICT_IGNORE keeps an existing (key, item_id) pair, so adding the same pair twice
		// does nothing.
		db.insertWithOnConflict("active_items", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	ArrayList<ItemActive> getActiveItems() {
		ArrayList<ItemActive> items = new ArrayList<ItemActive>();
		// No ordering is requested, so rows come back in SQLite's own order.
		Cursor c = db.query("active_items", new String[] { "key", "item_id" }, null, null, null, null, null);
		while (c.moveToNext()) {
			items.add(new ItemActive(c.getString(0), c.getString(1)));
		}
		c.close();
		return items;
	}
}
