/*
 * Checks item counts and the catalogue through AppC.ItemStore_2 and the lower-level ItemStore.
 * Counts are added and set locally, sent to the stub server, and come back after a local wipe and
 * a restart. A count changed locally without sending must survive a sync and be sent later.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/**
	 * Waits until the local DB holds no item rows still marked as unsynced.
	 */
	private void awaitSent() throws Exception {
		StubServer.await(() -> new DB(context).getItemsByNotSync().isEmpty());
	}

	@Test
	public void countsAndCatalogueSyncWithTheServer() throws Exception {
		AppC appC = StubServer.startExample().appC;
		ArrayList<AppC.ITEM_STORE.Item> items = AppC.ItemStore_2.getItems();
		assertEquals(2, items.size());
		assertEquals("coin", items.get(0).getKey());
		assertEquals("No ads", items.get(1).getName());
		assertEquals("Coins", AppC.ItemStore_2.getItem("coin").getName());

		// addItemCount returns the new total: 0 + 5 = 5, then 5 + 5 = 10.
		assertEquals(5, AppC.ItemStore_2.addItemCount("coin", 5));
		assertEquals(10, AppC.ItemStore_2.addItemCount("coin", 5));
		assertEquals(1, AppC.ItemStore_2.setItemCount("noads", 1));
		assertEquals(1, AppC.ItemStore_2.getItemCount("noads"));
		// An unknown key gives a count of 0 and an item with an empty name, not null.
		assertEquals(0, AppC.ItemStore_2.getItemCount("gem"));
		assertEquals("", AppC.ItemStore_2.getItem("gem").getName());

		AppC.ItemStore_2.sendItems();
		awaitSent();
		// Wipes local counts so they read 0; the restart then brings 10 and 1 back from the
		// server.
		AppC.ItemStore_2.removeItems();
		assertEquals(0, AppC.ItemStore_2.getItemCount("coin"));
		StubServer.finish(appC);
		appC = StubServer.startExample().appC;
		assertEquals(10, AppC.ItemStore_2.getItemCount("coin"));
		assertEquals(1, AppC.ItemStore_2.getItemCount("noads"));
		StubServer.finish(appC);
	}

	@Test
	public void unsentCountSurvivesSyncAndIsSentLater() throws Exception {
		AppC appC = StubServer.startExample().appC;
		AppC.ItemStore_2.setItemCount("coin", 10);
		awaitSent();
		ItemStore store = new ItemStore();
		// Sets 3 locally with the last argument false; the sync that follows must keep this unsent
		// 3 over the server's 10.
		store.setItemCount(context, "coin", 3, false);
		store.syncItems(context);
		assertEquals(3, store.getItemCount(context, "coin"));

		store.sendItems(context);
		awaitSent();
		// After the explicit send, wiping the DB and syncing again still gives 3, so the server
		// now holds it.
		new DB(context).removeItems();
		store.syncItems(context);
		assertEquals(3, store.getItemCount(context, "coin"));
		StubServer.finish(appC);
	}
}
