/*
 * Checks KlanzActivity, the game screen, started through Screens.game() with a login token, locale
 * and frontend URL as extras. ShadowKlanzActivity keeps what the activity passes to its native
 * setters and finishes the activity on a confirmed quit, so the tests read those fields and
 * isFinishing(). Further cases cover the static helpers for locale, region, package name and
 * directories, the device id kept in the activity's preferences across two launches, total RAM,
 * the quit dialog and the theme change once the engine reports it is ready.
 */
package ru.mitario.klanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ShadowKlanzActivity;

@RunWith(RobolectricTestRunner.class)
public class KlanzActivityTest {
	@Test
	public void gameScreenHandsExtrasToTheEngine() {
		ShadowKlanzActivity engine = Shadow.extract(Screens.game().get());
		assertEquals("https://shop.example/", engine.frontend_url);
		assertEquals("ruRU", engine.locale);
		assertEquals("token", engine.login_token);
	}

	@Test
	public void gameScreenWorksOutLocaleFoldersAndKeepsItsDeviceId() {
		KlanzActivity game = Screens.game().get();
		// Robolectric runs with an en-US locale by default, so language and country come out
		// joined with no separator.
		assertEquals("enUS", KlanzActivity.getLangCountry());
		assertEquals("US", KlanzActivity.getSystemRegion());
		assertEquals("ru.mitario.klanz", KlanzActivity.getPackageStr());
		for (String dir : new String[] { KlanzActivity.getFilesDirStr(), KlanzActivity.getExternalDir(),
				KlanzActivity.getObbDirStr(), KlanzActivity.getResDir() }) {
			assertTrue(dir, dir.endsWith("/"));
		}
		// The id stored on the first launch must be read back unchanged by a second launch rather
		// than made anew.
		String id = game.getPreferences(Context.MODE_PRIVATE).getString("device_id", null);
		assertNotNull(id);
		SharedPreferences again = Screens.game().get().getPreferences(Context.MODE_PRIVATE);
		assertEquals(id, again.getString("device_id", null));
	}

	@Test
	public void totalRamIsMemTotalInBytes() throws Exception {
		// The first line of /proc/meminfo is MemTotal in kB; keeping only its digits and
		// multiplying by 1024 gives bytes, so 16384 kB gives 16777216.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		assertEquals(Long.parseLong(memTotal) * 1024, KlanzActivity.getTotalRam());
	}

	@Test
	public void quitDialogConfirmTellsTheEngineAndCancelOnlyDismisses() {
		KlanzActivity game = Screens.game().get();
		KlanzActivity.exitPrompt();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs what the click posted before the finishing state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.isFinishing());

		KlanzActivity.exitPrompt();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void engineReadySwitchesToTheEmptyTheme() {
		KlanzActivity game = Screens.game().get();
		KlanzActivity.notifyNativeInited();
		assertEquals(R.style.AppThemeEmpty, (int) shadowOf(game).callGetThemeResId());
	}
}
