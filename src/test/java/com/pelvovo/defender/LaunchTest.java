/*
 * Finds the app's launcher activity through the package manager's launch intent and builds it with
 * Robolectric using that intent. It prints every visible text or hint on the screen, then checks
 * that the screen is the login screen and that its account, password and login views are shown.
 */
package com.pelvovo.defender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher activity is taken from the manifest and opened as Android opens it (App
 * first), against the backend stand-in; the texts it shows are printed.
 */
public class LaunchTest extends AppTestBase {

	@Test
	public void launcherShowsLoginForm() throws Exception {
		// The launch intent names whichever activity the manifest marks as the launcher, so the
		// test follows the manifest instead of a fixed class.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

		List<String> texts = new ArrayList<>();
		collectTexts(screen.getWindow().getDecorView(), texts);
		System.out.println("Launcher screen " + launcher.getSimpleName() + " (backend on port "
				+ server.getAddress().getPort() + ") shows:");
		for (String text : texts) {
			System.out.println("  " + text);
		}

		assertEquals(LoginActivity.class, launcher);
		assertTrue(screen.findViewById(R.id.account).isShown());
		assertTrue(screen.findViewById(R.id.password).isShown());
		assertTrue(screen.findViewById(R.id.login).isShown());
	}

	/**
	 * Walks the view tree depth first and skips any view that is not VISIBLE, along with its whole
	 * subtree. A text view adds its text, or its hint in brackets when the text is empty, and adds
	 * nothing when both are empty.
	 */
	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			String shown = tv.getText().length() > 0 ? tv.getText().toString()
					: tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
			if (!shown.isEmpty()) {
				texts.add(shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
