/*
 * Shows the purchasable items and buys them through Purchase. onCreate builds the views in code
 * and creates Purchase. Purchase's onStarted callback then either loads the catalog or shows the
 * unavailable message. load fetches the catalog on a background thread, passes it through
 * Purchase.editItems and rebuilds the list on the UI thread. A successful purchase reloads the
 * list, and finishing the Activity releases Purchase and tells AppC the view closed.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;

/**
 * アイテムストア画面（ビューはコードで構築）
 */
public class ItemStoreActivity extends Activity implements Purchase.OnAppCPurchaseListener {
	/**
	 * Main-looper handler that defers onStarted until onCreate has returned.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Purchase mPurchase;
	private LinearLayout mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(close);
		mList = new LinearLayout(this);
		mList.setOrientation(LinearLayout.VERTICAL);
		root.addView(mList);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(root);
		setContentView(scroll);

		// 課金の準備（onStarted がこの中から呼ばれることがある）
		mPurchase = new Purchase(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to Purchase; its return value is not used here.
		mPurchase.isPurchaseResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy caused by a configuration change skips this, so Purchase is released and AppC
		// told only when the screen is really closing.
		if (isFinishing()) {
			mPurchase.dispose();
			AppC.closedItemStoreView();
		}
	}

	@Override
	public void onStarted(final boolean flg) {
		// mPurchase の設定後に実行するため post
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (flg) {
					load();
				} else {
					show(null);
				}
			}
		});
	}

	@Override
	public void resultPurchase(boolean flg, String data) {
		// A false result leaves the list as it is.
		if (flg) {
			load();
		}
	}

	/**
	 * カタログを取得し、アクティブアイテムで絞り込んで表示
	 */
	private void load() {
		Utils.connThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<ItemCategory> categories = null;
				try {
					// A null reply makes toString throw. Any failure leaves categories null, and
					// show then prints the unavailable message.
					String json = Http.get(Const.API_ITEMS_GETS).toString();
					// The list shown is the one editItems returns, not the raw server reply.
					String result = mPurchase.editItems(getApplicationContext(), json);
					categories = ItemCategory.toEntities(new JSONObject(result).getJSONArray("categories"));
				} catch (Exception ex) {
				}
				final ArrayList<ItemCategory> shown = categories;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show(shown);
					}
				});
			}
		});
	}

	private void show(ArrayList<ItemCategory> categories) {
		// Rebuilds the whole list on each call, so a reload after a purchase replaces old counts
		// and prices.
		mList.removeAllViews();
		if (categories == null) {
			TextView message = new TextView(this);
			message.setText("The item store is not available.");
			mList.addView(message);
			return;
		}
		for (ItemCategory category : categories) {
			TextView name = new TextView(this);
			name.setText(category.name + ": " + category.currentCount);
			mList.addView(name);
			for (ItemPurchase item : category.items) {
				// Copied to a final local so each button's listener buys its own product.
				final String productId = item.productId;
				Button button = new Button(this);
				button.setText(productId + " " + item.price);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPurchase.purchase(productId);
					}
				});
				mList.addView(button);
			}
		}
	}
}
