/*
 * Describes one item-store product as five string and int fields and converts it to and from JSON.
 * setJson merges rather than replaces, so several JSON sources can be layered onto one object in
 * turn, each overriding only the fields it carries. toJson always writes all five fields back out.
 */
package net.dravivan.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテムストアの商品（productType 0:消費型 1:非消費型）
 */
public final class ItemPurchase {
	public String productId = "";
	public String categoryKey = "";
	public String productType = "0";
	public int itemCount;
	public String price = "";

	public ItemPurchase() {
	}

	/**
	 * カタログまたは課金の商品情報（SkuDetails）のJSONの値を設定
	 */
	public void setJson(JSONObject json) {
		// Each optX call falls back to the field's current value, so a key missing from this JSON
		// keeps what the default or an earlier call set; for example {"price":"$0.99"} changes
		// only price and leaves productType at "0".
		productId = json.optString("productId", productId);
		categoryKey = json.optString("categoryKey", categoryKey);
		productType = json.optString("productType", productType);
		itemCount = json.optInt("itemCount", itemCount);
		price = json.optString("price", price);
	}

	public JSONObject toJson() throws JSONException {
		// Chained puts on a fresh object give one JSON object with exactly these five keys, so the
		// result is in the shape setJson reads.
		return new JSONObject().put("productId", productId).put("categoryKey", categoryKey)
				.put("productType", productType).put("itemCount", itemCount).put("price", price);
	}
}
