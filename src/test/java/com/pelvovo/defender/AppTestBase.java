package com.pelvovo.defender;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordicsemi.nrfUARTv2.UartService;
import com.pelvovo.defender.app.App;
import com.pelvovo.defender.entity.User;
import com.pelvovo.defender.net.HttpUtils;
import com.pelvovo.defender.utils.MD5;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * Starts a fresh backend stand-in for each test and points the app at it, and does the system's
 * part that Robolectric leaves out (binding the UART service).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected HttpServer server;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		server = BackendServer.start(0);
		System.setProperty("defender.server", "http://127.0.0.1:" + server.getAddress().getPort());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
				Robolectric.setupService(UartService.class).onBind(null));
	}

	@After
	public void stopBackend() {
		server.stop(0);
		System.clearProperty("defender.server");
	}

	/** Calls the backend directly, as another client or a device would. */
	protected JSONObject api(String path, String... keysAndValues) throws Exception {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		String url = "http://backend/api/v1/" + path;
		return new JSONObject(path.contains("?") ? HttpUtils.doGet(url) : HttpUtils.doPost(url, params));
	}

	protected void register(String name, String pwd) throws Exception {
		api("sysusers/register", "name", name, "pwd", MD5.getMD5(pwd), "identityCode", "110101199001011234",
				"telephone", name);
	}

	/** Registers a user and creates his default family; returns its id. */
	protected String registerWithFamily(String name, String pwd, String family) throws Exception {
		register(name, pwd);
		int userid = api("sysusers/login", "name", name, "pwd", MD5.getMD5(pwd)).getJSONObject("data").getInt("userid");
		return api("homes/create", "userid", String.valueOf(userid), "homename", family).getJSONObject("data")
				.getString("homeid");
	}

	/** Waits, idling the main looper, until the condition holds; the app's handlers run on worker threads too. */
	protected void waitFor(String what, BooleanSupplier condition) {
		waitUnidled(what, () -> {
			shadowOf(Looper.getMainLooper()).idle();
			return condition.getAsBoolean();
		});
	}

	/** Waits until no other thread runs code of the given class; a worker left in Looper.loop() never ends. */
	protected void waitForWorkersToEnd(Class<?> cls) {
		Thread self = Thread.currentThread();
		waitFor("the workers of " + cls.getSimpleName() + " to end", () -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(e -> e.getKey() != self
						&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(cls.getName()))));
	}

	/** Waits, leaving the main looper alone, until the condition holds. */
	protected static void waitUnidled(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The value of a private field the app gives no other way to reach. */
	protected static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	/** Waits until the app starts the given activity (skipping others) and returns its intent. */
	protected Intent waitForStarted(Class<? extends Activity> activity) {
		Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent().getClassName().equals(activity.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Logs in through the launcher screen and returns the intent of the screen it opens. */
	protected Intent login(String name, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		setText(login, R.id.account, name);
		setText(login, R.id.password, pwd);
		click(login, R.id.login);
		waitFor("login", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	protected static void setText(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected User user() {
		return ((App) app).getCurrentUser();
	}

	/** The views of the given class in the tree under root, in tree order. */
	protected static <T extends View> List<T> views(View root, Class<T> cls) {
		List<T> found = new ArrayList<>();
		if (cls.isInstance(root)) {
			found.add(cls.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		}
		return found;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}
}
