package ru.mitario.klanz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieSyncManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the screens as the app does, through the manifest's Application. */
public class Screens {
	public static ActivityController<WebActivity> web() {
		// A device's WebView makes CookieSyncManager usable before WebActivity asks for it.
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(WebActivity.class).setup();
	}

	static WebActivity.KlanzJS page(WebActivity activity) {
		return (WebActivity.KlanzJS) shadowOf(activity.m_webview).getJavascriptInterface("KlanzJS");
	}

	public static ActivityController<KlanzActivity> game() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KlanzActivity.class)
				.putExtra("LOGIN_TOKEN", "token").putExtra("USER_LOCALE", "ruRU")
				.putExtra("FRONTEND_URL", "https://shop.example/");
		return Robolectric.buildActivity(KlanzActivity.class, intent).setup();
	}
}
