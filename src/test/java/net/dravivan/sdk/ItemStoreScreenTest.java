/*
 * Drives the item store screen under Robolectric. A host activity starts AppC with only the item
 * store enabled, and the test sets a count and limits the store to one product. It then builds the
 * store activity from the intent the host launched and checks the labels shown. Clicking a product
 * must leave the count unchanged, and Close must reach the host's callback.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreScreenTest {
	/** The app's part, as ExampleActivity, plus the close callback. */
	public static class App extends Activity implements AppC.OnStartedListener, AppC.OnItemStoreViewListener {
		AppC appC;
		/**
		 * Set from the SDK's callbacks; the test polls them through StubServer.await.
		 */
		boolean started, closed;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Chained setup: media key, only the item store API, then start, whose result arrives
			// in onStarted on this activity.
			appC = new AppC(this).setMediaKey("example-media-key").on(AppC.API.ITEM_STORE).start();
		}

		public void onStarted(boolean result) {
			started = result;
		}

		public void onClosedView() {
			closed = true;
		}
	}

	/**
	 * Walks the view tree depth-first and maps each TextView's text to the view, Buttons included.
	 * A later view with the same text overwrites an earlier one in the map.
	 */
	private static Map<String, TextView> texts(View view, Map<String, TextView> out) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		} else if (view instanceof TextView) {
			out.put(((TextView) view).getText().toString(), (TextView) view);
		}
		return out;
	}

	@Test
	public void storeListsActiveItemsAndCloses() throws Exception {
		StubServer.start();
		App app = Robolectric.buildActivity(App.class).setup().get();
		StubServer.await(() -> app.started);
		// Sets a local count of 3 for "coin", which the screen shows as "Coins: 3".
		AppC.ItemStore_2.setItemCount("coin", 3);
		// Limits the store to the "coin_100" product, so the assertions below check that
		// "coin_500" and the "No ads" item are absent.
		AppC.ItemStore_2.setActiveItems("coin", "coin_100");
		AppC.ItemStore_2.openItemStore();

		// Robolectric records the launch but doesn't start the activity, so it is built here from
		// the intent the host started.
		ActivityController<ItemStoreActivity> store = Robolectric
				.buildActivity(ItemStoreActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		View content = store.get().findViewById(android.R.id.content);
		// Product rows load asynchronously, so this waits for the label combining product id and
		// price.
		StubServer.await(() -> texts(content, new HashMap<>()).containsKey("coin_100 $0.99"));
		Map<String, TextView> shown = texts(content, new HashMap<>());
		assertTrue(shown.containsKey("Coins: 3"));
		assertFalse(shown.keySet().toString(), shown.keySet().stream().anyMatch(t -> t.contains("coin_500") || t.contains("No ads")));

		// the licence check stops the purchase: no count changes
		shown.get("coin_100 $0.99").performClick();
		assertEquals(3, AppC.ItemStore_2.getItemCount("coin"));

		shown.get("Close").performClick();
		// Takes the store through destroy before checking that the host's close callback ran.
		store.pause().stop().destroy();
		assertTrue(app.closed);
		StubServer.finish(app.appC);
	}
}
