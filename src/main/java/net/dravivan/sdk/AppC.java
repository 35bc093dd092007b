/*
 * Configures and starts the SDK's push, item-store and data-store features through static state
 * that every AppC instance shares. A caller picks features with on or onPush and then calls
 * start(), which runs an Init step. When Init succeeds, execAPIs starts each enabled feature once,
 * and a repeating timer polls until every feature has removed itself from sAPIs. The timer then
 * reports to the listener chosen by the current init type. restored and reset run the same path
 * again after syncing and clearing local data under a new token, and finish tears the state down
 * after sending pending items and data.
 */
package net.dravivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemInfo;

import org.json.JSONObject;

/**
 * AppC Class<br>
 * 
 * <pre>
 * on(API) で指定した機能が利用可能になります。
 * 
 * PUSH: プッシュ通知を利用します。
 * 
 * ITEM_STORE: アイテムストア機能を利用します。DATA_STORE: データストア機能を利用します。
 * ITEM_STORE を指定すると DATA_STORE も有効になります。
 * </pre>
 * 
 * <pre>
 * メソッドチェーンで各機能を指定し、start() で初期化します。
 * </pre>
 *
 */
public final class AppC {
	/*
	 * DataStore
	 */
	public static DATA_STORE DataStore_2;

	/*
	 * ItemStore
	 */
	public static ITEM_STORE ItemStore_2;

	/*
	 * Push
	 */
	public static PUSH Push_2;

	/**
	 * データリカバリー
	 */
	public static RECOVER Recover;

	/**
	 * Serializes start, restored and reset, so only one of them at a time sets the init type and
	 * runs execInit.
	 */
	private static final Object _LOCK = new Object();
	/**
	 * Chooses which listener callStarted notifies: NORMAL goes to onStartedListener, RESTORE to
	 * onRestored and RESET to onReset.
	 */
	private static enum InitType {
		NORMAL, RESTORE, RESET
	};
	/**
	 * Progress state shared with Init and the feature stores. A feature's start callback removes
	 * that feature from sAPIs only on SUCCESS.
	 */
	static enum Status {
		NONE, SUCCESS, FAILURE, LOADING
	}
	private static InitType _INIT_TYPE = InitType.NORMAL;
	/**
	 * The listeners are static, so a later AppC constructor or setter replaces them for every
	 * instance.
	 */
	private static OnStartedListener onStartedListener;
	private static OnItemStoreViewListener onItemStoreViewListener;
	private static OnRecoverViewListener onRecoverViewListener;
	private static OnRecoverListener onRecoverListener;
	/**
	 * Used to launch the item store and recovery screens. finish sets it to null, and only a new
	 * AppC constructor sets it again.
	 */
	private static Activity mActivity;
	private static Context sContext;

	private static Timer sAPIsTimer;
	private static StartTimerTask sAPIsExecTask;
	private static Handler sAPIsExecHandler;

	/**
	 * Features still waiting to start. on() adds entries, and each feature's successful start
	 * removes its own. The timer treats an empty set as a finished round. finish sets it to null,
	 * and init rebuilds it.
	 */
	private static EnumSet<API> sAPIs = EnumSet.noneOf(API.class);

	/**
	 * install callback listener<br>
	 * 1. onStarted<br>
	 */
	public interface OnStartedListener {
		/**
		 * 起動時のコールバック
		 *
		 * @param result
		 *            success:true failure:false
		 */
		void onStarted(boolean result);
	}

	/**
	 * onItemStoreView callback listener<br>
	 * 1. onClosedView<br>
	 */
	public interface OnItemStoreViewListener {
		void onClosedView();
	}

	/**
	 * onRecoverView callback listener<br>
	 * 2. onClosedGenerateView, onClosedRestoreView<br>
	 */
	public interface OnRecoverViewListener {
		void onClosedGenerateView();

		void onClosedRestoreView();
	}

	/**
	 * onRecover callback listener<br>
	 * 2. onRestored, onReset<br>
	 */
	public interface OnRecoverListener {
		void onRestored(boolean result);

		void onReset(boolean result);
	}

	/**
	 * set start listener
	 */
	public AppC setOnStartedListener(OnStartedListener listener) {
		// Replaces the listener the constructor took from the activity, so call it after the
		// constructor. A later constructor call replaces it again.
		onStartedListener = listener;
		return this;
	}

	public AppC setOnItemStoreViewListener(OnItemStoreViewListener listener) {
		onItemStoreViewListener = listener;

		return this;
	}

	public AppC setOnRecoverViewListener(OnRecoverViewListener listener) {
		onRecoverViewListener = listener;

		return this;
	}

	public AppC setOnRecoverListener(OnRecoverListener listener) {
		onRecoverListener = listener;

		return this;
	}

	public static enum API {
		PUSH, ITEM_STORE, DATA_STORE
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Public Method
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Activity an AppcC-SDK Settings Listener <br>
	 */
	public AppC(Activity activity) {
		// Each listener comes from the activity when the activity implements that interface, and
		// otherwise from a no-op. Either way callStarted and the close callbacks find a non-null
		// listener.
		try {
			// リスナー設定
			if(activity instanceof OnStartedListener)
			{
				onStartedListener = (OnStartedListener) activity;
			}else{
				onStartedListener = new OnStartedListener() {
					@Override
					public void onStarted(boolean result) {
					}
				};
			}
			if(activity instanceof OnRecoverListener)
			{
				onRecoverListener = (OnRecoverListener) activity;
			}else{
				onRecoverListener = new OnRecoverListener() {
					@Override
					public void onRestored(boolean result) {
					}

					public void onReset(boolean result) {
					}
				};
			}

			if(activity instanceof OnItemStoreViewListener)
			{
				onItemStoreViewListener = (OnItemStoreViewListener) activity;
			}else{
				onItemStoreViewListener = new OnItemStoreViewListener() {
					@Override
					public void onClosedView() {
					}
				};
			}
			if(activity instanceof OnRecoverViewListener)
			{
				onRecoverViewListener = (OnRecoverViewListener) activity;
			}else{
				onRecoverViewListener = new OnRecoverViewListener() {
					@Override
					public void onClosedGenerateView() {
					}

					@Override
					public void onClosedRestoreView() {
					}
				};
			}
			
			// init Preferenceの値をクリア
			Preference.setGCMActivity(activity.getApplicationContext(), "");
			// Clearing the stored push activity means onPush(Class) must be called after this
			// constructor for its choice to count. Otherwise PUSH.start falls back to the class of
			// this activity.
			Preference.setGCMIconId(activity.getApplicationContext(), 0);
			// init
			init(activity);
		} catch (Exception ex) {
			// init still runs when the listener or preference setup throws, so mActivity and
			// sContext are set either way.
			init(activity);
		}
	}

	/**
	 * Stores the activity and its application context. Preference calls, the feature stores and
	 * getToken all read sContext.
	 */
	private void init(Activity activity) {
		// android activity
		mActivity = activity;

		// Context
		sContext = activity.getApplicationContext();

		// リストがnullの場合は初期化
		if (sAPIs == null) {
			sAPIs = EnumSet.noneOf(API.class);
		}
	}

	/*
	 * //////////////////////////////////////////// API Settings
	 * ////////////////////////////////////////////
	 */

	/**
	 * API
	 */
	public AppC on(API api) {
		// Adding an API that is already present changes nothing. Example: on(ITEM_STORE) on an
		// empty set gives {ITEM_STORE, DATA_STORE}, because the item store brings the data store
		// with it.
		if (!sAPIs.contains(api)) {
			// アイテムストア機能を利用する場合はデータストアも有効にする
			if (api == API.ITEM_STORE && !sAPIs.contains(API.DATA_STORE)) {
				sAPIs.add(API.DATA_STORE);
			}
			sAPIs.add(api);
		}
		return this;
	}

	/**
	 * Push
	 * @param activity 通知開封時に起動されるActivity
	 * @return AppC
	 */
	public AppC onPush(Class<? extends Activity> activity) {
		// GCM Activity設定
		Preference.setGCMActivity(sContext, activity.getName());
		
		// Stores the class name for PUSH.start. This needs sContext, so call it after the
		// constructor.
		return on(API.PUSH);
	}
	
	/**
	 * Push
	 * @param channelName 表示されるチャネル名
	 * @return AppC
	 */
	public AppC onPush(String channelName) {
		// Push Channel Id
		Preference.setNotificationChannelId(sContext, "");
				
		// Push Channel Name
		Preference.setNotificationChannelName(sContext, channelName);
				
		// The channel id is stored as empty; only the display name comes from the caller.
		return on(API.PUSH);
	}
	
	/**
	 * Push
	 * @param activity 通知開封時に起動されるActivity
	 * @param channelName 表示されるチャネル名
	 * @return AppC
	 */
	public AppC onPush(Class<? extends Activity> activity, String channelName) {
		// GCM Activity設定
		Preference.setGCMActivity(sContext, activity.getName());
		
		// Push Channel Id
		Preference.setNotificationChannelId(sContext, "");
		
		// Push Channel Name
		Preference.setNotificationChannelName(sContext, channelName);
		
		return on(API.PUSH);
	}
	
	/**
	 * メディアキーを指定します。
	 *
	 * @return AppC
	 */
	public AppC setMediaKey(String mediaKey) {
		// メディアキーがある場合は設定
		if (!TextUtils.isEmpty(mediaKey))
			Preference.setMediaKey(sContext, mediaKey);
		// Also reached for a null or empty key, which leaves any previously stored media key
		// unchanged.
		return this;
	}

	/**
	 * タイマーイベントを起動して、非同期でAPIを実行します。 起動時はタイマーが0.500秒間隔で起動継続します。
	 */
	public AppC start() {

		// 初期化
		synchronized (_LOCK) {

			// 起動フラグ設定
			_INIT_TYPE = InitType.NORMAL;

			// 初期化
			execInit();

			// The outcome is not returned here. It reaches onStartedListener later through
			// callStarted.
			return this;
		}
	}

	// アイテムストア
	static void closedItemStoreView() {
		// Forwards to the current static listener, which is a no-op unless the activity or a
		// setter supplied one.
		onItemStoreViewListener.onClosedView();
	}

	// 取出し
	static void closedRecoverGenerate() {
		onRecoverViewListener.onClosedGenerateView();
	}

	// 引継ぎ
	static void closedRecoverRestore() {
		onRecoverViewListener.onClosedRestoreView();
	}

	// 復旧
	static void restored(String token) {
		// 初期化
		synchronized (_LOCK) {
			// データ同期
			sync();

			// ローカルのデータを初期化
			clear();

			// 起動フラグ設定
			_INIT_TYPE = InitType.RESTORE;

			// データ設定
			Preference.setToken(sContext, token);

			// 初期化
			execInit();
		}
	}

	// リセット
	static void reset(String token) {
		// 初期化
		synchronized (_LOCK) {
			// データ同期
			sync();

			// ローカルのデータを初期化
			clear();

			// 起動フラグ設定
			_INIT_TYPE = InitType.RESET;

			// データ設定
			Preference.setToken(sContext, token);

			// 初期化
			execInit();

		}
	}

	/**
	 * Shared by start, restored and reset, each holding _LOCK. The handler is created once, on the
	 * thread of the first call, and every later timer check runs on that thread. Wrappers are
	 * created only when missing, but Recover is replaced on every call.
	 */
	private static void execInit() {
		// APIイベント実行ハンドラ取得
		if (sAPIsExecHandler == null) {
			sAPIsExecHandler = new Handler();
		}
		Recover = new RECOVER();

		// 機能別にAPIラッパーインスタンスを生成
		if (sAPIs.contains(API.PUSH) && Push_2 == null) {
			// Push_2 is null again after clear or finish, because PUSH.finish clears this field,
			// so a new wrapper is made here.
			Push_2 = new PUSH();
		}
		if (sAPIs.contains(API.DATA_STORE) && DataStore_2 == null) {
			DataStore_2 = new DATA_STORE();
		}
		if (sAPIs.contains(API.ITEM_STORE) && ItemStore_2 == null) {
			ItemStore_2 = new ITEM_STORE();
		}

		// 初期化
		new Init().exec(sContext,
				new OnInitListener() {
					// Only a successful Init starts the features; the 300 ms argument is the delay
					// before the first timer check. Any other status ends the round at once with
					// false, sent to the listener of the current init type.
					@Override
					public void onStarted(Status status) {
						// 登録
						if (status == Status.SUCCESS) {
							// 各APIを開始
							startAPIs(300);
						} else {
							callStarted(false);
						}
					}
				});
	}

	/**
	 * 廃棄
	 */
	public void finish() {
		// 非同期実行
		try {
			// All teardown happens inside the runnable handed to Utils.connThread. An exception in
			// it is swallowed, and the remaining steps are skipped.
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					// The timer is cancelled first, so no pending check reports a result while the
					// features are being dismantled.
					try {
						// イベント開始停止
						cancelAPIs();

						// プッシュ廃棄
						if (Push_2 != null) {
							Push_2.finish();
							// Resetting a feature's status to NONE makes its next init run a full
							// start instead of reporting the old status.
							Push.sStatus = Status.NONE;
						}
						// データストア廃棄
						if (DataStore_2 != null) {
							// Pending data is sent before the store reference is dropped.
							DataStore_2.sends();
							DataStore_2.finish();
							DataStore.sStatus = Status.NONE;
						}
						// アイテムストア廃棄
						if (ItemStore_2 != null) {
							ItemStore_2.sendItems();
							ItemStore_2.finish();
							ItemStore.sStatus = Status.NONE;
						}

						// 各機能リスト
						if (sAPIs != null) {
							sAPIs.clear();
							// init rebuilds the set on the next constructor call.
							sAPIs = null;
						}

						// Activityクリア
						mActivity = null;
						sContext = null;

						// 初期化フラグ
						Init.sStatus = Status.NONE;

					} catch (Exception ex) {
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Services
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * ユーザID等いくつかの値のクリア --- データストア、アイテムストア
	 */
	private static void clear() {
		// Called by restored and reset with _LOCK held and after sync. Each existing feature is
		// finished, its local records are removed, its status is set to NONE and its API is
		// re-added to sAPIs. execAPIs then starts it again under the new token.
		try {
			// 初期化
			Init.sStatus = Status.NONE;

			// ユーザID,Token空に
			Preference.setToken(sContext, "");
			Preference.setUserId(sContext,"");

			// 問い合わせキー
			Preference.setInquiryKey(sContext,"");

			// プッシュ
			if (Push_2 != null) {
				Push.sStatus = Status.NONE;
				Push_2.finish();
				// PUSH is re-added because a successful start had removed it from sAPIs.
				sAPIs.add(API.PUSH);
			}

			// アイテムストア
			if (ItemStore_2 != null) {
				// Local items are deleted without sending; the sync() call before clear is what
				// sent them.
				ItemStore_2.removeItems();
				ItemStore_2.finish();
				ItemStore.sStatus = Status.NONE;
				sAPIs.add(API.ITEM_STORE);
			}
			// データストア
			if (DataStore_2 != null) {
				DataStore_2.removes();
				DataStore_2.finish();
				DataStore.sStatus = Status.NONE;
				sAPIs.add(API.DATA_STORE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 各APIの同期待ち合わせ
	 */
	static void sync() {
		// データ同期
		try {
			// アイテムストア同期
			if (ItemStore_2 != null) {
				// Sends pending items and data, then blocks the calling thread for 2 seconds as a
				// fixed wait for those sends. Any exception, including an interrupted sleep, is
				// swallowed.
				ItemStore_2.sendItems();
			}
			// データストア同期
			if (DataStore_2 != null) {
				DataStore_2.sends();
			}
			// データストア同期完了待ち
			Thread.sleep(2000);
		} catch (Exception ex) {
		}
	}

	/*
	 * APIs Listener
	 */
	interface OnInitListener {
		/**
		 * Receives the outcome of Init and of each feature's start; AppC acts only on SUCCESS.
		 */
		void onStarted(Status stat);
	}

	/**
	 * 問い合わせ番号を返します。
	 */
	public static String getInquiryKey()
	{
		// Reads through the stored application context, so an AppC must have been constructed
		// first.
		return Preference.getInquiryKey(sContext);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Start APIs
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * APIs開始Method
	 */
	private static void startAPIs(long biginTime) {
		// タイマーが生存していれば処理停止
		if (sAPIsTimer == null) {
			// 登録チェックタスク
			sAPIsExecTask = new StartTimerTask();
			// Daemon timer that runs only when no round is active. The first check comes after
			// biginTime ms, then one every 500 ms; with startAPIs(300), checks run at 300, 800,
			// 1300 ms and so on.
			sAPIsTimer = new Timer(true);
			sAPIsTimer.schedule(sAPIsExecTask, biginTime, 500);

			// 各APIをスレッド開始
			execAPIs();
		}
	}

	/**
	 * APIs開始Stop
	 */
	private static void cancelAPIs() {
		// Nulling sAPIsExecTask makes checks from this round that were already posted return
		// without reporting.
		if (sAPIsTimer != null) {
			sAPIsTimer.cancel();
			sAPIsTimer = null;
			sAPIsExecTask.cancel();
			sAPIsExecTask = null;
		}
	}

	/**
	 * 各APIのスレッド非同期処理
	 */
	private static void execAPIs() {
		// Runs once per round. Without a stored token no feature starts, so unless sAPIs is
		// already empty the timer ends up reporting failure. Each start callback removes its API
		// only on SUCCESS.
		try {
			// トークンが取得できている場合
			if (!TextUtils.isEmpty(Preference
					.getToken(sContext))) {
				// プッシュ登録が未だの場合
				if (sAPIs.contains(API.PUSH)) {
					// プッシュ開始
					Push_2.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {
							// 登録
							if (status == Status.SUCCESS) {
								sAPIs.remove(API.PUSH);
							}
						}
					});
				}

				// データストア開始
				if (sAPIs.contains(API.DATA_STORE)) {
					// データストア同期
					DataStore_2.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {
							if (status == Status.SUCCESS) {
								sAPIs.remove(API.DATA_STORE);
							}
						}
					});
				}

				// アイテムストア開始
				if (sAPIs.contains(API.ITEM_STORE)) {
					// アイテムストア初期化
					ItemStore_2.start(new OnInitListener() {
						@Override
						public void onStarted(Status status) {
							// 登録

							if (status == Status.SUCCESS) {
								sAPIs.remove(API.ITEM_STORE);
							}
						}
					});
				}
			}
		} catch (Exception ex) {
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Util
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * トークンを取得します。<br>
	 * <br>
	 * 引数：なし<br>
	 * <br>
	 * 戻り値：String（未初期化の場合は空文字）<br>
	 */
	static String getToken() {
		// Returns an empty string once finish has cleared sContext, instead of reading preferences
		// with no context.
		if (sContext == null) {
			return "";
		}

		return Preference.getToken(sContext);
	}

	private static void callStarted(boolean flg) {

		// Uses the init type set by the most recent start, restored or reset.
		switch (_INIT_TYPE) {
		case NORMAL:
			onStartedListener.onStarted(flg);
			break;
		case RESTORE:
			onRecoverListener.onRestored(flg);
			break;
		case RESET:
			onRecoverListener.onReset(flg);
			break;
		default:
			break;
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Timer
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * タイマーイベント
	 */
	final static class StartTimerTask extends TimerTask {
		// チェック最大数
		private static final int CHECK_MAX_COUNT = 30;

		// チェックカウント
		private int checkCount = 0;

		@Override
		public void run() {
			// The timer thread only posts here. The check and the listener callbacks run on the
			// thread that owns sAPIsExecHandler.
			sAPIsExecHandler.post(new Runnable() {
				@Override
				public void run() {
					// A check queued before its round was cancelled reports nothing.
					if (sAPIsExecTask != StartTimerTask.this) {
						return;
					}
					try {
						// プッシュ登録/データストア同期完了していれば
						if (sAPIs.isEmpty()) {
							cancelAPIs();
							callStarted(true);

							// 処理完了していない場合は登録チェック
						} else {
							// checkCount counts the checks that found work unfinished. The 31st
							// such check cancels the timer and reports false, about 300 + 30 × 500
							// = 15,300 ms after startAPIs(300).
							if (checkCount >= CHECK_MAX_COUNT) {
								cancelAPIs();
								callStarted(false);
							} else {
								checkCount++;
							}
						}
					} catch (Exception ex) {
						// An error inside the check also ends the round with a failure.
						cancelAPIs();
						callStarted(false);
					}
				}
			});
		}
	}

	/**
	 * ItemStore
	 *
	 */
	public static final class ITEM_STORE {
		/**
		 * Read-only copy of an ItemInfo. The no-argument form, used for a missing item, has an
		 * empty key and name and a count of 0.
		 */
		public class Item {
			private String key = "";
			private String name = "";
			private int count = 0;

			Item() {
			}

			Item(ItemInfo itemInfo) {
				key = itemInfo.key;
				name = itemInfo.name;
				count = itemInfo.count;
			}

			public String getKey() {
				return key;
			}

			public String getName() {
				return name;
			}

			public int getCount() {
				return count;
			}
		}

		private ItemStore itemStore;

		/*
		 * ItemStore
		 */
		private void init() {
			// Creates the ItemStore on first use and sends active-item data once at that point.
			// Every public method calls this first, so they also work before start and after
			// finish has dropped the store.
			if (itemStore == null) {
				itemStore = new ItemStore();

				// アクティブアイテムトランスデータ送信
				itemStore.sendItems(sContext);
			}
		}

		/**
		 * 指定キーにアクティブアイテムを設定します。<br>
		 * <br>
		 * 引数1: String key<br>
		 * 引数2: String[] ids
		 *
		 */
		public void setActiveItems(String key, String... ids) {
			init();
			// Nothing is stored for an empty key or an empty id list. Otherwise one ItemActive is
			// created per id, duplicates included.
			if (!TextUtils.isEmpty(key) && ids != null && ids.length != 0) {
				ItemActive entActiveItem;
				for (String id : ids) {
					entActiveItem = new ItemActive(key, id);
					itemStore.createActiveItem(sContext, entActiveItem);
				}
			}
		}

		/*
		 * ItemStore
		 */
		void start(OnInitListener listener) {
			init();

			// アイテムストア初期化
			itemStore.init(sContext, listener);
		}

		/**
		 * アイテムストアViewを開きます
		 */
		public void openItemStore() {
			init();

			// The screen is not opened while ItemStore reports LOADING.
			if (ItemStore.sStatus != Status.LOADING) {

				// ItemStoreViewを開きます
				Intent intent = new Intent(mActivity, ItemStoreActivity.class);
				mActivity.startActivity(intent);
			}
		}

		/**
		 * Add the number of item
		 *
		 * @param key
		 *            Item key.
		 * @param num
		 *            Add the number
		 * @return The number of the acquired items.
		 */
		public int addItemCount(String key, int num) {
			// 初期化
			init();

			return itemStore.addItemCount(sContext, key, num, true);
		}

		/**
		 * Set the number of item
		 *
		 * @param key
		 *            Item key.
		 * @param num
		 *            Set the number
		 * @return The number of the acquired items.
		 */
		public int setItemCount(String key, int num) {
			// 初期化
			init();

			return itemStore.setItemCount(sContext, key, num, true);
		}

		/**
		 * Get the number of items
		 *
		 * @return The number of the acquired items.
		 */
		public int getItemCount(String key) {
			// 初期化
			init();

			return itemStore.getItemCount(sContext, key);
		}

		public void sendItems() {
			init();
			itemStore.sendItems(sContext);
		}

		public void removeItems() {
			init();
			itemStore.removeItems(sContext);
		}

		public Item getItem(String key) {
			init();

			ItemInfo itemInfo = itemStore.getItem(sContext, key);
			if (itemInfo == null) {
				// A missing key gives an empty Item instead of null.
				return new Item();
			}

			return new Item(itemInfo);
		}

		public ArrayList<Item> getItems() {
			init();

			ArrayList<Item> items = new ArrayList<Item>();
			ArrayList<ItemInfo> itemInfos = itemStore.getItems(sContext);
			for (ItemInfo itemInfo : itemInfos) {
				items.add(new Item(itemInfo));
			}
			return items;
		}

		/**
		 * 開放
		 */
		void finish() {
			// Only the inner store is dropped; the wrapper stays in ItemStore_2, and its next call
			// rebuilds the store through init.
			itemStore = null;
		}

		public static int percent;

		public static long duration;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Inner Class
	//
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * PUSH
	 *
	 */
	public static final class PUSH {
		private Push push;

		/**
		 * PUSH 初期化チェック＆初期化
		 */
		void init() {
			if (push == null) {
				push = new Push();
			}
		}

		/**
		 * Push 開始
		 */
		void start(OnInitListener listener) {
			init();

			// When onPush stored no launch activity, the class of the activity given to the
			// constructor is stored instead.
			String activityName = Preference
					.getGCMActiviry(sContext);
			if(TextUtils.isEmpty(activityName))
			{
				Preference.setGCMActivity(sContext, mActivity.getClass().getName());
			}

			// プッシュ登録開始
			push.register(sContext, listener);

		}

		/**
		 * 取得したプッシュ通知のパラメータを返します。<br>
		 *
		 * @return String
		 *
		 */
		public String getParam()
		{
			String param;

			// The stored parameter is cleared before decoding, so it is returned only once; later
			// calls get an empty string until a new one is stored. Example: a stored a%20b gives a
			// b. Any failure, including decoding, gives an empty string.
			try {
				// プッシュ通知のパラメータを取得
				param = Preference.getPushParam(sContext);
				if (TextUtils.isEmpty(param)) {
					return "";
				}

				Preference.clearPushParam(sContext);

				// デコード
				param = URLDecoder.decode(param, "utf-8");

			} catch (Exception ex) {
				param = "";
			}

			return param;
		}

		/**
		 * 端末のプッシュ登録状態を取得します。<br>
		 * <br>
		 *
		 * @return true：登録済み / false：未登録
		 *
		 */
		public boolean isRegist()
		{
			// True only when the stored GCM status is the string 1.
			return Preference.getGCMStatus(sContext).equals("1");
		}

		/**
		 * プッシュトークンを取得します。<br>
		 * <br>
		 *
		 * @return プッシュトークン
		 *
		 */
		public String getToken()
		{
			return Preference.getDeviceToken(sContext);
		}

		/**
		 * プッシュ通信廃棄
		 */
		void finish() {
			// Clears the shared Push_2 field, so Push_2 stays null until execInit creates a fresh
			// PUSH in the next round.
			Push_2 = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	//
	//	Data Store
	//
	// ///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Data Store
	 *
	 */
	public static final class DATA_STORE {
		/*
		 * DataStore
		 */
		private DataStore dataStore;

		/*
		 * DataStore
		 */
		private void init() {
			// Creates the DataStore on first use and sends unsent records once at that point.
			if (dataStore == null) {
				dataStore = new DataStore();

				// データ同期
				dataStore.sendDatas(sContext);
			}
		}

		/*
		 * DataStore
		 */
		void start(OnInitListener listener) {
			init();

			// データストア初期化
			dataStore.init(sContext, listener);
		}

		public String get(String key) {
			init();
			Data data = dataStore.getData(sContext, key);
			// A missing key gives an empty string, not null.
			return data == null ? "" : data.value;
		}

		public boolean put(String key, String value)
		{
			boolean success = true;
			init();
			// Limits use Java string length. Example: a 101-character key or a 501-character value
			// returns false and stores nothing. A 100-character key with a 500-character value is
			// saved.
			if (key.length() > 100 || value.length() > 500)
			{
				success = false;
			} else
			{
				// The value is saved locally first, then an upload is handed to Utils.connThread.
				// The return value reflects only the length check, not the upload.
				dataStore.setData(sContext, key, value);
				Utils.connThread(new Runnable() {
					@Override
					public void run() {
						dataStore.sendDatas(sContext);
					}
				});
			}
			return success;
		}

		public void sends() {
			init();
			dataStore.sendDatas(sContext);
		}

		public void removes() {
			init();
			dataStore.removeDatas(sContext);
		}

		/**
		 * 開放
		 */
		void finish() {
			dataStore = null;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//				Data Recover
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final class RECOVER {
		/**
		 * データ引継ぎViewを開きます
		 */
		public void openGenerate() {
			// RecoverViewを開きます
			Intent intent = new Intent(mActivity,
					RecoverGenerateActivity.class);
			// After the screen is launched, sync() runs inside Utils.connThread; it sends pending
			// items and data and then waits 2 seconds.
			mActivity.startActivity(intent);

			// データ同期
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					sync();
				}
			});
		}

		/**
		 * データ復旧ViewをOpen
		 */
		public void openRestore() {
			// RecoverViewを開きます
			Intent intent = new Intent(mActivity,
					RecoverRestoreActivity.class);
			// Same order as openGenerate: launch the screen, then send pending data through
			// sync().
			mActivity.startActivity(intent);

			// データ同期
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					sync();
				}
			});
		}

		/**
		 * 端末を利用し、データの復旧(または引継ぎ)を行ったかどうか、を確認します
		 */
		public void confirmRestored()
		{
			Utils.connThread(new Runnable() {
				@Override
				public void run() {
					// 復旧リセット確認
					JSONObject jsonRes = null;
					try {
						// Reset happens only when the response has result success and restored
						// true. reset then clears local data and restarts with the returned token.
						// A failed request or missing field is swallowed, and nothing changes.
						jsonRes = Http.get(Const.API_RECOVER_IS_RESTORED);
						// 別の端末で復旧済みならリセット
						if (jsonRes.getString("result").equals("success") && jsonRes.getBoolean("restored"))
							reset(jsonRes.getString("token"));
					} catch (Exception ex) {
					}
				}
			});
		}
	}

}
