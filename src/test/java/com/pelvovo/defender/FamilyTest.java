/*
 * Drives the app's family screens under Robolectric against the backend that the base class starts
 * fresh for each test, checking both what the screens show and what the backend stores. Each test
 * seeds the backend with direct api calls (registrations, join requests, devices), signs in
 * through the login screen, then moves between screens by clicking a view, waiting for the started
 * activity's intent and building that activity from it. Results are read back through the same
 * direct calls (login data, homes/info, users, authlogs) and compared with toasts and list rows.
 * Requests run on worker threads, so checks after a click go through waitFor or waitForToast, and
 * some tests wait for a class's workers to end before finishing.
 */
package com.pelvovo.defender;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.pelvovo.defender.adapter.FamilyMemberAdapter;
import com.pelvovo.defender.utils.MD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import server.BackendServer;

/** The family screens, each job as a user runs it, against the backend stand-in. */
public class FamilyTest extends AppTestBase {
	/**
	 * Password for every user these tests register; signIn, loginData and userId all assume it, so
	 * a user registered with another password could not be reached through them.
	 */
	private static final String PWD = "secret123";
	/**
	 * Toast the main screen shows when the default family has no device; tests use it as the sign
	 * that the main screen loaded, or reloaded, for such a family.
	 */
	private static final String NO_DEVICE = "现在还没有设备，请先添加设备";

	@Test
	public void createFamilyAtFirstLogin() throws Exception {
		// bob is registered without a family, so his login opens the create-or-join screen rather
		// than the main screen.
		CreateOrJoinFamilyActivity first = firstScreen("bob");
		setText(first, R.id.et_family_name, "Sunny Home");
		setText(first, R.id.et_family_address, "1 River Road");
		setText(first, R.id.et_house_num, "302");
		click(first, R.id.btn_confirm);
		// The intent is kept so the main screen can be built from it after the success toast.
		Intent toMain = waitForStarted(MainActivity.class);
		waitForToast("创建家庭成功");
		String home = user().getDefaultFamily().getFamilyId();
		assertEquals("Sunny Home", user().getDefaultFamily().getFamilyName());
		// The family the app cached as default must be the one the backend reports as bob's
		// default home.
		assertEquals(home, defaultHome("bob").getString("homeid"));
		assertEquals(asList("1 River Road", "302"), fields(info(home), "address", "houseNum"));
		MainActivity main = open(MainActivity.class, toMain);
		waitForToast(NO_DEVICE);
		ListView families = next(main, R.id.rl_family_item, FamilyGroupActivity.class).findViewById(R.id.lv_family_group);
		assertEquals(asList("Sunny Home"), rows(families, R.id.tv_family_name));
	}

	@Test
	public void createFamilyWithHomeWifi() throws Exception {
		// carol has no family, so the create screen is opened directly rather than reached through
		// login.
		register("carol", PWD);
		signIn("carol");
		// A faked Wi-Fi connection, so the create screen has an SSID to prefill its name field
		// with.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeNet");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		CreateFamilyActivity create = open(CreateFamilyActivity.class, new Intent(app, CreateFamilyActivity.class));
		assertEquals("HomeNet", text(create, R.id.et_wifi_name));
		setText(create, R.id.et_family_name, "Lake House");
		setText(create, R.id.et_wifi_password, "wifi-pass");
		click(create, R.id.btn_confirm);
		waitForStarted(MainActivity.class);
		// The app keeps the Wi-Fi name and password in the save_wifi preferences under these two
		// keys.
		SharedPreferences saved = app.getSharedPreferences("save_wifi", Context.MODE_PRIVATE);
		assertEquals(asList("HomeNet", "wifi-pass"), asList(saved.getString("WifiSSID", ""), saved.getString("WifiPassword", "")));
		assertEquals(asList("Lake House", "Lake House"),
				asList(user().getDefaultFamily().getFamilyName(), defaultHome("carol").getString("homename")));
		// The new family is the user's only family as well as the default.
		assertEquals(asList(user().getDefaultFamily()), user().getFamilies());
	}

	@Test
	public void createFamilyFailureClosesDialogWithMessage() throws Exception {
		register("carol", PWD);
		signIn("carol");
		CreateFamilyActivity create = open(CreateFamilyActivity.class, new Intent(app, CreateFamilyActivity.class));
		setText(create, R.id.et_wifi_name, "HomeNet");
		setText(create, R.id.et_wifi_password, "wifi-pass");
		server.stop(0); // the backend restarts empty: carol is unknown to it
		// Port 0 gets any free port, so the new server lives at a new address and the property has
		// to be set again.
		server = BackendServer.start(0);
		System.setProperty("defender.server", "http://127.0.0.1:" + server.getAddress().getPort());
		click(create, R.id.btn_confirm);
		waitForToast("用户不存在");
		// The progress dialog must close on the error path as well as on success.
		assertFalse(create.isDialogShowing());
		// The first request's workers must be finished before the server is stopped, so the second
		// click's failure comes from its own request.
		waitForWorkersToEnd(CreateFamilyActivity.class);
		// With no server running the request cannot connect at all, which the app reports as a
		// general failure, not a backend message.
		server.stop(0);
		click(create, R.id.btn_confirm);
		waitForToast("请求失败");
		assertFalse(create.isDialogShowing());
	}

	@Test
	public void joinFamilyByIdFromBothEntries() throws Exception {
		String home = oak();
		// dave has no family, so he joins from the create-or-join screen's join tab.
		CreateOrJoinFamilyActivity first = joinTab(firstScreen("dave"));
		sendJoin(next(first, R.id.btn_input_familyid, JoinFamilyActivity.class), home, "Dave from 3B");
		registerWithFamily("erin", PWD, "Erin Family");
		// erin already owns a family, so she reaches the join form through the family group
		// screen's dialog instead.
		openJoinDialog("erin").findViewById(R.id.tv_input_homeid).performClick();
		sendJoin(open(JoinFamilyActivity.class, waitForStarted(JoinFamilyActivity.class)), home, "Erin here");
		JSONArray logs = authlogs(home); // newest first
		assertEquals(2, logs.length());
		// Neither request has been answered, and 0 is the result the log holds before an answer.
		assertEquals(asList("erin", "Erin here", 0), fields(logs.getJSONObject(0), "username", "authinfo", "result"));
		assertEquals(asList("dave", "Dave from 3B", 0), fields(logs.getJSONObject(1), "username", "authinfo", "result"));
	}

	@Test
	public void createAndJoinFormChecksSendNothing() throws Exception {
		CreateOrJoinFamilyActivity first = firstScreen("bob");
		// Clicked with every field empty, the first screen rejects the missing family name.
		assertToastOnClick(first, R.id.btn_confirm, "家庭名称不能为空");
		CreateFamilyActivity create = open(CreateFamilyActivity.class, new Intent(app, CreateFamilyActivity.class));
		assertEquals("", text(create, R.id.et_wifi_name)); // no Wi-Fi connected
		setText(create, R.id.et_wifi_password, "wifi-pass");
		assertToastOnClick(create, R.id.btn_confirm, "Wifi名称不能为空！");
		setText(create, R.id.et_wifi_name, "HomeNet");
		// A single space is treated as no password, so the check looks past whitespace.
		setText(create, R.id.et_wifi_password, " ");
		assertToastOnClick(create, R.id.btn_confirm, "Wifi密码不能为空！");
		setText(create, R.id.et_wifi_password, "wifi-pass");
		// The name is cleared so that only the family-name check can fail.
		setText(create, R.id.et_family_name, "");
		assertToastOnClick(create, R.id.btn_confirm, "家庭名称不能为空！");
		JoinFamilyActivity join = next(joinTab(first), R.id.btn_input_familyid, JoinFamilyActivity.class);
		assertToastOnClick(join, R.id.btn_confirm, "家庭ID不能为空");
		// The fresh backend has no home 9999, so this request passes the form checks and is
		// refused by the server.
		setText(join, R.id.et_family_id, "9999");
		assertToastOnClick(join, R.id.btn_confirm, "验证消息不能为空");
		setText(join, R.id.et_verify_info, "hello");
		click(join, R.id.btn_confirm);
		waitForToast("家庭不存在");
		// None of the rejected forms created a home for bob.
		assertEquals(0, loginData("bob").getJSONArray("homes").length());
		assertFalse(showedToast("创建家庭失败")); // the first check kept the fragment's request back
	}

	@Test
	public void joinByQrCodeOpensScannerFromBothEntries() throws Exception {
		CreateOrJoinFamilyActivity first = joinTab(firstScreen("dave"));
		// The scanner is started with a request type telling it the scan is for joining a family.
		click(first, R.id.btn_scan_qrcode);
		assertEquals("join_family", scanRequest());
		registerWithFamily("erin", PWD, "Erin Family");
		// The same request type comes from the family group screen's join dialog.
		openJoinDialog("erin").findViewById(R.id.tv_scan_qrcode).performClick();
		assertEquals("join_family", scanRequest());
	}

	@Test
	public void setFamilyWithoutDevicesAsDefaultRefreshesMain() throws Exception {
		// Reopened with no signed-in user (the app's process was restarted), the screen closes.
		assertTrue(Robolectric.buildActivity(FamilyDetailActivity.class).setup().get().isFinishing());
		String oak = oak();
		// A second family for admin, so the group list has two rows.
		String pine = api("homes/create", "userid", userId("admin"), "homename", "Pine Family").getJSONObject("data")
				.getString("homeid");
		// Oak is made default explicitly, so Pine starts as the non-default second row.
		api("sysusers/setdefaulthome", "userid", userId("admin"), "homeid", oak);
		// Only Oak has a device, so the main grid shows lock items for Oak and would be empty for
		// Pine.
		addLock(oak);
		// Gives Pine a property account, which the detail screen shows once its homes/info request
		// returns.
		api("homes/bindProperty", "homeid", pine, "prptname", "PM-Pine");
		MainActivity main = main("admin");
		GridView grid = main.findViewById(R.id.gv_main_function);
		// The grid fills after a request, so its items are waited for.
		waitFor("lock items", () -> rows(grid, R.id.tv_main_grid_item).contains("远程开锁"));
		ListView list = next(main, R.id.rl_family_item, FamilyGroupActivity.class).findViewById(R.id.lv_family_group);
		assertEquals(asList("Oak Family", "Pine Family"), rows(list, R.id.tv_family_name));
		// rows gives "" for a hidden view, so only the first row shows its default marker.
		assertEquals(asList("默认", ""), rows(list, R.id.tv_default_family));
		// Row 1 is Pine; the position and id are passed as the same index.
		list.performItemClick(list.getChildAt(1), 1, 1);
		FamilyDetailActivity detail = open(FamilyDetailActivity.class, waitForStarted(FamilyDetailActivity.class));
		waitFor("homes/info", () -> text(detail, R.id.tv_tenement_account).equals("PM-Pine"));
		assertEquals("Pine Family", text(detail, R.id.tv_family_name));
		click(detail, R.id.tv_set_default_family);
		waitForToast("设置默认家庭成功");
		assertEquals(pine, user().getDefaultFamily().getFamilyId());
		assertEquals(pine, defaultHome("admin").getString("homeid"));
		waitForToast(NO_DEVICE); // MainActivity refreshed for Pine, not Oak
		// Pine has no device, so the refreshed grid is empty.
		assertEquals(0, grid.getAdapter().getCount());
		ListView again = next(main, R.id.rl_family_item, FamilyGroupActivity.class).findViewById(R.id.lv_family_group);
		assertEquals(asList("", "默认"), rows(again, R.id.tv_default_family));
	}

	@Test
	public void adminRemovesFamilyMember() throws Exception {
		String home = oak();
		addMember("dave", home);
		// For dave, a plain member with one family, the detail screen hides the member entry.
		assertEquals(View.GONE, detail(main("dave"), 0).findViewById(R.id.rl_family_member).getVisibility());
		ListView list = next(detail(main("admin"), 0), R.id.tv_family_member, FamilyMemberActivity.class).findViewById(R.id.lv_family_member);
		waitFor("members", () -> rows(list, R.id.tv_member_name).equals(asList("admin", "dave")));
		// Row 1 is dave; row 0 is the admin.
		list.getChildAt(1).findViewById(R.id.tv_delete_member).performClick();
		waitForToast("移除用户成功");
		waitFor("row gone", () -> rows(list, R.id.tv_member_name).equals(asList("admin")));
		assertEquals(1, users(home).length());
		// The adapter's delete request runs on a worker that must end before the test does.
		waitForWorkersToEnd(FamilyMemberAdapter.class);
	}

	@Test
	public void adminRemovesMemberOfFamilyThatIsNotDefault() throws Exception {
		String oak = oak();
		String pine = api("homes/create", "userid", userId("admin"), "homename", "Pine Family").getJSONObject("data")
				.getString("homeid");
		api("sysusers/setdefaulthome", "userid", userId("admin"), "homeid", oak);
		addMember("dave", oak);
		request("dave", pine, "me too");
		// auths 1 approves the request, so dave belongs to both families.
		api("homes/authresult", "homeid", pine, "username", "dave", "auths", "1");
		// Row 1 of admin's family list is Pine, the non-default family.
		ListView list = next(detail(main("admin"), 1), R.id.tv_family_member, FamilyMemberActivity.class).findViewById(R.id.lv_family_member);
		waitFor("members", () -> rows(list, R.id.tv_member_name).equals(asList("admin", "dave")));
		list.getChildAt(1).findViewById(R.id.tv_delete_member).performClick();
		waitForToast("移除用户成功");
		// Only Pine lost dave: one user left there, two still in Oak.
		assertEquals(asList(1, 2), asList(users(pine).length(), users(oak).length()));
	}

	@Test
	public void personalCentreShowsAndEditsDefaultFamily() throws Exception {
		String home = oak();
		// Sets the address and house number the personal centre shows for the default family.
		api("homes/update", "homeid", home, "address", "1 Oak Lane", "housecode", "12A");
		PersonalCenterActivity pc = next(main("admin"), R.id.rl_personal_center, PersonalCenterActivity.class);
		assertEquals(asList("Oak Family", home, "1 Oak Lane", "12A"), asList(text(pc, R.id.tv_family_name),
				text(pc, R.id.tv_family_id), text(pc, R.id.tv_family_address), text(pc, R.id.tv_house_num)));
		edit(pc, R.id.tv_family_name, "Maple Family", "家庭名称修改成功");
		edit(pc, R.id.tv_family_address, "9 Maple Road", "家庭地址修改成功");
		edit(pc, R.id.tv_house_num, "7B", "家庭门牌号修改成功");
		// The three edits reached the backend under its own key names.
		assertEquals(asList("Maple Family", "9 Maple Road", "7B"), fields(info(home), "homename", "address", "houseNum"));
		click(pc, R.id.tv_my_qrcode);
		QRcodeActivity qr = open(QRcodeActivity.class, waitForStarted(QRcodeActivity.class));
		// The QR screen gets the family id as an extra and shows the same id.
		assertEquals(home, qr.getIntent().getStringExtra("familyId"));
		assertEquals(home, text(qr, R.id.tv_family_id));
		addMember("dave", home);
		PersonalCenterActivity other = next(main("dave"), R.id.rl_personal_center, PersonalCenterActivity.class);
		for (int id : new int[] {R.id.tv_family_name, R.id.tv_family_address, R.id.tv_house_num}) {
			// For a plain member every editable field answers with the no-permission toast and
			// opens no dialog.
			assertToastOnClick(other, id, "权限不足，无法操作");
		}
	}

	@Test
	public void propertyBindingIsSentAndRemembered() throws Exception {
		String home = oak();
		SettingActivity settings = next(main("admin"), R.id.tv_setting, SettingActivity.class);
		click(settings, R.id.tv_enable_tenement);
		// The controller is kept so the screen can be torn down while its request is still
		// running.
		ActivityController<EnableTenementActivity> screen = Robolectric.buildActivity(EnableTenementActivity.class,
				waitForStarted(EnableTenementActivity.class)).setup();
		EnableTenementActivity bind = screen.get();
		// The account fields stay hidden until the toggle is switched on.
		assertEquals(View.GONE, bind.findViewById(R.id.ll_auth).getVisibility());
		click(bind, R.id.tb_isenable);
		assertEquals(View.VISIBLE, bind.findViewById(R.id.ll_auth).getVisibility());
		// Empty house number is checked before the account.
		assertToastOnClick(bind, R.id.btn_authorization, "门牌号不能为空");
		setText(bind, R.id.et_house_number, "12A");
		assertToastOnClick(bind, R.id.btn_authorization, "物业账号不能为空");
		setText(bind, R.id.et_tenement_account, "PM-Oak-01");
		click(bind, R.id.btn_authorization);
		screen.pause().stop().destroy(); // the user leaves before the server answers
		// The success toast still appears after the screen that sent the request is destroyed.
		waitForToast("物业授权成功");
		assertEquals(asList("12A", "PM-Oak-01"), fields(info(home), "houseNum", "prptname"));
		EnableTenementActivity again = next(settings, R.id.tv_enable_tenement, EnableTenementActivity.class);
		// A fresh instance shows the binding enabled with the account filled in, so the state
		// outlives the destroyed screen.
		assertTrue(((ToggleButton) again.findViewById(R.id.tb_isenable)).isChecked());
		assertEquals("PM-Oak-01", text(again, R.id.et_tenement_account));
	}

	@Test
	public void adminApprovesInListAndRefusesInDetail() throws Exception {
		String home = oak();
		// With no device the main grid is empty, so the lock is needed for the 用户授权 item to
		// appear.
		addLock(home);
		// dave asks first and erin second; the list shows newest first, so erin is row 0.
		twoRequests(home);
		ListView list = open(AuthorityLogActivity.class, gridItem(main("admin"), "用户授权", AuthorityLogActivity.class))
				.findViewById(R.id.lv_auth);
		waitFor("requests", () -> rows(list, R.id.tv_username).equals(asList("erin", "dave")));
		assertEquals(asList("Erin here", "Dave from 3B"), rows(list, R.id.tv_verify_info));
		list.getChildAt(1).findViewById(R.id.tv_accept_state).performClick();
		waitForToast("已同意dave加入家庭");
		// The agreed row changes to 已同意 while erin's row still offers 同意.
		waitFor("agreed row", () -> rows(list, R.id.tv_accept_state).equals(asList("同意", "已同意")));
		waitForWorkersToEnd(AuthorityLogActivity.class);
		// Now in a family, dave's login opens the main screen.
		assertEquals(MainActivity.class.getName(), signIn("dave").getComponent().getClassName());
		assertEquals(home, user().getDefaultFamily().getFamilyId());
	}

	@Test
	public void refusalInDetailShowsRefusedInLog() throws Exception {
		String home = oak();
		addLock(home);
		twoRequests(home);
		// The controller is kept so the log can be paused and resumed after the refusal.
		ActivityController<AuthorityLogActivity> log = Robolectric.buildActivity(AuthorityLogActivity.class,
				gridItem(main("admin"), "用户授权", AuthorityLogActivity.class)).setup();
		ListView list = log.get().findViewById(R.id.lv_auth);
		waitFor("requests", () -> rows(list, R.id.tv_username).equals(asList("erin", "dave")));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The detail screen gets copied extras, so it shares no objects with the log screen.
		AuthorityDetailActivity detail = open(AuthorityDetailActivity.class, delivered(waitForStarted(AuthorityDetailActivity.class)));
		assertEquals(asList("erin", "Erin here"), asList(text(detail, R.id.tv_username), text(detail, R.id.tv_verify_info)));
		click(detail, R.id.btn_disagree);
		waitForToast("发送成功");
		waitForWorkersToEnd(AuthorityDetailActivity.class);
		// Entry 0 is erin's, the newest; 2 is the stored result of a refusal.
		assertEquals(2, authlogs(home).getJSONObject(0).getInt("result"));
		// Resuming the log screen is what shows the refusal in its list.
		log.pause().resume();
		waitFor("refused row", () -> rows(list, R.id.tv_accept_state).equals(asList("已拒绝", "同意")));
		// Refused, erin still has no family, so her login opens the create-or-join screen.
		assertEquals(CreateOrJoinFamilyActivity.class.getName(), signIn("erin").getComponent().getClassName());
	}

	@Test
	public void joinRequestPushIsAgreedOrRefused() throws Exception {
		String home = oak();
		twoRequests(home);
		// Signing in sets the current user that the push screen acts for.
		signIn("admin");
		AllowJoinActivity allow = push("dave", "Dave from 3B");
		assertEquals("用户dave希望加入您的家庭，是否同意？", text(allow, R.id.tv_statement));
		assertEquals("Dave from 3B", text(allow, R.id.tv_message));
		click(allow, R.id.btn_agree);
		waitForToast("已同意dave加入家庭");
		// A second push brings up a new screen for erin's request.
		click(push("erin", "Erin here"), R.id.btn_disagree);
		waitForToast("已拒绝erin加入家庭");
		assertEquals(2, users(home).length());
		// Index 1 is dave; index 0 is the admin who created the family.
		assertEquals("dave", users(home).getJSONObject(1).getString("username"));
		assertEquals(2, authlogs(home).getJSONObject(0).getInt("result"));
		waitForWorkersToEnd(AllowJoinActivity.class);
	}

	// ---- helpers ----

	/** The intent as a device delivers it: the extras are copies, not the sender's objects. */
	private static Intent delivered(Intent intent) {
		// Writing the intent to a parcel and reading it back from position 0 yields an intent with
		// its own copies of every extra.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	/** Logs in, first dropping the screens started before, so the login's own next screen is returned. */
	private Intent signIn(String name) {
		// Drains every started activity still queued, so the login helper sees only its own.
		while (shadowOf(app).getNextStartedActivity() != null) {
			continue;
		}
		return login(name, PWD);
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Fails at once when the app started some other screen than the one expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private <T extends Activity> T next(Activity from, int id, Class<T> cls) {
		click(from, id);
		return open(cls, waitForStarted(cls));
	}

	private MainActivity main(String name) {
		return open(MainActivity.class, signIn(name));
	}

	/**
	 * row indexes the family group list, in the order of the user's families.
	 */
	private FamilyDetailActivity detail(MainActivity main, int row) {
		ListView list = next(main, R.id.rl_family_item, FamilyGroupActivity.class).findViewById(R.id.lv_family_group);
		list.performItemClick(list.getChildAt(row), row, row);
		return open(FamilyDetailActivity.class, waitForStarted(FamilyDetailActivity.class));
	}

	private Dialog openJoinDialog(String name) {
		click(next(main(name), R.id.rl_family_item, FamilyGroupActivity.class), R.id.iv_join_family);
		// The latest dialog may not be the join dialog yet, so the wait also looks for one of its
		// views.
		waitFor("join dialog", () -> getLatestDialog() != null
				&& getLatestDialog().findViewById(R.id.tv_input_homeid) != null);
		return getLatestDialog();
	}

	private void sendJoin(JoinFamilyActivity join, String home, String info) {
		setText(join, R.id.et_family_id, home);
		setText(join, R.id.et_verify_info, info);
		click(join, R.id.btn_confirm);
		// The screen finishes once the request succeeds; only then is the latest toast read.
		waitFor("request sent", join::isFinishing);
		assertEquals("请求发送成功，请耐心等待管理员处理", getTextOfLatestToast());
	}

	private Intent gridItem(MainActivity main, String label, Class<? extends Activity> cls) {
		GridView grid = main.findViewById(R.id.gv_main_function);
		waitFor(label, () -> rows(grid, R.id.tv_main_grid_item).contains(label));
		int i = rows(grid, R.id.tv_main_grid_item).indexOf(label);
		// The grid child and position come from the label's index among the visible items.
		grid.performItemClick(grid.getChildAt(i), i, i);
		return waitForStarted(cls);
	}

	private void edit(Activity screen, int id, String value, String toast) {
		click(screen, id);
		Dialog dialog = getLatestDialog();
		// The dialog's first text field takes the new value; button1 is its positive button.
		views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(value);
		dialog.findViewById(android.R.id.button1).performClick();
		waitForToast(toast);
		// After the toast, the field on the screen itself shows the new value.
		assertEquals(value, text(screen, id));
	}

	private AllowJoinActivity push(String name, String info) throws Exception {
		// A notification-opened broadcast limited to the app's own package, as the push library
		// would send it.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.setPackage(app.getPackageName());
		// The request sits under data in the extras JSON, with the same keys as the join request.
		push.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject()
				.put("data", new JSONObject().put("username", name).put("authinfo", info)).toString());
		app.sendBroadcast(push);
		return open(AllowJoinActivity.class, waitForStarted(AllowJoinActivity.class));
	}

	private static void assertToastOnClick(Activity screen, int id, String toast) {
		click(screen, id);
		// The toast is read right after the click, so this only fits checks that toast before any
		// request is sent.
		assertEquals(toast, getTextOfLatestToast());
	}

	/** Per row the list shows: the text of its view, "" when that view is hidden. */
	private static List<String> rows(ViewGroup list, int id) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = list.getChildAt(i).findViewById(id);
			// Hidden views give "", so rows with and without a visible marker still line up by
			// index.
			values.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
		}
		return values;
	}

	private String oak() throws Exception {
		// Registers admin with Oak Family as his first family and returns its id.
		return registerWithFamily("admin", PWD, "Oak Family");
	}

	/** A new user's first screen after login. */
	private CreateOrJoinFamilyActivity firstScreen(String name) throws Exception {
		register(name, PWD);
		// Registered without a family, so signIn lands on the create-or-join screen.
		return open(CreateOrJoinFamilyActivity.class, signIn(name));
	}

	private CreateOrJoinFamilyActivity joinTab(CreateOrJoinFamilyActivity first) {
		// The join tab is found by its text among the tab bar's text views.
		for (TextView tab : views(first.findViewById(R.id.tab), TextView.class)) {
			if (tab.getText().toString().equals("加入家庭")) {
				tab.performClick();
			}
		}
		// The title changes once the tab has switched.
		waitFor("join tab", () -> text(first, R.id.tv_title).equals("加入家庭"));
		return first;
	}

	private String scanRequest() {
		return waitForStarted(MipcaActivityCapture.class).getStringExtra("camera_request_type");
	}

	private static List<Object> fields(JSONObject json, String... keys) {
		List<Object> values = new ArrayList<>();
		for (String key : keys) {
			// opt gives null for a missing key instead of throwing, so a missing field fails the
			// comparison, not the lookup.
			values.add(json.opt(key));
		}
		return values;
	}

	private JSONObject loginData(String name) throws Exception {
		return api("sysusers/login", "name", name, "pwd", MD5.getMD5(PWD)).getJSONObject("data");
	}

	private String userId(String name) throws Exception {
		return String.valueOf(loginData(name).getInt("userid"));
	}

	private JSONObject defaultHome(String name) throws Exception {
		return loginData(name).getJSONObject("defaulthome");
	}

	private JSONObject info(String home) throws Exception {
		// A path with "?" makes api send a GET.
		return api("homes/info?homeid=" + home).getJSONObject("data");
	}

	private JSONArray authlogs(String home) throws Exception {
		// The trailing "?" only forces a GET; it adds no query.
		return api("homes/" + home + "/authlogs?").getJSONArray("data");
	}

	private JSONArray users(String home) throws Exception {
		return api("homes/" + home + "/users?").getJSONArray("data");
	}

	/**
	 * The order sets the log order: erin's request is the newest.
	 */
	private void twoRequests(String home) throws Exception {
		register("dave", PWD);
		register("erin", PWD);
		request("dave", home, "Dave from 3B");
		request("erin", home, "Erin here");
	}

	private void request(String name, String home, String info) throws Exception {
		// The join request is sent directly by user name, as the app's join form would.
		api("homes/join", "homeid", home, "username", name, "authinfo", info);
	}

	private void addMember(String name, String home) throws Exception {
		register(name, PWD);
		request(name, home, "let me in");
		// Approving with auths 1 makes the user a member.
		api("homes/authresult", "homeid", home, "username", name, "auths", "1");
	}

	private void addLock(String home) throws Exception {
		// The device id is built from the home id, so each home gets its own lock.
		api("devices/add", "homeid", home, "deviceid", "LOCK-" + home, "devicetype", "01", "devicename", "Front door");
	}
}
