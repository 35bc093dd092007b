/*
 * Wraps in-app billing for one Activity. The constructor builds an IabHelper, and its setup
 * callback queries the inventory for every product stored in DB, refreshes each stored
 * ItemPurchase from the returned SKU details and reports readiness through
 * OnAppCPurchaseListener.onStarted. purchase starts the billing flow on a connThread, and
 * isPurchaseResult must be given the Activity result so that the helper can fire
 * mPurchaseFinishedListener. Both purchase paths end in updateItem, which changes the ItemStore
 * counts and sends a JSON summary to resultPurchase; editItems separately filters a category JSON
 * against ItemStore's active categories.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.billing.IabException;
import com.google.android.billing.IabHelper;
import com.google.android.billing.IabResult;
import com.google.android.billing.Inventory;
import com.google.android.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;

final class Purchase {
	private ItemStore mItemStore;

	private Activity mActivity;
	private IabHelper mHelper;
	/**
	 * Request code handed to launchPurchaseFlow; the Activity result carrying it is what
	 * isPurchaseResult forwards to the helper.
	 */
	public static final int REQUEST_CODE = 5475;

	private OnAppCPurchaseListener mOnAppCPurchaseListener;

	/**
	 * Callbacks to the host: onStarted reports the setup or inventory outcome, and resultPurchase
	 * reports a credited purchase as a JSON string, or false with an empty string.
	 */
	interface OnAppCPurchaseListener {
		void onStarted(boolean flg);
		void resultPurchase(boolean flg, String data);
	}

	Purchase(Activity activity) {
		mActivity = activity;
		mItemStore = new ItemStore();

		// The host receives callbacks only if it implements the interface; otherwise the failed
		// cast falls into a no-op listener, so later code never needs a null check.
		try {
			// check implement
			mOnAppCPurchaseListener = (OnAppCPurchaseListener)activity;
		} catch (Exception e) {
			mOnAppCPurchaseListener = new OnAppCPurchaseListener() {
				@Override
				public void onStarted(boolean flg) {
				}
				@Override
				public void resultPurchase(boolean flg, String data) {
				}
			};
		}

		// init
		init();
	}

	/**
	 * Setup is asynchronous and continues to itemInfoAsync only on success, so each setup result
	 * leads to exactly one onStarted, with false coming from either a setup failure or an
	 * inventory failure.
	 */
	void init() {
		final Context context = mActivity.getApplicationContext();
		final String publicKey = "";
		mHelper = new IabHelper(context, publicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					mOnAppCPurchaseListener.onStarted(false);
				} else {
					itemInfoAsync();
				}
			}
		});
	}

	/**
	 * Blocking counterpart of itemInfoAsync: it queries details for every stored product id and
	 * returns early after printing an IabException.
	 */
	void itemInfo() {
		final ArrayList<String> productIds = new ArrayList<String>();
		DB appDB = new DB(mActivity.getApplicationContext());
		ArrayList<ItemPurchase> items = appDB.findItemPurchaseAll();
		for (ItemPurchase item : items) {
			productIds.add(item.productId);
		}

		Inventory inv;
		try {
			inv = mHelper.queryInventory(true, productIds);
		} catch (IabException e) {
			e.printStackTrace();
			return;
		}

		for (String productId : productIds) {
			inv.getSkuDetails(productId);
		}
	}

	void itemInfoAsync() {
		final Context context = mActivity.getApplicationContext();
		final DB comDB = new DB(context);
		final ArrayList<ItemPurchase> itemPurchases = comDB.findItemPurchaseAll();

		final ArrayList<String> productIds = new ArrayList<String>();
		for (ItemPurchase itemPurchase : itemPurchases) {
			productIds.add(itemPurchase.productId);
		}

		// The true argument asks for SKU details in addition to ownership, for exactly the ids
		// held in DB.
		mHelper.queryInventoryAsync(true, productIds,
		  new IabHelper.QueryInventoryFinishedListener() {
			  @Override
			  public void onQueryInventoryFinished(IabResult result,
												   Inventory inventory) {
				  if (result.isFailure()) {
					  mOnAppCPurchaseListener.onStarted(false);
				  } else {
					  // Each row is re-read, merged with its SKU details JSON through setJson and
					  // stored back. A type "1" item gets a category count of 1 if it is owned and
					  // 0 if not, while any other owned item is consumed, and
					  // mConsumeFinishedListener credits it later. Exceptions are swallowed per
					  // item, so one bad item neither stops the loop nor prevents onStarted(true).
					  for (String productId : productIds) {
						  ItemPurchase itemPurchase = comDB.findItemPurchaseByProductId(productId);
						  if (itemPurchase != null) {
							  try {
								  SkuDetails details = inventory.getSkuDetails(productId);
								  if (details != null) {
									  // set item data
									  JSONObject json = new JSONObject(details.getJson());
									  itemPurchase.setJson(json);

									  boolean hasFlg = inventory.hasPurchase(productId);
									  mItemStore.getItemCount(context, itemPurchase.categoryKey);
									  if (itemPurchase.productType.equals("1")) {
										  mItemStore.setItemCount(context, itemPurchase.categoryKey, hasFlg ? 1 : 0, false);
									  } else if (hasFlg) {
										  // consume
										  try {
											  mHelper.consumeAsync(inventory.getPurchase(productId), mConsumeFinishedListener);
										  } catch (Exception e) {
											  Log.d("appc", "error consume", e);
										  }
									  }

									  // store
									  comDB.storeItemPurchase(itemPurchase);
								  }
							  } catch (Exception e) {

							  }
						  }
					  }

					  mOnAppCPurchaseListener.onStarted(true);
				  }
			  }
		  });
	}

	/**
	 * Returns silently when no license key is stored. The "click" log is sent before the launch
	 * and the "order" log after it, even if launchPurchaseFlow threw, because that exception is
	 * swallowed. The user id goes in as the flow's extra data string.
	 */
	void purchase(final String productId) {
		final Context context = mActivity.getApplicationContext();

		// license key check
		if (Preference.isLicenseKey(context) == false) {
			return;
		}
		try {
			Utils.connThread(new Runnable() {
				public void run() {
					ItemPurchase itemPurchase = mItemStore.getItemPurchase(context, productId);
					mItemStore.sendLog("click", itemPurchase);
					try {
						mHelper.launchPurchaseFlow(mActivity, productId, REQUEST_CODE,
								mPurchaseFinishedListener, Preference.getUserId(context));
					} catch (Exception e) {

					}
					mItemStore.sendLog("order", itemPurchase);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on a connThread; the helper then calls mPurchaseFinishedListener.
	 */
	void isPurchaseResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			Utils.connThread(new Runnable() {
				public void run() {
					try {
						mHelper.handleActivityResult(requestCode, resultCode, data);
					} catch (Exception e) {

					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Builds checkMap from the active categories as categoryKey to itemId to ItemActive, then
	 * keeps only the input categories and items it lists. For example, active entries (A,p1),
	 * (A,p2) and (B,p3) give {A:{p1,p2}, B:{p3}}, so input category C is dropped and item p4 under
	 * A is dropped. An empty checkMap keeps everything. Any exception makes the method return
	 * null.
	 */
	String editItems(Context context, String jsonData) {
		String result = null;
		try {
			mItemStore.sendItems(context);

			// checkMap
			ArrayList<ItemActive> entActiveItems= mItemStore.getActiveCategories(context);
			HashMap<String, HashMap<String, ItemActive>> checkMap = new HashMap<String, HashMap<String, ItemActive>>();
			for (ItemActive entActiveCategory : entActiveItems) {
				if (!checkMap.containsKey(entActiveCategory.key)) {
					HashMap<String, ItemActive> itemMap = new HashMap<String, ItemActive>();
					itemMap.put(entActiveCategory.itemId, entActiveCategory);
					checkMap.put(entActiveCategory.key, itemMap);
				} else {
					HashMap<String, ItemActive> itemMap = checkMap.get(entActiveCategory.key);
					itemMap.put(entActiveCategory.itemId, entActiveCategory);
					checkMap.put(entActiveCategory.key, itemMap);
				}
			}

			JSONObject json = new JSONObject(jsonData);
			ArrayList<ItemCategory> itemCategories = ItemCategory.toEntities(json.getJSONArray("categories"));

			// both exist
			HashMap<String, ItemCategory> removeCategories = new HashMap<String, ItemCategory>();
			HashMap<String, ItemPurchase> removeItems = new HashMap<String, ItemPurchase>();

			for (ItemCategory itemCategory : itemCategories) {
				// both exist
				if (checkMap.isEmpty() || checkMap.containsKey(itemCategory.categoryKey)) {
					// Only for kept categories: each kept item takes its price from the stored
					// ItemPurchase, and a type "1" category also takes that price as its own.
					itemCategory.currentCount = getItemCount(context, itemCategory.categoryKey);
					for (ItemPurchase item : itemCategory.items) {
						// both exist
						if (checkMap.isEmpty() || checkMap.get(itemCategory.categoryKey).containsKey(item.productId)) {
							// get price
							ItemPurchase itemPurchase = getItemPurchase(context, item.productId);
							item.price = itemPurchase.price;
							if (itemCategory._productType.equals("1")) {
								itemCategory._price = itemPurchase.price;
							}
						} else {
							// item kill
							removeItems.put(item.productId, item);
						}
					}
				} else {
					// category kill
					removeCategories.put(itemCategory.categoryKey, itemCategory);
				}
			}

			// remove
			Iterator<ItemCategory> iter = itemCategories.iterator();
			while (iter.hasNext()) {
				ItemCategory itemCategory = iter.next();
				String key = itemCategory.categoryKey;
				if (removeCategories.containsKey(key)) {
					iter.remove();
				}
			}

			// remove childItems
			int count = itemCategories.size();
			for (int i=0; i<count; i++) {
				ItemCategory itemCategory = itemCategories.get(i);
				Iterator<ItemPurchase> iter1 = itemCategory.items.iterator();
				while (iter1.hasNext()) {
					ItemPurchase itemPurchase = iter1.next();
					String id = itemPurchase.productId;
					if (removeItems.containsKey(id)) {
						iter1.remove();
					}
				}
			}

			JSONArray array = ItemCategory.toJsons(itemCategories);

			JSONObject jsonOut = new JSONObject();
			jsonOut.put("categories", array);

			result = jsonOut.toString();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Releases the helper built in init.
	 */
	void dispose() {
		mHelper.dispose();
	}

	int getItemCount(Context context, String productId) {
		return mItemStore.getItemCount(context, productId);
	}

	ItemPurchase getItemPurchase(Context context, String productId) {
		return mItemStore.getItemPurchase(context, productId);
	}

	/**
	 * Failures, a null purchase and SKUs with no DB row are ignored. Type "0" items are consumed
	 * first and credited in mConsumeFinishedListener, and any other type is credited at once.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	  = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, com.google.android.billing.Purchase purchase) {
			if (result.isFailure() || purchase == null) {
				return;
			}

			Context context = mActivity.getApplicationContext();
			DB appDB = new DB(context);
			ItemPurchase itemPurchase = appDB.findItemPurchaseByProductId(purchase.getSku());
			if (itemPurchase == null) {
				return;
			}

			// update
			if (itemPurchase.productType.equals("0")) {
				// consumable
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (Exception e) {

				}
			} else {
				// non-consumable
				updateItem(purchase);
			}
		}
	};

	/**
	 * Only a successful consume credits the item; a failed consume changes no count and produces
	 * no resultPurchase.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(com.google.android.billing.Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				updateItem(purchase);
			}
		}
	};

	// api call //////////////////////////////////////////////////////////////////////////

	private void updateItem(com.google.android.billing.Purchase purchase) {
		// Re-reads the row by SKU, adds its itemCount to the category count, logs "purchase", and
		// then reports the count read back after addItemCount.
		Context context = mActivity.getApplicationContext();
		DB db = new DB(context);
		ItemPurchase itemPurchase = db.findItemPurchaseByProductId(purchase.getSku());

		// consumable purchase
		mItemStore.addItemCount(context, itemPurchase.categoryKey, itemPurchase.itemCount, true);
		mItemStore.sendLog("purchase", itemPurchase);
		
		// callback
		if (mOnAppCPurchaseListener != null) {
			int currentCount = mItemStore.getItemCount(context, itemPurchase.categoryKey);
			try {
				JSONObject json = new JSONObject();
				json.put("productType", itemPurchase.productType);
				json.put("productID", itemPurchase.productId);
				json.put("categoryKey", itemPurchase.categoryKey);
				json.put("currentCount", currentCount);
				mOnAppCPurchaseListener.resultPurchase(true, json.toString());
			} catch (Exception e) {
				// If building the JSON fails, the host still hears of the purchase, but as false
				// with an empty string.
				mOnAppCPurchaseListener.resultPurchase(false, "");
			}
		}
	}

}
