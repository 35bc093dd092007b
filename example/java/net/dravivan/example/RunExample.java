/*
 * Starts ExampleActivity under Robolectric, waits for the SDK start callback to update the screen,
 * then shuts the SDK down.
 */
package net.dravivan.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example Activity under Robolectric against the server that the property
 * net.dravivan.sdk.server names (default http://localhost:8080/): mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@Test
	public void run() throws Exception {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Polls for at most 400 × 50 ms = 20 seconds and stops as soon as onStarted has replaced
		// the "starting" text.
		for (int i = 0; i < 400 && activity.status.getText().toString().equals("starting"); i++) {
			Thread.sleep(50);
			// Idling the main looper runs callbacks posted to the UI thread while the test thread
			// waits.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs even when the wait timed out, so the SDK is finished in both cases.
		activity.appC.finish();
	}
}
