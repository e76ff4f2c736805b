/*
 * Tests WebActivity, the web screen, through its WebView's Robolectric shadow: the WebViewClient
 * and WebChromeClient it installs, the KlanzJS object it exposes to the page, and the URLs it
 * loads. start() nulls the static locale and login token, which outlive an activity, and then
 * starts a fresh screen; ShadowWebActivity records what the activity hands to the native shop.
 * Cases cover the device id and login kept across restarts, link routing and orientation, the
 * error page and its retry, the member cookie, back handling, purchase prompts and results, and
 * the hand-off to and from the game screen.
 */
package ru.mitario.klanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowWebActivity;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	ActivityController<WebActivity> controller;
	WebActivity activity;
	WebView webview;
	WebActivity.KlanzJS page;

	@Before
	public void start() {
		WebActivity.m_locale = null;
		WebActivity.m_login_token = null;
		controller = Screens.web();
		activity = controller.get();
		webview = activity.m_webview;
		page = Screens.page(activity);
	}

	/**
	 * Last URL passed to loadUrl on the screen's WebView, as the shadow records it.
	 */
	String loaded() {
		return shadowOf(webview).getLastLoadedUrl();
	}

	@Test
	public void deviceLoginIsMadeOnceAndSaved() {
		String uuid = page.get_device_id();
		// 36 is the length of a UUID in its hyphenated form; a second screen must read back the
		// same id and the login set here.
		assertEquals(36, uuid.length());
		page.set_device_login("player");

		WebActivity.KlanzJS restarted = Screens.page(Screens.web().get());
		assertEquals(uuid, restarted.get_device_id());
		assertEquals("player", restarted.get_device_login());
	}

	@Test
	public void studioLinksOpenOutsideAndStartPagesTurnPortrait() {
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// A studio link returns true, so the WebView does not load it, and an ACTION_VIEW intent
		// for that URL is started instead; shop pages return false and load in place, a start path
		// turning the screen portrait and the boosters page landscape, with no intent started.
		assertTrue(client.shouldOverrideUrlLoading(webview, "https://studio.example/news"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://studio.example/news", outside.getDataString());

		assertFalse(client.shouldOverrideUrlLoading(webview, "https://shop.example/start/clan"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(client.shouldOverrideUrlLoading(webview, "https://shop.example/boosters/"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loadErrorShowsErrorPageWhoseRetryReloadsTheFailingPage() {
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// A connect error shows the bundled error page and retry() loads the URL that failed; when
		// the error page itself fails, retry falls back to the base URL instead.
		client.onReceivedError(webview, WebViewClient.ERROR_CONNECT, "down", "https://shop.example/clan");
		assertEquals("file:///android_asset/connection_error.html", loaded());
		page.retry();
		assertEquals("https://shop.example/clan", loaded());

		client.onReceivedError(webview, WebViewClient.ERROR_FILE, "down", "file:///android_asset/connection_error.html");
		page.retry();
		assertEquals("https://shop.example/", loaded());
	}

	@Test
	public void memberCookieBecomesTheLoginToken() {
		CookieManager.getInstance().setCookie("https://shop.example/", "member=abc123");
		// onPageFinished reads the member cookie for the page's URL and stores its value both in
		// the static login token and through the native shadow; an emptied cookie gives an empty
		// token, not null.
		shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://shop.example/");
		assertEquals("abc123", WebActivity.m_login_token);
		assertEquals("abc123", ShadowWebActivity.login_token);

		// After a logout the cookie stays with an empty value.
		CookieManager.getInstance().setCookie("https://shop.example/", "member=");
		shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://shop.example/");
		assertEquals("", ShadowWebActivity.login_token);
	}

	@Test
	public void backGoesBackInHistoryThenLeavesAndClosedWindowReturnsHome() {
		// With history, back calls goBack once and the screen stays; without it, back finishes the
		// screen, and a window the page closes brings the WebView back to the base URL.
		shadowOf(webview).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(webview).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webview).setCanGoBack(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		shadowOf(webview).getWebChromeClient().onCloseWindow(webview);
		assertEquals("https://shop.example/", loaded());
	}

	@Test
	public void pageSetsShopLoginAndLocaleAndReadsVersion() {
		page.set_login("player");
		page.set_locale("ruRU");
		assertEquals("player", ShadowWebActivity.login);
		assertEquals("ruRU", ShadowWebActivity.locale);
		assertEquals("ruRU", WebActivity.m_locale);
		assertEquals(BuildConfig.VERSION_NAME, page.get_version());
	}

	@Test
	public void soundAndMusicTogglesReadBack() {
		// The click and pick sounds only have to run without throwing; each toggle is read back in
		// both directions.
		page.sound_play_click();
		page.sound_play_pick();
		page.toggle_sound(false);
		page.toggle_music(true);
		assertFalse(page.is_sound_on());
		assertTrue(page.is_music_on());
		page.toggle_sound(true);
		page.toggle_music(false);
		assertTrue(page.is_sound_on());
		assertFalse(page.is_music_on());
	}

	@Test
	public void startOpensTheGameWithTokenLocaleAndBaseUrl() {
		// start() builds the game intent from the static login token, the locale set by the page
		// and the base URL, the same three extras Screens.game() passes.
		WebActivity.m_login_token = "abc123";
		page.set_locale("enUS");
		page.start();
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals(KlanzActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("abc123", game.getStringExtra("LOGIN_TOKEN"));
		assertEquals("enUS", game.getStringExtra("USER_LOCALE"));
		assertEquals("https://shop.example/", game.getStringExtra("FRONTEND_URL"));
	}

	@Test
	public void endBattleReturnsToTheSamePageScreenAndLoadsTheUrl() throws Exception {
		KlanzActivity game = Screens.game().get();
		game.end_battle("/x");
		Intent back = shadowOf(game).getNextStartedActivity();
		ActivityInfo info = activity.getPackageManager().getActivityInfo(back.getComponent(), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
		controller.pause().newIntent(back).resume();
		assertEquals("https://shop.example/x", loaded());

		game.end_battle("");
		controller.pause().newIntent(shadowOf(game).getNextStartedActivity()).resume();
		assertEquals(1, shadowOf(webview).getReloadInvocations());
	}

	@Test
	public void buyingWithoutBillingEndsInALocalizedPurchaseError() {
		// With no billing service the purchase fails at once: the WebView is shown again, the
		// processing text is hidden but already holds its localized message, and an error dialog
		// appears; after set_locale("ruRU") both texts come out in Russian.
		page.buy_iap("gems_100");
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertEquals(View.INVISIBLE, activity.m_processing_text.getVisibility());
		assertEquals("Processing purchase...", activity.m_processing_text.getText().toString());
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Purchase error", dialog.getTitle());
		assertTrue(dialog.getMessage().toString().startsWith("Failed to purchase the product."));

		page.set_locale("ruRU");
		page.buy_iap("gems_100");
		assertEquals("Обрабатываем покупку...", activity.m_processing_text.getText().toString());
		assertEquals("Ошибка покупки", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void purchaseResultsShowThePageAndTheirOwnOutcome() {
		// booster_pack and starter_kit both lead to the boosters page, the second even from
		// another page and without a reload, while gems_100 reloads the current page once. A
		// cancel only shows the WebView again with no dialog; no_connection and
		// verification_failed each show a dialog with their own message.
		activity.on_purchase_result("ok", "booster_pack", "");
		assertEquals("https://shop.example/boosters/", loaded());
		webview.loadUrl("https://shop.example/clan");
		activity.on_purchase_result("ok", "starter_kit", "");
		assertEquals("https://shop.example/boosters/", loaded());
		assertEquals(0, shadowOf(webview).getReloadInvocations());
		activity.on_purchase_result("ok", "gems_100", "");
		assertEquals(1, shadowOf(webview).getReloadInvocations());

		webview.setVisibility(View.INVISIBLE);
		activity.on_purchase_result("canceled", "gems_100", "");
		assertEquals(View.VISIBLE, webview.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.on_purchase_result("no_connection", "gems_100", "");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed to connect"));
		activity.on_purchase_result("verification_failed", "gems_100", "");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Failed verify"));
	}
}
