package ru.mitario.klanz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on the Robolectric host and does a device's part, no more: it launches the
 * manifest's launcher activity, turns the screen landscape once the app has asked for it, and
 * prints the URL that the page then loads. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		// A device's WebView makes CookieSyncManager usable; Robolectric's does not.
		CookieSyncManager.createInstance(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();

		ViewGroup content = controller.get().findViewById(android.R.id.content);
		System.out.println("Page loaded: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}
}
