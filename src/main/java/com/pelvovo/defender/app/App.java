/*
 * Application subclass that keeps a static reference to itself, a list of registered activities
 * and the signed-in user. On creation it starts JPush with a notification builder that uses sound,
 * vibration and lights, and sets up Universal Image Loader with its default configuration. exit()
 * finishes and forgets every registered activity.
 */
package com.pelvovo.defender.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.entity.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Iterator;

public class App extends Application{

	private ArrayList<Activity> activities;
	private static App app;
	private User user;

	public static final boolean DEBUG = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs.
		app = this;
		activities = new ArrayList<Activity>();

		JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
		JPushInterface.init(this); // 初始化 JPush

		// 设置自定义Notification样式
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
		builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS; // 设置为铃声、震动、呼吸灯闪烁
		// The builder is registered under id 1.
		JPushInterface.setPushNotificationBuilder(1, builder);

		// 初始化UniversalImageLoader
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		ImageLoader.getInstance().init(configuration);
	}

	public void addActivity(Activity acitvity) {
		// An activity added before onCreate has run is silently dropped.
		if (activities != null) {
			activities.add(acitvity);
		}
	}

	public void exit() {
		if (activities == null || activities.size() == 0) {
			return;
		}
		Iterator<Activity> iter = activities.iterator();
		while (iter.hasNext()) {
			Activity activity = iter.next();
			if (activity != null) {
				activity.finish();
			}
			// Removing through the iterator empties the list during the walk without a
			// ConcurrentModificationException.
			iter.remove();
		}
	}

	public void setUser(User user) {
		this.user = user;

	}

	/**
	 * Null until setUser is called.
	 */
	public User getCurrentUser() {
		return user;
	}

	public static App getInstance() {
		return app;
	}
}
