/*
 * Checks push handling in the example app. After start the SDK is registered with the device
 * token. A broadcast shaped like an incoming cloud message shows one notification on the "News"
 * channel, and that notification opens ExampleActivity. The message's URL-encoded param is handed
 * out decoded, once.
 */
package net.dravivan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import net.dravivan.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void pushShowsNotificationAndParam() throws Exception {
		StubServer.start();
		ExampleActivity activity = StubServer.startExample();
		assertTrue(AppC.Push_2.isRegist());
		assertEquals(FirebaseInstanceId.getInstance().getToken(), AppC.Push_2.getToken());

		// "a%20b%26c" is URL-encoded; decoded it reads "a b&c".
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("message", "hello").putExtra("param", "a%20b%26c"));
		// Idles the main looper so the receiver runs and posts the notification before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager manager = shadowOf(nm);
		assertEquals(1, manager.size());
		Notification n = manager.getAllNotifications().get(0);
		assertEquals("News", nm.getNotificationChannel(n.getChannelId()).getName());
		assertEquals(ExampleActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("a b&c", AppC.Push_2.getParam());
		// The second read gives "": the first getParam consumed the param.
		assertEquals("", AppC.Push_2.getParam());
		StubServer.finish(activity.appC);
	}
}
