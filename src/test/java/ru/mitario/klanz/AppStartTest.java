/*
 * Checks start-up end to end: the manifest's Application is KlanzApplication, its module list puts
 * the store module into the registry, and the store initialises without a billing service. The web
 * screen records its files directory with a trailing slash in ShadowWebActivity.user_path and
 * loads no page until the screen turns landscape, when the start page is loaded.
 */
package ru.mitario.klanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rare.module_store;
import stubs.ShadowWebActivity;
import uncommon.module_registry;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void appLoadsStoreModuleAndLoadsStartPageOnceLandscape() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof KlanzApplication);
		assertTrue(module_registry.instance().get_module("rare.module_store") instanceof module_store);
		module_store.init(); // needs the Application that the registry handed over
		assertFalse(module_store.is_ready());

		ActivityController<WebActivity> controller = Screens.web();
		WebActivity activity = controller.get();
		assertEquals(activity.getFilesDir().getPath() + "/", ShadowWebActivity.user_path);
		assertNull(shadowOf(activity.m_webview).getLastLoadedUrl());

		// The qualifier alone changes nothing until configurationChange() delivers the new
		// configuration to the activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals("https://shop.example/start", shadowOf(activity.m_webview).getLastLoadedUrl());
	}
}
