package com.pelvovo.defender;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.pelvovo.defender.entity.Device;
import com.pelvovo.defender.utils.BLECryptoHelper;
import com.pelvovo.defender.utils.PreferenceUtil;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Main screen and devices, each job run through the screens against the backend stand-in. */
public class MainDevicesTest extends AppTestBase {
	/**
	 * Codes starting 01 are locks and 02 is a second device type. The remaining twelve characters
	 * are the device id, which for a lock also gives its Bluetooth address.
	 */
	private static final String LOCK = "01AABBCCDDEEFF", LOCK2 = "01A1A2A3A4A5A6", PEEP = "02B1B2B3B4B5B6";
	private String home;
	/**
	 * Controller of the latest main screen, kept so tests can pause, resume or destroy it around
	 * other screens.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void mainScreenShowsFamilyGridAndSideMenu() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门", PEEP, "猫眼一");
		// An admin whose family has devices gets these four grid items.
		assertEquals(asList("远程开锁", "蓝牙开锁", "查看日志", "用户授权"), texts(grid(m), R.id.tv_main_grid_item));
		assertEquals(View.GONE, m.findViewById(R.id.tv_no_device).getVisibility());
		assertEquals("alice", text(m, R.id.tv_username));
		View menu = m.findViewById(R.id.sliding_menu);
		// Menu scroll position before the tab click. After two seconds of looper time it must
		// differ, showing that the menu slid.
		int closed = menu.getScrollX();
		click(m, R.id.tv_first_page);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotEquals(closed, menu.getScrollX());
		click(m, R.id.rl_personal_center);
		waitForStarted(PersonalCenterActivity.class);
		click(m, R.id.rl_family_item);
		waitForStarted(FamilyGroupActivity.class);
		openList(m);
		openSetting(m);
		click(m, R.id.tv_add_device);
		assertEquals("add_device", waitForStarted(MipcaActivityCapture.class).getStringExtra("camera_request_type"));
		// A single back press must only warn with a press-again toast.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次退出Defender");
	}

	@Test
	public void remoteUnlockOpensTheOnlyLockAndReportsDeviceErrors() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门", PEEP, "猫眼一");
		tapGrid(m, "远程开锁");
		waitForToast("开锁成功");
		// With a single lock, the tap opens it without a chooser. The backend log records the lock
		// id and alice as the opener.
		assertEquals(asList("AABBCCDDEEFF"), server("log", "deviceid"));
		assertEquals(asList("alice"), server("log", "lockopener"));
		api("devices/delete", "deviceid", "AABBCCDDEEFF"); // removed by another client meanwhile
		// The app still lists the lock, so the tap reaches the backend, and the backend's device
		// error is shown as a toast.
		tapGrid(m, "远程开锁");
		waitForToast("设备不存在");
	}

	@Test
	public void remoteUnlockWithSeveralLocksOpensThePickedOne() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门", LOCK2, "后门");
		tapGrid(m, "远程开锁");
		// With two locks, a popup list offers them by name, in the order they were added.
		ListView popup = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popup_list);
		assertEquals(asList("前门", "后门"), items(popup));
		pick(popup, "后门");
		waitForToast("开锁成功");
		assertEquals(asList("A1A2A3A4A5A6"), server("log", "deviceid"));
		// The popup closes once a lock is picked.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void bluetoothUnlockWritesEncryptedCommandToBoundLock() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Phone address whose 12 hex characters start the decrypted command.
		shadowOf(adapter).setAddress("11:22:33:44:55:66");
		shadowOf(adapter).setEnabled(true);
		MainActivity m = mainAs("alice", LOCK, "前门");
		tapGrid(m, "蓝牙开锁");
		// The settings switch starts off, so the first tap only gets a toast.
		waitForToast("蓝牙开锁功能未开启，请在设置中开启此功能");
		SettingActivity s = openSetting(m);
		click(s, R.id.tb_bluetooth_unlock);
		// With one lock, turning the switch on binds that lock without a chooser.
		waitForToast("已绑定门锁：前门");
		s.finish();
		tapGrid(m, "蓝牙开锁");
		ShadowBluetoothDevice lock = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
		// The lock's Bluetooth address is its id with colons added: AABBCCDDEEFF gives
		// AA:BB:CC:DD:EE:FF. The wait ends once the app has opened a GATT connection to it.
		waitFor("gatt connect", () -> !lock.getBluetoothGatts().isEmpty());
		BluetoothGatt gatt = lock.getBluetoothGatts().get(0);
		String nus = "6e40000%d-b5a3-f393-e0a9-e50e24dcca9e"; // Nordic UART service and its RX characteristic
		BluetoothGattService uart = new BluetoothGattService(UUID.fromString(String.format(nus, 1)), 0);
		uart.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(nus, 2)),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Registered before the simulated connection so that a discovery after connecting can find
		// the write characteristic.
		shadowOf(gatt).addDiscoverableService(uart);
		lock.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		waitForToast("蓝牙服务已连接");
		assertUnlockCommand(shadowOf(gatt).getLatestWrittenBytes(), 1); // written once the services are found
		tapGrid(m, "蓝牙开锁"); // link still up: written at once with the next count
		assertUnlockCommand(shadowOf(gatt).getLatestWrittenBytes(), 2);
	}

	@Test
	public void settingsSwitchBindsAChosenLockAndStaysOffWithoutOne() throws Exception {
		MainActivity m = mainAs("alice", PEEP, "猫眼一");
		SettingActivity s = openSetting(m);
		click(s, R.id.tb_bluetooth_unlock);
		// A family without a lock can't turn the switch on: it stays unchecked and the preference
		// stays false.
		waitForToast("当前家庭没有门锁，无法开启蓝牙开锁");
		assertFalse(((CompoundButton) s.findViewById(R.id.tb_bluetooth_unlock)).isChecked());
		assertFalse(btOn("alice"));

		// mainAs replaces home with carol's new family, so btOn and the keys below refer to that
		// family.
		m = mainAs("carol", LOCK, "前门", LOCK2, "后门");
		s = openSetting(m);
		click(s, R.id.tb_bluetooth_unlock);
		android.support.v7.app.AlertDialog choose = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(asList("前门", "后门"), items(choose.getListView()));
		pick(choose.getListView(), "后门");
		waitForToast("已绑定门锁：后门");
		// Preference keys are a prefix followed by the user name and the family id.
		String key = "carol" + home;
		assertTrue(btOn("carol"));
		// The bound lock's id (without colons) and its name are stored under those keys.
		assertEquals("A1A2A3A4A5A6", PreferenceUtil.getStringValue("lock_btmac" + key, app));
		assertEquals("后门", PreferenceUtil.getStringValue("bluetooth_bind_lock_name" + key, app));
		s = openSetting(m); // shown on when reopened
		assertTrue(((CompoundButton) s.findViewById(R.id.tb_bluetooth_unlock)).isChecked());
		// A second click on the checked switch turns the function off again.
		click(s, R.id.tb_bluetooth_unlock);
		assertFalse(btOn("carol"));
	}

	@Test
	public void deviceListOpensDetailsAndShowsRenamesAndDeletions() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门", PEEP, "猫眼一");
		ActivityController<DeviceListActivity> list = openList(m);
		ListView lv = list.get().findViewById(R.id.lv_device_list);
		// Rows keep the order in which the devices were added, with type codes 01 and 02 shown as
		// type names.
		assertEquals(asList("前门", "猫眼一"), texts(lv, R.id.tv_device_name));
		assertEquals(asList("门锁", "猫眼"), texts(lv, R.id.tv_device_type));

		DeviceListDetailActivity d = openDetail(list, 0);
		// The tapped row hands its Device object over as the device extra.
		assertEquals("AABBCCDDEEFF", ((Device) d.getIntent().getSerializableExtra("device")).getDeviceId());
		menu(d, "修改名称");
		confirm("后门");
		waitForToast("设备名称修改成功");
		assertEquals("后门", text(d, R.id.tv_device_name));
		d.finish();
		// Resuming the paused list must reload it from the backend so the rename shows.
		list.resume();
		assertEquals(asList("后门", "猫眼一"), texts(lv, R.id.tv_device_name));

		d = openDetail(list, 1);
		menu(d, "删除设备");
		confirm();
		waitForToast("删除设备成功");
		// Deleting finishes the detail screen; afterwards the list and the backend hold only the
		// renamed lock.
		assertTrue(d.isFinishing());
		list.resume();
		assertEquals(asList("后门"), texts(lv, R.id.tv_device_name));
		assertEquals(asList("后门"), server("devices", "devicename"));
	}

	@Test
	public void deviceDetailShowsServerInfoAndOpensAccessoryScanner() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门");
		// An unlock is logged for the lock before its detail opens. The texts checked below come
		// from the devices/info reply.
		api("devices/ctrl/openlock", "homeid", home, "deviceid", "AABBCCDDEEFF", "userid", "1");
		DeviceListDetailActivity d = openDetail(openList(m), 0);
		assertEquals(asList("100%", "开启", "关闭", "门锁", "1.0.0", "Defender Devices", "SL-100 smart lock", "AABBCCDDEEFF"),
				asList(text(d, R.id.tv_electricity), text(d, R.id.tv_lockstatus), text(d, R.id.tv_interstatus),
						text(d, R.id.tv_device_type), text(d, R.id.tv_firmwareVersion), text(d, R.id.tv_manufacturer),
						text(d, R.id.tv_productmodel), text(d, R.id.tv_serialCode)));
		// The lock section is visible for a type 01 device.
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_type_lock).getVisibility());
		menu(d, "添加配件");
		// The accessory scan is started with its own request type.
		assertEquals("add_accessary", waitForStarted(MipcaActivityCapture.class).getStringExtra("camera_request_type"));
	}

	@Test
	public void memberSeesOnlyUnlockItemsAndNoDeviceMenu() throws Exception {
		mainAs("alice", LOCK, "前门");
		register("bob", "secret1");
		// Bob asks to join and is accepted (auths 1), so he logs in as a plain member.
		api("homes/join", "homeid", home, "username", "bob", "authinfo", "");
		api("homes/authresult", "homeid", home, "username", "bob", "auths", "1");
		MainActivity m = openMain("bob", true);
		assertEquals(asList("远程开锁", "蓝牙开锁"), texts(grid(m), R.id.tv_main_grid_item));
		DeviceListDetailActivity d = openDetail(openList(m), 0);
		// A member gets no more-menu icon, so rename, delete and the other menu items are out of
		// reach.
		assertEquals(View.GONE, d.findViewById(R.id.iv_more).getVisibility());
	}

	@Test
	public void scannedDeviceIsAddedShownAndRefreshesMainGrid() throws Exception {
		MainActivity m = mainAs("alice");
		waitForToast("现在还没有设备，请先添加设备");
		assertEquals(View.VISIBLE, m.findViewById(R.id.tv_no_device).getVisibility());
		click(m, R.id.tv_no_device);
		waitForStarted(MipcaActivityCapture.class);
		// The scanner only exists as a recorded intent. Main is paused and the scan result is
		// played into DeviceDetailActivity directly.
		main.pause();
		DeviceDetailActivity dd = Robolectric.buildActivity(DeviceDetailActivity.class, scanned(LOCK)).setup().get();
		waitForToast("添加成功");
		// The backend holds the lock under the default name the screen gave it.
		assertEquals(asList("我家的门锁0"), server("devices", "devicename"));
		assertEquals(asList("我家的门锁0", "AABBCCDDEEFF", "门锁"),
				asList(text(dd, R.id.tv_device_name), text(dd, R.id.tv_device_id), text(dd, R.id.tv_device_type)));
		dd.finish();
		// Resuming main must reload its devices, showing the grid with the admin's four items.
		main.resume();
		assertEquals(View.VISIBLE, grid(m).getVisibility());
		assertEquals(asList("远程开锁", "蓝牙开锁", "查看日志", "用户授权"), texts(grid(m), R.id.tv_main_grid_item));

		// Scanning the same code again is refused as already added.
		Robolectric.buildActivity(DeviceDetailActivity.class, scanned(LOCK)).setup();
		waitForToast("设备已被添加");
		main.pause().stop().destroy(); // e.g. rotated: the old screen must no longer act on broadcasts
		// sendBroadcastSync runs registered receivers at once. The destroyed screen must no longer
		// be registered, so its grid keeps the same four items.
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(FamilyDetailActivity.ACTION_SET_DEFAULT_FAMILY));
		assertEquals(4, grid(m).getAdapter().getCount());
	}

	@Test
	public void addDeviceReplyAfterTheScreenIsGoneOrAFailedRequest() throws Exception {
		mainAs("alice");
		// Only created, not resumed, so its add-device request runs while the screen is then
		// treated as gone.
		DeviceDetailActivity gone = Robolectric.buildActivity(DeviceDetailActivity.class, scanned(LOCK)).create().get();
		Handler h = (Handler) field(gone, "handler");
		((WeakReference<?>) field(h, "weakReference")).clear(); // as when the left screen is collected
		// Waits until the add-device reply is queued on the screen's handler.
		waitUnidled("add reply", () -> h.hasMessages(DeviceDetailActivity.ADD_DEVICE));
		idle(); // the reply finds no screen and must leave it alone
		server.stop(0);
		// With the backend stopped, adding fails: a failure toast is shown and the progress dialog
		// is gone.
		DeviceDetailActivity dd = Robolectric.buildActivity(DeviceDetailActivity.class, scanned(LOCK2)).setup().get();
		waitForToast("请求失败");
		assertFalse(dd.isDialogShowing());
	}

	@Test
	public void wifiSetUpSendsCredentialsAndReportsTheDevicesAnswer() throws Exception {
		MainActivity m = mainAs("alice");
		// Saved Wi-Fi credentials prefill the set-up fields, as the check below shows.
		app.getSharedPreferences("save_wifi", 0).edit().putString("WifiSSID", "HomeNet").putString("WifiPassword", "pw123456")
				.commit();
		DeviceDetailActivity dd = Robolectric.buildActivity(DeviceDetailActivity.class, scanned(LOCK)).setup().get();
		waitForToast("添加成功");
		assertEquals(asList("HomeNet", "pw123456"), asList(text(dd, R.id.et_wifi_ssid), text(dd, R.id.et_wifi_password)));
		// A password of only blanks counts as empty and is rejected with a toast before anything
		// is sent.
		setText(dd, R.id.et_wifi_password, "  ");
		click(dd, R.id.btn_init_device);
		waitForToast("WiFi密码不能为空");
		setText(dd, R.id.et_wifi_password, "pw123456");
		try (DatagramSocket device = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The esptouch.device property points the set-up at this local socket, which plays the
			// device. It is cleared in finally so other tests do not pick it up.
			System.setProperty("esptouch.device", "127.0.0.1:" + device.getLocalPort());
			FutureTask<String[]> heard = receive(device, true);
			click(dd, R.id.btn_init_device);
			String[] sent = heard(heard);
			// Datagram fields 0, 2 and 3 are the SSID, the password and the hidden flag; the BSSID
			// at index 1 is not checked.
			assertEquals(asList("HomeNet", "pw123456", "true"), asList(sent[0], sent[2], sent[3]));
			// The device answered, so set-up reports completion.
			waitForProgress("设备初始化完成！");

			DeviceListDetailActivity d = openDetail(openList(m), 0);
			menu(d, "重连网络");
			heard = receive(device, false);
			// The reconnect dialog takes a new SSID and password, and the password is sent exactly
			// as typed, spaces kept.
			confirm("Office", " pw2 ");
			sent = heard(heard);
			assertEquals(asList("Office", " pw2 "), asList(sent[0], sent[2]));
			// This time the device stays silent, so set-up ends by reporting failure.
			waitForProgress("设备初始化失败！");
		} finally {
			System.clearProperty("esptouch.device");
		}
	}

	@Test
	public void emptyInputsAreRejectedBeforeAnyRequest() throws Exception {
		MainActivity m = mainAs("alice", LOCK, "前门");
		DeviceListDetailActivity d = openDetail(openList(m), 0);
		menu(d, "修改名称");
		// A blank name is rejected before any request, so the backend still has the old name.
		confirm("   ");
		waitForToast("设备名称不能为空");
		assertEquals(asList("前门"), server("devices", "devicename"));

		menu(d, "重连网络");
		// Likewise, a blank SSID is refused before anything is sent.
		confirm(" ", "pw");
		waitForToast("WiFi名称不能为空");
	}

	/** Registers user as admin of 我家 with the given devices (code "01"+id, name), logs in, opens the main screen. */
	private MainActivity mainAs(String user, String... codesAndNames) throws Exception {
		home = registerWithFamily(user, "secret1", "我家");
		// Codes and names come in pairs: LOCK followed by its name adds device AABBCCDDEEFF of
		// type 01 under that name.
		for (int i = 0; i < codesAndNames.length; i += 2) {
			api("devices/add", "homeid", home, "deviceid", codesAndNames[i].substring(2), "devicetype",
					codesAndNames[i].substring(0, 2), "devicename", codesAndNames[i + 1]);
		}
		return openMain(user, codesAndNames.length > 0);
	}

	private MainActivity openMain(String user, boolean hasDevices) {
		Intent intent = login(user, "secret1");
		// Login must lead to MainActivity; that same intent is then used to build it.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity m = main.get();
		if (hasDevices) {
			// Without devices the grid never fills, so the wait is skipped.
			waitFor("main grid", () -> grid(m).getChildCount() > 0);
		}
		return m;
	}

	/** Field key of each entry of the backend's unlock log ("log") or of the family's device list. */
	private List<String> server(String list, String key) throws Exception {
		// "log" reads page 1 of the family's unlock log; any other value reads the family's device
		// list.
		JSONArray data = api(list.equals("log") ? "openlocks/page?page=1&homeid=" + home : "devices/home/" + home + "?")
				.getJSONArray("data");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) {
			out.add(data.getJSONObject(i).getString(key));
		}
		return out;
	}

	private boolean btOn(String user) {
		// Uses the same key layout as the settings test (prefix, user name, family id) with the
		// current home.
		return PreferenceUtil.getBooleanValue("is_bluetooth_function_opened" + user + home, app);
	}

	private static GridView grid(MainActivity m) {
		return m.findViewById(R.id.gv_main_function);
	}

	private static void tapGrid(MainActivity m, String label) {
		// Labels are read from the laid-out grid, so the index found is also the child index to
		// click.
		int i = texts(grid(m), R.id.tv_main_grid_item).indexOf(label);
		assertTrue("no grid item " + label, i >= 0);
		grid(m).performItemClick(grid(m).getChildAt(i), i, i);
	}

	private SettingActivity openSetting(MainActivity m) {
		return open(m, R.id.tv_setting, SettingActivity.class).get();
	}

	private ActivityController<DeviceListActivity> openList(MainActivity m) {
		return open(m, R.id.tv_device_list, DeviceListActivity.class);
	}

	/** Clicks view id and opens the screen of type it starts, with its intent. */
	private <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> type) {
		click(from, id);
		// The click only records an intent; the matching screen is built from it and brought up to
		// resumed.
		return Robolectric.buildActivity(type, waitForStarted(type)).setup();
	}

	/** Taps row i of the device list (pausing the list), opens the detail screen it starts, waits for devices/info. */
	private DeviceListDetailActivity openDetail(ActivityController<DeviceListActivity> list, int i) {
		ListView lv = list.get().findViewById(R.id.lv_device_list);
		// Called for its idle and its check that every row is laid out, so that getChildAt(i)
		// finds the row.
		texts(lv, R.id.tv_device_name);
		lv.performItemClick(lv.getChildAt(i), i, i);
		// Paused so that a later resume on the controller reloads the list, as when returning from
		// the detail screen.
		list.pause();
		DeviceListDetailActivity d = Robolectric
				.buildActivity(DeviceListDetailActivity.class, waitForStarted(DeviceListDetailActivity.class)).setup().get();
		// The type text stays empty until the devices/info reply arrives.
		waitFor("device info", () -> !text(d, R.id.tv_device_type).isEmpty());
		return d;
	}

	/** Opens the detail screen's more-menu and picks the item titled label. */
	private void menu(DeviceListDetailActivity d, String label) {
		click(d, R.id.iv_more);
		// Lets the popup open before its list is looked up.
		idle();
		pick(views(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).get(0), label);
	}

	private Intent scanned(String code) {
		// The scanned code goes into the result extra, and INTENT_TYPE marks the start as coming
		// from the camera.
		return new Intent(app, DeviceDetailActivity.class).putExtra("result", code)
				.putExtra(DeviceDetailActivity.INTENT_TYPE, "carmera_intent_type");
	}

	private void waitForProgress(String message) {
		// getMessage gives a CharSequence, so it is turned into a String before comparing.
		waitFor("progress " + message, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& message.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
	}

	/** Plays the device: reads the set-up datagram "ssid\nbssid\npassword\nhidden", answers if told. */
	private static FutureTask<String[]> receive(DatagramSocket device, boolean answer) {
		FutureTask<String[]> heard = new FutureTask<>(() -> {
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			// The timeout makes receive throw after ten seconds without a datagram, failing the
			// task instead of blocking its thread.
			device.setSoTimeout(10000);
			device.receive(p);
			if (answer) {
				// A single byte sent back to the sender plays the device's answer; the reconnect
				// step leaves it out and set-up then reports failure.
				device.send(new DatagramPacket(new byte[] {1}, 1, p.getSocketAddress()));
			}
			// A split with limit -1 keeps trailing empty fields, so an empty last field still
			// yields four parts.
			return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).split("\n", -1);
		});
		new Thread(heard).start();
		return heard;
	}

	private String[] heard(FutureTask<String[]> heard) throws Exception {
		waitFor("set-up datagram", heard::isDone);
		// get returns the fields, or rethrows, wrapped, whatever stopped the receive, such as its
		// timeout.
		return heard.get();
	}

	/** What the lock got: AES(phone address + count LE), keyed by lock address + the 4 random chars appended. */
	private static void assertUnlockCommand(byte[] written, int count) throws Exception {
		// 16 bytes of cipher text are followed by the 4 ASCII characters the key is built from.
		assertEquals(20, written.length);
		// The 12 id characters plus the 4 appended ones make a 16-byte key.
		byte[] key = ("AABBCCDDEEFF" + new String(written, 16, 4, StandardCharsets.US_ASCII)).getBytes();
		byte[] plain = BLECryptoHelper.decrypt(key, Arrays.copyOf(written, 16));
		assertEquals("112233445566", new String(plain, 0, 12, StandardCharsets.US_ASCII));
		// The count sits little-endian in the last four bytes: count 2 gives 02 00 00 00.
		assertArrayEquals(new byte[] {(byte) count, 0, 0, 0}, Arrays.copyOfRange(plain, 12, 16));
	}

	/** The texts of view id in each row, once the rows are laid out. */
	private static List<String> texts(AdapterView<?> v, int id) {
		idle();
		// getChildAt only sees laid-out rows, so every adapter row must be on screen before
		// reading.
		assertEquals("rows laid out", v.getAdapter().getCount(), v.getChildCount());
		List<String> out = new ArrayList<>();
		for (int i = 0; i < v.getChildCount(); i++) {
			out.add(((TextView) v.getChildAt(i).findViewById(id)).getText().toString());
		}
		return out;
	}

	private static List<String> items(AdapterView<?> v) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			// Reads the adapter's items rather than row views, so the names come straight from the
			// data.
			out.add(String.valueOf(v.getAdapter().getItem(i)));
		}
		return out;
	}

	private static void pick(AdapterView<?> v, String label) {
		int i = items(v).indexOf(label);
		assertTrue("no row " + label + " in " + items(v), i >= 0);
		// Passes the adapter's item id for the row, then idles so the click's work runs.
		v.performItemClick(v.getChildAt(i), i, v.getAdapter().getItemId(i));
		idle();
	}

	/** Types the texts into the latest dialog's fields, in order, and presses its positive button. */
	private static void idle() {
		// Runs everything queued on the main looper, such as posted replies and layout passes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm(String... texts) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fields are taken in view-tree order; the texts fill the first fields and the rest stay
		// as they are.
		List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
		// button1 is the dialog's positive button.
		dialog.findViewById(android.R.id.button1).performClick();
	}
}
