/*
 * Handles an incoming push broadcast. It stores the raw param extra, then posts a notification
 * with the message text that opens the activity named in preferences. On Android O and later it
 * first makes sure the notification channel exists and records the channel ID so the channel is
 * created only once.
 */
package net.dravivan.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * プッシュ受信: パラメータを保存し、通知を表示
 */
public class PushReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "appc_push";

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// URLエンコードのまま保存（getParamでデコード）
		Preference.setPushParam(context, intent.getStringExtra("param"));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// チャネル未作成なら作成
			if (TextUtils.isEmpty(Preference.getNotificationChannelId(context))) {
				// The channel name comes from preferences and is empty if none was set.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						Preference.getNotificationChannelName(context), NotificationManager.IMPORTANCE_DEFAULT));
				Preference.setNotificationChannelId(context, CHANNEL_ID);
			}
			// The ID is read again from preferences, which now holds CHANNEL_ID or a value stored
			// earlier.
			builder = new Notification.Builder(context, Preference.getNotificationChannelId(context));
		} else {
			builder = new Notification.Builder(context);
		}

		// 通知開封時に起動するActivity
		Intent open = new Intent().setClassName(context, Preference.getGCMActiviry(context))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Falls back to the application's own icon when no icon ID was saved.
		int icon = Preference.getGCMIconId(context);
		builder.setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
		// The fixed ID of 1 means each push replaces the previous notification instead of adding
		// another.
		manager.notify(1, builder.build());
	}
}
