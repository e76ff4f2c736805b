package ru.mitario.klanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rare.module_store;
import uncommon.module_registry;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appLoadsStoreModuleAndLoadsStartPageOnceLandscape() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof KlanzApplication);
		assertTrue(module_registry.instance().get_module("rare.module_store") instanceof module_store);
		module_store.init(); // needs the Application that the registry handed over
		assertFalse(module_store.is_ready());

		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class).setup();
		WebActivity activity = controller.get();
		assertNull(shadowOf(activity.m_webview).getLastLoadedUrl());

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals("https://shop.example/start", shadowOf(activity.m_webview).getLastLoadedUrl());
	}
}
