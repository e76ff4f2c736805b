/*
 * Tests module_registry, which builds modules from class names and passes on lifecycle calls and
 * activity results, together with the app and activities that feed it. Recorder is a module that
 * logs each lifecycle call with its context's class name and counts results, answering with its
 * claims flag; Other supplies a second class name, and Broken a constructor that throws.
 * Registries made with new are separate, but the shared instance serves the running app, so the
 * tests that touch it restore or remove what they added in finally.
 */
package uncommon;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.mitario.klanz.KlanzActivity;
import ru.mitario.klanz.Screens;
import ru.mitario.klanz.WebActivity;
import stubs.ShadowModuleStore;

@RunWith(RobolectricTestRunner.class)
public class ModuleRegistryTest {
	public static class Recorder implements module {
		int base_code;
		boolean claims;
		int results;
		List<String> calls = new ArrayList<String>();

		public void init_request_codes(int base_code) { this.base_code = base_code; }
		public void override_activity(Activity activity) {}
		public void on_app_create(Application app) { calls.add("app"); }
		public void on_activity_create(Activity activity, module_context context) { calls.add("create " + name(context)); }
		public void on_suspend(module_context context) { calls.add("suspend " + name(context)); }
		public void on_resume(module_context context) { calls.add("resume " + name(context)); }
		public boolean handle_activity_result(Activity activity, int requestCode, int resultCode, Intent data) {
			results++;
			return claims;
		}

		/**
		 * Simple class name of the context, so a log line shows which activity passed itself as
		 * module_context.
		 */
		static String name(module_context context) {
			return context.getClass().getSimpleName();
		}
	}

	public static class Other extends Recorder {}

	public static class Broken extends Recorder {
		public Broken() { throw new IllegalStateException("broken"); }
	}

	static final String RECORDER = Recorder.class.getName(), OTHER = Other.class.getName();

	@Test
	public void failingClassesAreSkippedAndEachModuleGetsItsBlockInLoadOrder() {
		module_registry registry = new module_registry();
		// The missing class and the one whose constructor throws are skipped without taking a
		// block of request codes, so the two loadable modules get bases 1000 and 2000 in load
		// order; lookup needs the full class name, so the simple name finds nothing.
		registry.load_modules(new String[] { RECORDER, "uncommon.missing", Broken.class.getName(), OTHER });
		assertEquals(1000, ((Recorder) registry.get_module(RECORDER)).base_code);
		assertEquals(2000, ((Recorder) registry.get_module(OTHER)).base_code);
		assertNull(registry.get_module(Broken.class.getName()));
		assertNull(registry.get_module("Recorder"));
	}

	@Test
	public void firstModuleThatClaimsAResultStopsTheRestAndLifecycleReachesAll() {
		module_registry registry = new module_registry();
		registry.load_modules(new String[] { RECORDER, OTHER });
		Recorder recorder = (Recorder) registry.get_module(RECORDER), other = (Recorder) registry.get_module(OTHER);
		// With no module claiming, both are asked, for 2 results; once both claim, only the first
		// in load order is asked, so the total rises by one to 3.
		assertFalse(registry.handle_activity_result(null, 1, 0, null));
		assertEquals(2, recorder.results + other.results);

		recorder.claims = other.claims = true;
		assertTrue(registry.handle_activity_result(null, 1, 0, null));
		assertEquals(3, recorder.results + other.results);

		// A lambda can serve as module_context because the interface has a single method; each of
		// the four lifecycle calls reaches both modules, so their logs match.
		module_context context = () -> "id";
		registry.on_app_create(RuntimeEnvironment.getApplication());
		registry.on_activity_create(null, context);
		registry.on_suspend(context);
		registry.on_resume(context);
		assertEquals(recorder.calls, other.calls);
		assertEquals(4, other.calls.size());
	}

	@Test
	public void plainAppHandsItsCreateToTheModules() {
		// The shared registry is swapped for a fresh one so app's onCreate loads Recorder into it
		// alone, and is put back in finally.
		module_registry shared = module_registry.m_instance;
		module_registry.m_instance = new module_registry();
		try {
			new app(new String[] { RECORDER }).onCreate();
			assertEquals(Arrays.asList("app"), ((Recorder) module_registry.instance().get_module(RECORDER)).calls);
		} finally {
			module_registry.m_instance = shared;
		}
	}

	@Test
	public void activitiesHandTheirLifecycleAndResultsToTheModules() {
		// Loading Recorder into the shared registry lets it see both real screens' create, resume,
		// pause and resume in order; it is removed again in finally. Request code 1001 with no
		// data, sent to either screen, reaches the store, which logs "Invalid data.".
		module_registry.instance().load_modules(new String[] { RECORDER });
		try {
			Recorder recorder = (Recorder) module_registry.instance().get_module(RECORDER);
			ActivityController<WebActivity> web = Screens.web();
			web.pause().resume();
			ActivityController<KlanzActivity> game = Screens.game();
			game.pause().resume();
			assertEquals(Arrays.asList("create WebActivity", "resume WebActivity", "suspend WebActivity", "resume WebActivity",
					"create KlanzActivity", "resume KlanzActivity", "suspend KlanzActivity", "resume KlanzActivity"), recorder.calls);

			ShadowModuleStore.calls.clear();
			web.get().onActivityResult(1001, Activity.RESULT_OK, null);
			assertTrue(ShadowModuleStore.calls.get(0).endsWith("|Invalid data."));
			((native_activity) game.get()).onActivityResult(1001, Activity.RESULT_OK, null);
			assertTrue(ShadowModuleStore.calls.get(1).endsWith("|Invalid data."));
		} finally {
			module_registry.instance().m_modules.remove(RECORDER);
		}
	}
}
