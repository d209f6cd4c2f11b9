/*
 * Stand-in for the JPush push SDK's notification style builder. It only holds the notification
 * defaults (sound, vibration, lights) the app sets; no notification is built from it.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	/** Notification.DEFAULT_* flags. */
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
