/*
 * Holds one item category's key, display name and the user's owned count as plain mutable fields.
 */
package net.dravivan.sdk.model;

/**
 * アイテム（カテゴリ）とユーザの所持数
 */
public final class ItemInfo {
	public String key;
	public String name;
	public int count;

	public ItemInfo(String key, String name, int count) {
		this.key = key;
		this.name = name;
		this.count = count;
	}
}
