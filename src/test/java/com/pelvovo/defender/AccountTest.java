/*
 * Robolectric tests that drive the login, register, forgotten-password, new-password and settings
 * screens through their real views, checking toasts, dialogs, started intents and the server's
 * state through direct api calls. The "jobs" tests walk successful paths end to end; the "rules"
 * tests cover form checks and how server errors and failed requests show. Checks done in the form
 * are read straight after the click, while answers from a request are awaited. Helpers open each
 * next screen from the intent the previous one actually started.
 */
package com.pelvovo.defender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvovo.defender.fragment.MailRegisterFragment;
import com.pelvovo.defender.fragment.PhoneRegisterFragment;
import com.pelvovo.defender.utils.MD5;
import com.pelvovo.defender.utils.ScreenUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens: log in, register, forgotten password, and the settings' password, feedback and about entries. */
public class AccountTest extends AppTestBase {
	private static final String IDC = "110101199001011234";
	private static final String PHONE = "13800000001";

	// ---- jobs ----

	@Test
	public void loginOpensMainWithDefaultFamilyAndCreateOrJoinWithout() throws Exception {
		// The returned id is the family later expected as the default family.
		String home = registerWithFamily("alice", "password1", "Home");
		// An account with a family lands on MainActivity; the second account, with none, lands on
		// CreateOrJoinFamilyActivity with no default family.
		assertEquals(MainActivity.class.getName(), login("alice", "password1").getComponent().getClassName());
		assertEquals("alice", user().getUsername());
		assertEquals(home, user().getDefaultFamily().getFamilyId());

		register("bob", "password2");
		assertEquals(CreateOrJoinFamilyActivity.class.getName(), login("bob", "password2").getComponent().getClassName());
		assertEquals("bob", user().getUsername());
		assertNull(user().getDefaultFamily());
	}

	@Test
	public void rememberPasswordFillsTheFormNextTime() throws Exception {
		registerWithFamily("alice", "password1", "Home");
		// Ticked, both fields and the box come back on the next LoginActivity; logging in again
		// unticked keeps the account but clears the password and the box.
		loginTicked("alice", "password1", true);
		LoginActivity next = open(LoginActivity.class, null);
		assertEquals("alice", text(next, R.id.account));
		assertEquals("password1", text(next, R.id.password));
		assertTrue(((CheckBox) next.findViewById(R.id.cb_is_remember_pwd)).isChecked());

		loginTicked("alice", "password1", false);
		next = open(LoginActivity.class, null);
		assertEquals("alice", text(next, R.id.account));
		assertEquals("", text(next, R.id.password));
		assertFalse(((CheckBox) next.findViewById(R.id.cb_is_remember_pwd)).isChecked());
	}

	@Test
	public void registerByPhoneThenLogsIn() throws Exception {
		RegisterActivity screen = registerScreen();
		submit(form(screen, PhoneRegisterFragment.class), R.id.phone_number, PHONE, IDC, "password1", "password1");
		// Success shows a toast and closes the register screen.
		waitForToast("注册成功");
		assertTrue(screen.isFinishing());
		// A direct login with the MD5 hex of the password must return the registered number in
		// data.telephone.
		assertEquals(PHONE, api("sysusers/login", "name", PHONE, "pwd", MD5.getMD5("password1"))
				.getJSONObject("data").getString("telephone"));
		assertEquals(CreateOrJoinFamilyActivity.class.getName(), login(PHONE, "password1").getComponent().getClassName());
	}

	@Test
	public void registerByMailThenLogsIn() throws Exception {
		RegisterActivity screen = registerScreen();
		submit(form(screen, MailRegisterFragment.class), R.id.email_address, "amy@example.com", IDC, "password1",
				"password1");
		waitForToast("注册成功");
		assertTrue(screen.isFinishing());
		assertEquals("amy@example.com", api("sysusers/login", "name", "amy@example.com", "pwd", MD5.getMD5("password1"))
				.getJSONObject("data").getString("email"));
		assertEquals(CreateOrJoinFamilyActivity.class.getName(),
				login("amy@example.com", "password1").getComponent().getClassName());
	}

	@Test
	public void forgetPasswordByMailShowsMailSentDialog() throws Exception {
		// The account is created through the api with name and email both set to the address, so
		// the mail reset finds it.
		api("sysusers/register", "name", "amy@example.com", "pwd", MD5.getMD5("password1"), "identityCode", IDC,
				"email", "amy@example.com");
		ForgetPwdActivity screen = forgetScreen();
		setText(screen, R.id.et_account, "amy@example.com");
		click(screen, R.id.btn_next_step);
		// The dialog appears only after the request answers, so the wait also requires its message
		// view to exist.
		waitFor("mail dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("邮件已发送至您的邮箱，请根据邮件中的提示进行操作",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The mail branch starts no activity; only confirming the dialog's positive button closes
		// the screen.
		assertNull(shadowOf(app).getNextStartedActivity());
		dialog.findViewById(android.R.id.button1).performClick();
		// Idling runs the click's queued main-thread work before isFinishing is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void forgetPasswordByPhoneSetsANewPasswordThatLogsIn() throws Exception {
		register(PHONE, "password1");
		SetNewPwdActivity screen = setNewPwdScreen(PHONE);
		setText(screen, R.id.et_new_pwd, "newpassword");
		setText(screen, R.id.et_confirm_pwd, "newpassword");
		click(screen, R.id.btn_confirm_pwd);
		waitForToast("密码设置成功");
		assertTrue(screen.isFinishing());
		// After the reset, a login with the old password gets errcode 30000003 back instead of
		// success.
		assertEquals(30000003, api("sysusers/login", "name", PHONE, "pwd", MD5.getMD5("password1")).getInt("errcode"));
		assertEquals(CreateOrJoinFamilyActivity.class.getName(), login(PHONE, "newpassword").getComponent().getClassName());
	}

	@Test
	public void modifyPasswordFromSettings() throws Exception {
		// fromSettings logs in with password1, so password0 is a wrong original password and must
		// be refused first.
		Activity screen = fromSettings(R.id.tv_modify_pwd, ModifyPwdActivity.class);
		setText(screen, R.id.et_raw_pwd, "password0");
		setText(screen, R.id.et_new_pwd, "password9");
		setText(screen, R.id.et_confirm_pwd, "password9");
		click(screen, R.id.btn_confirm_pwd);
		waitForToast("原密码错误");
		setText(screen, R.id.et_raw_pwd, "password1");
		click(screen, R.id.btn_confirm_pwd);
		waitForToast("密码修改成功");
		waitFor("the screen to close", screen::isFinishing);
		// Waiting for the screen's workers to end comes before the direct api check of the new
		// password.
		waitForWorkersToEnd(ModifyPwdActivity.class);
		// A ret of 0 is the success answer these api checks expect.
		assertEquals(0, api("sysusers/login", "name", "alice", "pwd", MD5.getMD5("password9")).getInt("ret"));
		assertEquals(MainActivity.class.getName(), login("alice", "password9").getComponent().getClassName());
	}

	@Test
	public void feedbackFromSettings() throws Exception {
		Activity screen = fromSettings(R.id.tv_feedback, FeedbackActivity.class);
		// Empty feedback is refused in the form, so the toast is there right after the click.
		click(screen, R.id.btn_confirm);
		assertEquals("反馈意见不能为空", ShadowToast.getTextOfLatestToast());
		setText(screen, R.id.et_feedback, "The lock beeps twice");
		setText(screen, R.id.et_email, "alice@example.com");
		click(screen, R.id.btn_confirm);
		waitForToast("您的反馈已提交，我们会尽快处理，感谢您的支持");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aboutUsFromSettingsSizesLogosFromScreenWidth() throws Exception {
		Activity screen = fromSettings(R.id.tv_about_us, AboutUsActivity.class);
		int width = ScreenUtils.getScreenWidth(screen);
		assertTrue(width > 0);
		assertEquals("关于我们", text(screen, R.id.tv_title));
		ViewGroup.LayoutParams logo = screen.findViewById(R.id.iv_logo).getLayoutParams();
		ViewGroup.LayoutParams logoText = screen.findViewById(R.id.iv_logo_text).getLayoutParams();
		assertEquals(width / 4, logo.width);
		assertEquals(width / 4, logo.height);
		assertEquals(width / 2, logoText.width);
		// Example: on a 1080px screen the logo is 270 by 270 and the logo text 540 wide and
		// 540*8/37 = 116 high, integer division truncating at each step.
		assertEquals(width / 2 * 8 / 37, logoText.height);
	}

	// ---- rules ----

	@Test
	public void loginFormChecksAndServerErrors() throws Exception {
		register("alice", "password1");
		LoginActivity screen = open(LoginActivity.class, null);
		// Checks run in order: an empty account first, then the password, where three spaces get
		// the same empty-password toast.
		click(screen, R.id.login);
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		setText(screen, R.id.account, "alice");
		setText(screen, R.id.password, "   ");
		click(screen, R.id.login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		setText(screen, R.id.password, "wrongpass");
		click(screen, R.id.login);
		// With the form checks passed, a wrong password and an unknown account come back from the
		// server as different toasts.
		waitForToast("密码错误");
		setText(screen, R.id.account, "nobody");
		click(screen, R.id.login);
		waitForToast("用户不存在");
		// Waiting for earlier requests to end first means only the next click meets the stopped
		// server.
		waitForWorkersToEnd(LoginActivity.class);
		server.stop(0);
		click(screen, R.id.login);
		waitForToast("请求失败");
		// After a failed request the progress dialog is closed, no activity is started and no user
		// is set.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(user());
	}

	@Test
	public void registerFormsCheckEveryField() throws Exception {
		RegisterActivity screen = registerScreen();
		View phone = form(screen, PhoneRegisterFragment.class);
		// The phone form checks the number, the identity code, the password length, then the
		// match; 1380000000 has one digit too few.
		expectRejected(phone, R.id.phone_number, "", IDC, "password1", "password1", "手机号不能为空");
		expectRejected(phone, R.id.phone_number, "14800000001", IDC, "password1", "password1", "手机号码不正确");
		expectRejected(phone, R.id.phone_number, "1380000000", IDC, "password1", "password1", "手机号码不正确");
		expectRejected(phone, R.id.phone_number, PHONE, "", "password1", "password1", "身份证号不能为空");
		expectRejected(phone, R.id.phone_number, PHONE, "1101011990010112", "password1", "password1", "身份证号码不正确");
		// The 15-digit identity code gets past its check, so the refusal here comes from the
		// 7-character password.
		expectRejected(phone, R.id.phone_number, PHONE, "110101900101123", "passwor", "passwor", "密码不能少于8位");
		expectRejected(phone, R.id.phone_number, PHONE, IDC, "password1", "password2", "两次输入的密码不匹配");

		View mail = form(screen, MailRegisterFragment.class);
		expectRejected(mail, R.id.email_address, "", IDC, "password1", "password1", "邮箱不能为空");
		expectRejected(mail, R.id.email_address, "amy@example.com", "", "password1", "password1", "身份证号不能为空");
		expectRejected(mail, R.id.email_address, "amy@example.com", "12345", "password1", "password1", "身份证号码不正确");
		expectRejected(mail, R.id.email_address, "amy@example.com", IDC, "passwor", "passwor", "密码不能少于8位");
		expectRejected(mail, R.id.email_address, "amy@example.com", IDC, "password1", "password2", "两次输入的密码不匹配");
		// None of the refused submits created an account: a login with the number gets errcode
		// 30000002, not a success.
		assertEquals(30000002, api("sysusers/login", "name", PHONE, "pwd", MD5.getMD5("password1")).getInt("errcode"));

		// a name already taken: the server's answer, per tab
		register(PHONE, "password1");
		// Registering these directly lets the same submits pass the form checks and get the
		// server's name-taken toast for each tab.
		register("amy@example.com", "password1");
		submit(phone, R.id.phone_number, PHONE, IDC, "password1", "password1");
		waitForToast("手机号已被占用");
		submit(mail, R.id.email_address, "amy@example.com", IDC, "password1", "password1");
		waitForToast("邮箱已被占用");
		assertFalse(screen.isFinishing());
	}

	@Test
	public void registerClosesTheDialogOnAFailedRequestAndOutlivesItsScreen() throws Exception {
		View mail = form(registerScreen(), MailRegisterFragment.class);
		// With the server stopped the request fails, and the progress dialog must still close.
		server.stop(0);
		submit(mail, R.id.email_address, "amy@example.com", IDC, "password1", "password1");
		waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

		// the screen is closed while the request waits; the success that comes after must not reach it
		CountDownLatch left = new CountDownLatch(1);
		// A second local server holds every request until the latch is counted down, so the screen
		// can be destroyed while its request waits.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] ok = "{\"ret\":0}".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		slow.start();
		// HttpUtils replaces the scheme, host and port of each request URL with this value, which
		// sends the register request to the slow server.
		System.setProperty("defender.server", "http://127.0.0.1:" + slow.getAddress().getPort());
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		submit(form(screen.get(), MailRegisterFragment.class), R.id.email_address, "amy@example.com", IDC, "password1",
				"password1");
		// The activity is paused, stopped and destroyed before the answer is released; the test
		// passes if handling the late {"ret":0} throws nothing once the worker ends and the main
		// looper runs its queued work.
		screen.pause().stop().destroy();
		left.countDown();
		waitForWorkersToEnd(MailRegisterFragment.class);
		shadowOf(Looper.getMainLooper()).idle();
		slow.stop(0);
	}

	@Test
	public void forgetPasswordTellsMailFromMobileFromNeither() throws Exception {
		ForgetPwdActivity screen = forgetScreen();
		// Each case is refused in the form with an immediate toast: empty, neither mail nor mobile
		// form, an 11-digit number the mobile check refuses, 12 digits, and a mail address with no
		// dot after the @.
		String[][] local = {{"", "账号不能为空"}, {"alice", "账号不合法"}, {"14800000001", "账号不合法"},
				{"138000000012", "账号不合法"}, {"amy@example", "账号不合法"}};
		for (String[] c : local) {
			setText(screen, R.id.et_account, c[0]);
			click(screen, R.id.btn_next_step);
			// The input is the assertion message, naming the case that failed.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
		// unknown accounts: the mail branch and the phone branch answer differently
		setText(screen, R.id.et_account, "nobody@example.com");
		click(screen, R.id.btn_next_step);
		// An unknown address gets a send-failure toast and an unknown number an account-missing
		// toast; neither starts a screen or closes this one.
		waitForToast("发送失败");
		setText(screen, R.id.et_account, "15900000000");
		click(screen, R.id.btn_next_step);
		waitForToast("账号不存在");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void setNewPasswordChecksBothFieldsAndAStaleToken() throws Exception {
		register(PHONE, "password1");
		SetNewPwdActivity first = setNewPwdScreen(PHONE);
		// Checks in the form, in order: empty, under 8 characters, then a mismatch.
		String[][] cases = {{"", "", "新密码不能为空"}, {"passwor", "passwor", "密码不能少于8位"},
				{"password2", "password3", "两次密码不匹配"}};
		for (String[] c : cases) {
			setText(first, R.id.et_new_pwd, c[0]);
			setText(first, R.id.et_confirm_pwd, c[1]);
			click(first, R.id.btn_confirm_pwd);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		setNewPwdScreen(PHONE); // asking again replaces the token the first screen holds
		setText(first, R.id.et_new_pwd, "password2");
		setText(first, R.id.et_confirm_pwd, "password2");
		click(first, R.id.btn_confirm_pwd);
		// The first screen's token is now stale, so the server refuses it and the old password
		// still logs in with ret 0.
		waitForToast("验证信息无效或已过期");
		assertFalse(first.isFinishing());
		assertEquals(0, api("sysusers/login", "name", PHONE, "pwd", MD5.getMD5("password1")).getInt("ret"));
	}

	// ---- helpers ----

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start and resume to a visible state; a null
		// intent leaves Robolectric's default launch intent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private void loginTicked(String name, String pwd, boolean remember) {
		LoginActivity screen = open(LoginActivity.class, null);
		setText(screen, R.id.account, name);
		setText(screen, R.id.password, pwd);
		((CheckBox) screen.findViewById(R.id.cb_is_remember_pwd)).setChecked(remember);
		click(screen, R.id.login);
		// Waiting for MainActivity keeps the next LoginActivity from opening before this login has
		// finished.
		waitForStarted(MainActivity.class);
	}

	private <T extends Activity> T fromLogin(int entry, Class<T> target) {
		click(open(LoginActivity.class, null), entry);
		// The target is built from the intent the app actually started, so its extras are what the
		// app sent.
		return open(target, waitForStarted(target));
	}

	private RegisterActivity registerScreen() {
		return fromLogin(R.id.register, RegisterActivity.class);
	}

	private ForgetPwdActivity forgetScreen() {
		return fromLogin(R.id.forget_pwd, ForgetPwdActivity.class);
	}

	/** Asks for a reset by mobile number and opens the screen ForgetPwdActivity starts. */
	private SetNewPwdActivity setNewPwdScreen(String phone) {
		ForgetPwdActivity forget = forgetScreen();
		setText(forget, R.id.et_account, phone);
		click(forget, R.id.btn_next_step);
		Intent next = waitForStarted(SetNewPwdActivity.class);
		// The started intent must carry the account and a non-null data extra, the token the
		// new-password screen sends back.
		assertEquals(phone, next.getStringExtra("account"));
		assertNotNull(next.getStringExtra("data"));
		assertTrue(forget.isFinishing());
		return open(SetNewPwdActivity.class, next);
	}

	/** Clicks the tab the form sits on and returns the fragment's view. */
	private static View form(RegisterActivity screen, Class<? extends Fragment> tab) {
		// The phone tab is page 0; any other class is taken as the mail tab on page 1.
		int page = tab == PhoneRegisterFragment.class ? 0 : 1;
		// R.id.tab holds one container whose children are the tab title views, checked against
		// their labels before the click.
		TextView tabView = (TextView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tab)).getChildAt(0)).getChildAt(page);
		assertEquals(page == 0 ? "手机注册" : "邮箱注册", tabView.getText().toString());
		tabView.performClick();
		// Idling lets the page change and fragment creation finish before the fragments are
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no " + tab.getSimpleName());
	}

	private static void submit(View form, int firstId, String first, String idc, String pwd, String again) {
		((TextView) form.findViewById(firstId)).setText(first);
		((TextView) form.findViewById(R.id.identity)).setText(idc);
		((TextView) form.findViewById(R.id.password)).setText(pwd);
		((TextView) form.findViewById(R.id.verify_password)).setText(again);
		// All four fields are set before each click, so no text from an earlier submit is left in
		// the form.
		form.findViewById(R.id.register).performClick();
	}

	private static void expectRejected(View form, int firstId, String first, String idc, String pwd, String again,
			String toast) {
		submit(form, firstId, first, idc, pwd, again);
		// Only for input refused in the form: the toast is read at once, with no wait for a
		// request.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Logs alice (with a family) in, opens the settings from MainActivity, clicks the entry and opens what it starts. */
	private <T extends Activity> T fromSettings(int entry, Class<T> target) throws Exception {
		registerWithFamily("alice", "password1", "Home");
		// The intent returned by login is opened here as a real MainActivity.
		MainActivity main = open(MainActivity.class, login("alice", "password1"));
		click(main, R.id.tv_setting);
		SettingActivity settings = open(SettingActivity.class, waitForStarted(SettingActivity.class));
		click(settings, entry);
		return open(target, waitForStarted(target));
	}
}
