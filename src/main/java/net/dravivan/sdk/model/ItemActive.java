/*
 * Plain key and item ID pair stored in the active_items table, where each pair is kept only once.
 */
package net.dravivan.sdk.model;

/**
 * アイテムストアに表示するカテゴリと商品の組
 */
public final class ItemActive {
	public String key;
	public String itemId;

	public ItemActive(String key, String itemId) {
		this.key = key;
		this.itemId = itemId;
	}
}
