/*
 * Holds one data store entry and converts lists of entries to and from JSON arrays. toJsons writes
 * key, value and ver, and toDatas reads the same fields and marks every entry as sent.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * データストアの1件（state 0:未送信 1:送信済み）
 */
public final class Data {
	public String key;
	public String value;
	public int ver;
	public int state;

	/**
	 * New entries start at version 0 and unsent.
	 */
	public Data(String key, String value) {
		this(key, value, 0, 0);
	}

	public Data(String key, String value, int ver, int state) {
		this.key = key;
		this.value = value;
		this.ver = ver;
		this.state = state;
	}

	public static JSONArray toJsons(ArrayList<Data> datas) throws JSONException {
		JSONArray jsons = new JSONArray();
		for (Data data : datas) {
			jsons.put(new JSONObject().put("key", data.key).put("value", data.value).put("ver", data.ver));
		}
		return jsons;
	}

	public static ArrayList<Data> toDatas(JSONArray jsons) throws JSONException {
		ArrayList<Data> datas = new ArrayList<Data>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			// state is 1 because these rows come from the server.
			datas.add(new Data(json.getString("key"), json.getString("value"), json.getInt("ver"), 1));
		}
		return datas;
	}
}
