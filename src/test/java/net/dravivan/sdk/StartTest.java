/*
 * Starts ExampleActivity against the stub server and reads its status line. With the default media
 * key it reports onStarted(true) with an eight-character inquiry key and stores a non-empty token.
 * With an empty media_key extra it reports onStarted(false) and shows no inquiry key.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.dravivan.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	private ExampleActivity run(Intent intent) throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
		// The status reads "starting" until the SDK reports, so this waits for any other text.
		StubServer.await(() -> !activity.status.getText().toString().equals("starting"));
		return activity;
	}

	@Test
	public void startRegistersWithTheServer() throws Exception {
		ExampleActivity activity = run(new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class));
		String key = AppC.getInquiryKey();
		assertEquals(8, key.length());
		assertEquals("onStarted(true), inquiry key: " + key, activity.status.getText().toString());
		assertTrue(Preference.getToken(activity).length() > 0);
		StubServer.finish(activity.appC);
	}

	@Test
	public void startWithoutMediaKeyFails() throws Exception {
		// Passes an empty media_key extra to the example app, which makes the start fail.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra("media_key", "");
		ExampleActivity activity = run(intent);
		assertEquals("onStarted(false), inquiry key: ", activity.status.getText().toString());
		StubServer.finish(activity.appC);
	}
}
