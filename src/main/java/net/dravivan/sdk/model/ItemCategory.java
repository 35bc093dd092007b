/*
 * Converts the catalog's category array between server JSON and categories with their products.
 * toEntities requires categoryKey and items but treats the other fields as optional. toJsons
 * writes the same keys, so its output can be parsed again.
 */
package net.dravivan.sdk.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アイテムストアのカテゴリと、その商品
 */
public final class ItemCategory {
	public String categoryKey;
	public String name;
	public int currentCount;
	public ArrayList<ItemPurchase> items = new ArrayList<ItemPurchase>();
	/**
	 * Category-level product type and price kept for writing back; the type is also copied into
	 * each item.
	 */
	public String _productType;
	public String _price;

	public static ArrayList<ItemCategory> toEntities(JSONArray jsons) throws JSONException {
		ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
		for (int i = 0; i < jsons.length(); i++) {
			JSONObject json = jsons.getJSONObject(i);
			ItemCategory category = new ItemCategory();
			category.categoryKey = json.getString("categoryKey");
			category.name = json.optString("name");
			category.currentCount = json.optInt("currentCount");
			// Defaults to "0" when the category gives no productType.
			category._productType = json.optString("productType", "0");
			category._price = json.optString("price");
			JSONArray items = json.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				ItemPurchase item = new ItemPurchase();
				// Set before setJson, so every product starts with its category's key and type.
				item.categoryKey = category.categoryKey;
				item.productType = category._productType;
				item.setJson(items.getJSONObject(j));
				category.items.add(item);
			}
			categories.add(category);
		}
		return categories;
	}

	public static JSONArray toJsons(ArrayList<ItemCategory> categories) throws JSONException {
		JSONArray jsons = new JSONArray();
		for (ItemCategory category : categories) {
			JSONArray items = new JSONArray();
			for (ItemPurchase item : category.items) {
				items.put(item.toJson());
			}
			jsons.put(new JSONObject().put("categoryKey", category.categoryKey).put("name", category.name)
					.put("currentCount", category.currentCount).put("productType", category._productType)
					.put("price", category._price).put("items", items));
		}
		return jsons;
	}
}
