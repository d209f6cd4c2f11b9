/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api). It only records what the app sets up:
 * the alias, the tags, the notification builders and whether push was stopped, in static fields
 * that tests read. Nothing is registered or sent anywhere.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {

	private static final String TAG = "JPushInterface";

	/** Broadcast action when the user opens a push notification. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	/** Extra holding the message's custom JSON. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean debugMode;
	private static String alias;
	private static Set<String> tags;
	private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();
	private static boolean pushStopped;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		if (debugMode) {
			Log.d(TAG, "init");
		}
	}

	public static void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
		builders.put(builderId, builder);
	}

	/** Keeps a copy of the tags as they were at the call. */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = newTags == null ? null : new HashSet<String>(newTags);
		if (debugMode) {
			Log.d(TAG, "alias=" + alias + ", tags=" + tags);
		}
	}

	public static void stopPush(Context context) {
		pushStopped = true;
	}

	public static String getAlias() {
		return alias;
	}

	public static Set<String> getTags() {
		return tags;
	}

	public static boolean isPushStopped() {
		return pushStopped;
	}
}
