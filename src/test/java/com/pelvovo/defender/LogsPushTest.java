package com.pelvovo.defender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.utils.MD5;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue A: the alarm and unlock logs, their detail screens and opened push messages. */
public class LogsPushTest extends AppTestBase {
	/**
	 * Category set on each simulated push broadcast, next to the notification-opened action.
	 */
	private static final String PUSH_CATEGORY = "com.pelvovo.defender";
	/**
	 * Family id from registerWithFamily. The device, unlock and join helpers all read it, so each
	 * test sets it first.
	 */
	private String home;

	@Test
	public void logTabsListPagesLoadMoreAndRefresh() throws Exception {
		adminWithLock();
		// Twelve alarms: i from 0 to 10 sends types 1 to 11, and the last (i = 11) sends 99, which
		// the list shows as an unknown type. With newest first, row r holds alarm i = 11 - r.
		for (int i = 0; i < 12; i++) {
			alarm(i == 11 ? "99" : String.valueOf(1 + i % 11), "");
		}
		joinAsMember("bob");
		joinAsMember("carol");
		// Ten unlocks by alice, then one by bob. Bob's is newest (row 0), and alice's oldest lands
		// on row 10 once the second page loads.
		for (int i = 0; i < 11; i++) {
			unlockBy(i < 10 ? "alice" : "bob");
		}
		LogActivity logs = openLogs();
		assertEquals("报警日志", tabTitle(logs, 0));
		assertEquals("开锁日志", tabTitle(logs, 1));

		ListView alarms = logs.findViewById(R.id.lv_alarm_log);
		// The first page holds ten rows, leaving two of the twelve alarms for the footer to load.
		waitForRows(alarms, 10);
		// newest first: the last alarm sent had an unknown type
		assertEquals("未知报警", rowText(alarms, 0, R.id.tv_alarm_type));
		assertEquals("漏水", rowText(alarms, 1, R.id.tv_alarm_type));
		assertEquals("燃气泄漏", rowText(alarms, 2, R.id.tv_alarm_type));
		assertTrue(rowText(alarms, 0, R.id.tv_alarm_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		TextView more = footer(alarms);
		assertEquals("更多日志", more.getText().toString());
		// The next page is appended below the first. Rows 10 and 11 are the first two alarms sent,
		// with types 2 and 1.
		more.performClick();
		waitForRows(alarms, 12);
		assertEquals("电量低", rowText(alarms, 10, R.id.tv_alarm_type));
		assertEquals("设备故障", rowText(alarms, 11, R.id.tv_alarm_type));

		// A new alarm followed by a refresh must reload from page one: the new alarm tops the list
		// and the count drops back to ten rows.
		alarm("9", "");
		pullToRefresh(alarms);
		waitForRows(alarms, 10);
		assertEquals("火警", rowText(alarms, 0, R.id.tv_alarm_type));
		assertEquals("未知报警", rowText(alarms, 1, R.id.tv_alarm_type));
		waitFor("spinner off", () -> !swipe(alarms).isRefreshing());

		// Clicking the second tab must move the pager to page 1, where the unlock list lives.
		tab(logs, 1).performClick();
		assertEquals(1, ((ViewPager) logs.findViewById(R.id.pager)).getCurrentItem());
		ListView unlocks = logs.findViewById(R.id.lv_openlock_log);
		waitForRows(unlocks, 10);
		assertEquals("bob", rowText(unlocks, 0, R.id.tv_open_name));
		assertEquals("手机远程", rowText(unlocks, 0, R.id.tv_open_mode));
		footer(unlocks).performClick();
		waitForRows(unlocks, 11);
		assertEquals("alice", rowText(unlocks, 10, R.id.tv_open_name));
		unlockBy("carol");
		pullToRefresh(unlocks);
		waitForRows(unlocks, 10);
		assertEquals("carol", rowText(unlocks, 0, R.id.tv_open_name));
		waitFor("spinner off", () -> !swipe(unlocks).isRefreshing());
	}

	@Test
	public void pagesFillTheListOnTheMainThreadRefreshEmptiesItAtOnceAndAFailureIsShown() throws Exception {
		adminWithLock();
		for (int i = 0; i < 11; i++) {
			alarm("9", "");
			unlockBy("alice");
		}
		LogActivity logs = openLogs();
		List<ListView> lists = Arrays.asList(logs.findViewById(R.id.lv_alarm_log), logs.findViewById(R.id.lv_openlock_log));
		for (ListView list : lists) {
			waitForRows(list, 10);
			footer(list).performClick();
			// After the footer tap, the test waits until the page's reply is queued on the main
			// looper. The adapter must still hold 10 rows plus the footer (11), so rows are only
			// added when the main thread runs that queued work.
			waitUnidled("page 2", () -> !shadowOf(android.os.Looper.getMainLooper()).isIdle());
			assertEquals("list filled off the main thread", 11, list.getAdapter().getCount());
			waitForRows(list, 11);
			// A refresh must empty the list before its request returns, leaving only the footer
			// (count 1), and then show page one again.
			pullToRefresh(list);
			assertEquals("rows shown once the list is emptied", 1, list.getCount());
			waitForRows(list, 10);
		}
		// With the backend stopped, each list's refresh must show the failure toast and still turn
		// its spinner off.
		server.stop(0);
		for (ListView list : lists) {
			// Cleared so the toast wait sees this list's failure and not the one before.
			ShadowToast.reset();
			pullToRefresh(list);
			waitForToast("请求失败");
			waitFor("spinner off", () -> !swipe(list).isRefreshing());
		}
	}

	@Test
	public void alarmDetailShowsTypeTimeAndPicture() throws Exception {
		adminWithLock();
		alarm("9", pngUri());

		LogActivity logs = openLogs();
		ListView alarms = logs.findViewById(R.id.lv_alarm_log);
		waitForRows(alarms, 1);
		String time = rowText(alarms, 0, R.id.tv_alarm_time);
		tapRow(alarms, 0);
		// The row tap only records the started intent. The detail screen is built from that intent
		// so it gets the same extras.
		Activity detail = Robolectric.buildActivity(AlarmLogDetailActivity.class,
				waitForStarted(AlarmLogDetailActivity.class)).setup().get();
		assertEquals("火警", text(detail, R.id.tv_open_type));
		assertEquals(time, text(detail, R.id.tv_open_time));
		// The alarm was sent with a picture URI, so the detail screen must load that picture.
		waitForPicture(detail);
	}

	@Test
	public void unlockDetailShowsRemoteUnlockFromMainScreen() throws Exception {
		adminWithLock();
		MainActivity main = openMain();
		// The unlock goes through the screen, so the log's single entry is one the app made
		// itself.
		tapGrid(main, "远程开锁");
		waitForToast("开锁成功");

		tapGrid(main, "查看日志");
		LogActivity logs = Robolectric.buildActivity(LogActivity.class, waitForStarted(LogActivity.class)).setup().get();
		tab(logs, 1).performClick();
		ListView unlocks = logs.findViewById(R.id.lv_openlock_log);
		waitForRows(unlocks, 1);
		String time = rowText(unlocks, 0, R.id.tv_open_time);
		tapRow(unlocks, 0);
		Activity detail = Robolectric.buildActivity(OpenLockLogDetailActivity.class,
				waitForStarted(OpenLockLogDetailActivity.class)).setup().get();
		assertEquals("alice", text(detail, R.id.tv_open_name));
		assertEquals("手机远程", text(detail, R.id.tv_open_mode));
		assertEquals("前门", text(detail, R.id.tv_lock_name));
		assertEquals(time, text(detail, R.id.tv_open_time));
	}

	@Test
	public void pushMessagesOpenAlarmAndJoinRequestScreens() throws Exception {
		adminWithLock();
		openMain();
		// Opening the main screen must set the push alias to alice's user id and the tags to the
		// family id alone.
		assertEquals(userId("alice"), JPushInterface.getAlias());
		assertEquals(Collections.singleton(home), JPushInterface.getTags());

		// Imgflag 0 with an empty ImgURI is an alarm push without a picture.
		String alarmMsg = "{\"data\":{\"alarmtype\":9,\"alarmtime\":\"2024-05-01 08:30:00\",\"Imgflag\":0,\"ImgURI\":\"\"}}";
		push(alarmMsg);
		Intent opened = waitForStarted(PushAlarmDetailActivity.class);
		// The started screen gets the raw push JSON, unchanged, in its message extra.
		assertEquals(alarmMsg, opened.getStringExtra("message"));
		Activity alarm = Robolectric.buildActivity(PushAlarmDetailActivity.class, opened).setup().get();
		assertEquals("火警", text(alarm, R.id.tv_open_type));
		assertEquals("2024-05-01 08:30:00", text(alarm, R.id.tv_open_time));

		String joinMsg = "{\"data\":{\"username\":\"bob\",\"authinfo\":\"我是鲍勃\"}}";
		push(joinMsg);
		opened = waitForStarted(AllowJoinActivity.class);
		assertEquals(joinMsg, opened.getStringExtra("message"));
		Activity join = Robolectric.buildActivity(AllowJoinActivity.class, opened).setup().get();
		assertEquals("用户bob希望加入您的家庭，是否同意？", text(join, R.id.tv_statement));
		assertEquals("我是鲍勃", text(join, R.id.tv_message));
	}

	@Test
	public void logsAreOfferedOnlyToAdminsOfAFamilyWithDevices() throws Exception {
		// Alice gets a family but no device yet, so adminWithLock is not used here.
		home = registerWithFamily("alice", "secret1", "Home");
		MainActivity empty = Robolectric.buildActivity(MainActivity.class, login("alice", "secret1")).setup().get();
		waitForToast("现在还没有设备，请先添加设备");
		assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_no_device).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.gv_main_function).getVisibility());

		// Once the family has a lock, the member bob sees the unlock item but no log item, while
		// alice's grid offers it (see openMain).
		api("devices/add", "homeid", home, "deviceid", "L1", "devicetype", "01", "devicename", "前门");
		joinAsMember("bob");
		MainActivity member = Robolectric.buildActivity(MainActivity.class, login("bob", "secret1")).setup().get();
		waitFor("member's grid", () -> gridItem(member, "远程开锁") != null);
		assertNull(gridItem(member, "查看日志"));
	}

	@Test
	public void pushedAlarmPictureAndPushesThatOpenNothing() throws Exception {
		String uri = pngUri();
		// Imgflag 1 with a file URI from pngUri, so the pushed alarm must show that picture.
		push("{\"data\":{\"alarmtype\":3,\"alarmtime\":\"2024-05-01 09:00:00\",\"Imgflag\":1,\"ImgURI\":\"" + uri + "\"}}");
		Activity alarm = Robolectric.buildActivity(PushAlarmDetailActivity.class,
				waitForStarted(PushAlarmDetailActivity.class)).setup().get();
		assertEquals("暴力开锁", text(alarm, R.id.tv_open_type));
		waitForPicture(alarm);

		push("{\"data\":{\"deviceid\":\"L1\"}}"); // neither an alarm nor a join request
		push("not json");
		// A broadcast carrying no extra at all.
		Intent noMessage = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(PUSH_CATEGORY);
		app.sendBroadcast(noMessage);
		// Runs the queued receiver work. After that, no activity start may be recorded, because
		// waitForStarted already took the alarm detail off the queue.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---- helpers ----

	/** A small PNG on disk, as the alarm's picture. */
	private static String pngUri() throws Exception {
		// deleteOnExit keeps the file for the whole run, so the image loader can still read it
		// later.
		File png = File.createTempFile("alarm", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png);
		return "file://" + png.getAbsolutePath();
	}

	private void waitForPicture(Activity screen) {
		ImageView pic = screen.findViewById(R.id.iv_alarm_pic);
		// Width 8 matches the PNG written by pngUri, so a placeholder or any other bitmap does not
		// pass.
		waitFor("alarm picture", () -> pic.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 8);
	}

	private void adminWithLock() throws Exception {
		home = registerWithFamily("alice", "secret1", "Home");
		api("devices/add", "homeid", home, "deviceid", "L1", "devicetype", "01", "devicename", "前门");
	}

	/** A remote unlock of the lock by a member of the family. */
	private void unlockBy(String name) throws Exception {
		// The backend answers ret 0 on success; the unlock is logged against the family, lock L1
		// and the user's id.
		assertEquals(0, api("devices/ctrl/openlock", "homeid", home, "deviceid", "L1", "userid", userId(name)).getInt("ret"));
	}

	/** Another user who asks to join the family and is let in. */
	private void joinAsMember(String name) throws Exception {
		register(name, "secret1");
		// A join request followed by authresult with auths 1 accepts the user, making them a
		// member of home.
		api("homes/join", "homeid", home, "username", name, "authinfo", "hi");
		assertEquals(0, api("homes/authresult", "homeid", home, "username", name, "auths", "1").getInt("ret"));
	}

	private String userId(String name) throws Exception {
		// Logs in through the api with the MD5 of the shared password secret1 and reads
		// data.userid. Every user in these tests must therefore use that password.
		return String.valueOf(api("sysusers/login", "name", name, "pwd", MD5.getMD5("secret1"))
				.getJSONObject("data").getInt("userid"));
	}

	/** An alarm as the lock sends it. */
	private void alarm(String type, String imgUri) throws Exception {
		// imgflag is 1 only when a picture URI is given. The lock id L1 alone ties the alarm to
		// the family.
		JSONObject r = api("alarms/add", "deviceid", "L1", "alarmtype", type, "imgflag", imgUri.isEmpty() ? "0" : "1",
				"imguri1", imgUri);
		assertEquals(0, r.getInt("ret"));
	}

	private MainActivity openMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, login("alice", "secret1")).setup().get();
		// Waits until the grid shows the log item, which needs the family and its devices loaded
		// for an admin.
		waitFor("main grid", () -> gridItem(main, "查看日志") != null);
		return main;
	}

	private LogActivity openLogs() {
		// The grid tap only records the LogActivity intent, which is then built into a live
		// screen.
		tapGrid(openMain(), "查看日志");
		return Robolectric.buildActivity(LogActivity.class, waitForStarted(LogActivity.class)).setup().get();
	}

	private static View gridItem(MainActivity main, String label) {
		GridView grid = main.findViewById(R.id.gv_main_function);
		// Only laid-out children are searched. The result is null when no item carries the label,
		// as with a member's log item.
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView tv = grid.getChildAt(i).findViewById(R.id.tv_main_grid_item);
			if (label.equals(tv.getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	private static void tapGrid(MainActivity main, String label) {
		GridView grid = main.findViewById(R.id.gv_main_function);
		View item = gridItem(main, label);
		int pos = grid.indexOfChild(item);
		// The child's position is passed as both the position and the id.
		grid.performItemClick(item, pos, pos);
	}

	private static View tab(LogActivity logs, int i) {
		// The tab layout's first child holds one view per tab, in order: index 0 is the alarm tab
		// and 1 the unlock tab.
		return ((ViewGroup) ((ViewGroup) logs.findViewById(R.id.tab)).getChildAt(0)).getChildAt(i);
	}

	private static String tabTitle(LogActivity logs, int i) {
		return ((TextView) tab(logs, i)).getText().toString();
	}

	/** Waits until the list holds the rows (the footer aside). */
	private void waitForRows(ListView list, int rows) {
		// Both the adapter and the list must count rows + 1, the last item being the load-more
		// footer; for example, 10 rows means 11.
		waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows + 1 && list.getCount() == rows + 1);
	}

	/** The row as the list's adapter draws it (the list may show only the first few). */
	private static String rowText(ListView list, int row, int id) {
		// A fresh view is bound for the row (null convert view), so rows scrolled out of sight can
		// still be read.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static TextView footer(ListView list) {
		ListAdapter a = list.getAdapter();
		// The footer is the adapter's last item and is itself a TextView.
		return (TextView) a.getView(a.getCount() - 1, null, list);
	}

	private static void tapRow(ListView list, int row) {
		// Uses the laid-out child at that position, so only rows already on screen can be tapped.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private static SwipeRefreshLayout swipe(ListView list) {
		// Each log list sits directly inside its swipe refresh layout.
		return (SwipeRefreshLayout) list.getParent();
	}

	/** What a pull does: the spinner shows and the layout's listener is told. */
	private static void pullToRefresh(ListView list) throws Exception {
		SwipeRefreshLayout layout = swipe(list);
		// The spinner is set first so the screen sees a refresh in progress, as after a real pull.
		// field then reads the private listener by reflection, since no pull gesture is played.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) field(layout, "mListener")).onRefresh();
	}

	/** A tapped notification as the push service hands it to the app. */
	private void push(String json) {
		Intent intent = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		intent.addCategory(PUSH_CATEGORY);
		// The JSON goes under the push extras key; the opened screens later get it back as their
		// message extra.
		intent.putExtra(JPushInterface.EXTRA_EXTRA, json);
		app.sendBroadcast(intent);
	}
}
