/*
 * Turns an opened push notification into a screen. Only the notification-opened action is handled;
 * the extra's JSON data object picks the alarm detail screen when it has alarmtype, or the
 * join-request screen when it has username. The raw message goes along as the "message" extra. A
 * missing bundle, extra or data object, unparsable JSON, or neither key drops the push.
 */
package com.pelvovo.defender.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.AllowJoinActivity;
import com.pelvovo.defender.PushAlarmDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送通知的接收者：用户点开通知时，按消息内容打开报警详情或加入家庭申请界面
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String TAG = "PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		// 消息格式：{"data": {...}}，报警含alarmtype，申请加入含username
		String message = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (message == null) {
			return;
		}
		Log.e(TAG, message);
		try {
			// getJSONObject throws JSONException when "data" is missing or not an object, which
			// ends in the catch below.
			JSONObject data = new JSONObject(message).getJSONObject("data");
			Intent toActivity;
			// alarmtype is tested first, so data holding both keys opens the alarm detail.
			if (data.has("alarmtype")) {
				toActivity = new Intent(context, PushAlarmDetailActivity.class);
			} else if (data.has("username")) {
				toActivity = new Intent(context, AllowJoinActivity.class);
			} else {
				return;
			}
			toActivity.putExtra("message", message);
			// A receiver's context is not an activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			toActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(toActivity);
		} catch (JSONException e) {
			Log.e(TAG, "unparsable push message", e);
		}
	}
}
