/*
 * Runs the key-value data store end to end against the local stub server. Values put through AppC
 * can be read back at once, reach the server, and are kept as rows in the local DB. After a local
 * wipe and a restart they come back from the server. A second test shows a newer server version
 * replacing a stale local put.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	/**
	 * Fetches the whole server list and scans it for the key; it gives null when the key is
	 * absent, so await conditions built on it stay false until the value arrives.
	 */
	private String serverValue(String key) throws Exception {
		JSONArray rows = Http.get(Const.API_DATAS_GETS).getJSONArray("datastores");
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("key").equals(key)) {
				return rows.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	@Test
	public void putGetSendAndSyncBack() throws Exception {
		AppC appC = StubServer.startExample().appC;
		assertTrue(AppC.DataStore_2.put("score", "10"));
		assertTrue(AppC.DataStore_2.put("name", "ann"));
		// Builds a 101-character key by turning 101 NUL characters into 'k'; put rejects it with
		// false rather than throwing.
		assertFalse(AppC.DataStore_2.put(new String(new char[101]).replace('\0', 'k'), "x"));
		assertEquals("10", AppC.DataStore_2.get("score"));
		assertEquals("ann", AppC.DataStore_2.get("name"));
		StubServer.await(() -> "10".equals(serverValue("score")) && "ann".equals(serverValue("name")));
		// Two rows, not three: the rejected long key was never stored.
		assertEquals(2, new DB(context).getDatas().size());

		// After the local wipe a missing key reads as "" rather than null; the restart then pulls
		// both values back from the server.
		AppC.DataStore_2.removes();
		assertEquals("", AppC.DataStore_2.get("score"));
		StubServer.finish(appC);
		appC = StubServer.startExample().appC;
		assertEquals("10", AppC.DataStore_2.get("score"));
		assertEquals("ann", AppC.DataStore_2.get("name"));
		StubServer.finish(appC);
	}

	@Test
	public void newerServerValueWinsOverStalePut() throws Exception {
		AppC appC = StubServer.startExample().appC;
		AppC.DataStore_2.put("score", "10");
		// Waits until the first put has been sent, so the server holds version data for "score"
		// before the direct write below.
		StubServer.await(() -> new DB(context).getDatasByNotSync().isEmpty());
		// another install of this user wrote a newer version
		JSONObject row = new JSONObject().put("key", "score").put("value", "99").put("ver", 5);
		// Writes straight to the server with ver 5, bypassing the SDK, as another install would.
		Http.put(Const.API_DATAS_PUTS, new JSONObject().put("datastores", new JSONArray().put(row)));

		// This local put is older than the server's version 5; after the sync, the server's 99 and
		// its ver replace it locally and 11 never reaches the server.
		AppC.DataStore_2.put("score", "11");
		StubServer.await(() -> AppC.DataStore_2.get("score").equals("99"));
		assertEquals("99", serverValue("score"));
		assertEquals(5, new DB(context).findDataByKey("score").ver);
		StubServer.finish(appC);
	}
}
