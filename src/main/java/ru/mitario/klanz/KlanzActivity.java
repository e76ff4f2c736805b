/*
 * Hosts a native engine in an Android activity and exposes device, locale and path details to it
 * through static getters. onCreate reads three intent extras, then registers the activity with
 * native code and sets the static instance. It also fills the static fields, builds the quit
 * dialog and loads or creates a device id. Last, it spawns the native main and initializes FMOD.
 * onSpawnMain passes the intent values to native code, and the static UI helpers need instance set
 * because they post their work through it.
 */
package ru.mitario.klanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

import org.fmod.FMOD;

import uncommon.native_activity;

public class KlanzActivity extends native_activity {

	private static String locale = "enUS";
	private static String packageName = "";
	private static String filesDir = "";
	private static String externalFilesDir = "";
	private static String obbDir = "";
	private static String resDir = "";
	private static String googleAccount = "";
	private static String deviceId = "";
	private static String systemRegion = "";

	private static boolean isGoogle = true;
	private static boolean isAmazon = false;

	static final String TAG = "klanz";

	private static AssetManager mAssetMgr = null;
	protected static KlanzActivity instance = null;

	String login_token = "";
	String frontend_url = "";
	String user_locale = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Bundle.getString returns null for a missing key, so any of these three fields can be
		// null when passed on in onSpawnMain.
		login_token = getIntent().getExtras().getString("LOGIN_TOKEN");
		user_locale = getIntent().getExtras().getString("USER_LOCALE");
		frontend_url = getIntent().getExtras().getString("FRONTEND_URL");

		super.onCreate(savedInstanceState);
		// Dots become slashes to give the JNI class path, e.g. "ru/mitario/klanz/KlanzActivity".
		// getClass() yields the runtime class, so a subclass registers under its own name.
		register_activity(getClass().getName().replace(".",  "/"), this);
        instance = this;

        mAssetMgr = getAssets();
		Locale l = this.getResources().getConfiguration().locale;
		// Language and country are joined with no separator, so "en" and "US" give "enUS", the
		// same form as the default. A locale with no country gives just "en".
		locale = l.getLanguage() + l.getCountry();
		packageName = getPackageName();
		// Each directory string ends in a slash so that callers can append file names to it
		// directly.
		filesDir = getFilesDir() + "/";
		String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		// These paths are built from the external storage root. With a root of "/sdcard/", this
		// gives "/sdcard/Android/data/ru.mitario.klanz/files/".
		externalFilesDir = extStorage + "Android/data/" + packageName + "/files/";
		obbDir = extStorage + "Android/obb/" + packageName + "/";
		resDir = extStorage + "klanz/";

		systemRegion = this.getResources().getConfiguration().locale.getCountry();

		Log.i(TAG, "locale " + locale);
		Log.i(TAG, "packageName " + packageName);
		Log.i(TAG, "filesDir " + filesDir);
		Log.i(TAG, "externalFilesDir " + externalFilesDir);
		Log.i(TAG, "obbDir " + obbDir);
		Log.i(TAG, "resDir " + resDir);
		Log.i(TAG, "systemRegion " + systemRegion);

        // exitPrompt shows the builder set up here, so it must run before the prompt can be used.
        prepareQuitDialog();

        retreiveDeviceId();

		// The native main is spawned only after every static field above is filled, so any getter
		// read from then on sees the final values.
		native_spawn_main();
		org.fmod.FMOD.init(this);
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// FMOD is closed after the superclass teardown, matching its init at the end of onCreate.
		org.fmod.FMOD.close();
	}
	@Override public void onResume() {
		super.onResume();
	}
	@Override public void onPause() {
		super.onPause();
	}

	@Override
	protected void onLoadNativeLibrary() {
		// Libraries load from dependencies up: the C++ runtime, then FMOD and FMOD Studio, then
		// the game library that uses them.
		System.loadLibrary("c++_shared");
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");
		System.loadLibrary("klanz");
	}

	@Override
	protected void onSpawnMain() {
		nativeSetFrontendUrl(frontend_url);
		nativeSetLocale(user_locale);
		nativeSetLoginToken(login_token);
	}

	private void retreiveDeviceId() {
        // getPreferences is private to this activity. The first run generates a random UUID and
        // commits it synchronously, and later runs reuse the stored value.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        deviceId = prefs.getString("device_id", null);

        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString();
            Log.i(TAG, "random deviceId " + deviceId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_id", deviceId);
            editor.commit();
        }
        else
        {
            Log.i(TAG, "deviceId is " + deviceId);
        }
    }

	public static String getLangCountry()
	{
		return locale;
	}

	public static String getPackageStr()
	{
		return packageName;
	}

	public static String getFilesDirStr() {
		return filesDir;
	}

	public static String getExternalDir() {
		return externalFilesDir;
	}

	public static String getObbDirStr() {
		return obbDir;
	}

	public static String getResDir() {
		return resDir;
	}

	public static String getGoogleAccount() {
		return googleAccount;
	}

	public static String getSystemRegion() {
		return systemRegion;
	}

	public static boolean getIsGoogle() {
		return isGoogle;
	}

	public static boolean getIsAmazon() {
		return isAmazon;
	}

	public static long getTotalRam() {
		long totalRam = 0;
		RandomAccessFile reader = null;
		String memTotalLine = null;

		try {
			// The first line of /proc/meminfo looks like "MemTotal:  3809280 kB". Splitting on "
			// kB" and then on spaces leaves 3809280 as the last token, and multiplying by 1024
			// gives 3900702720 bytes.
			reader = new RandomAccessFile("/proc/meminfo", "r");
			memTotalLine = reader.readLine();
			reader.close();
			String[] memTotalFields = memTotalLine.split(" kB")[0].split(" ");
			totalRam = Long.parseLong(memTotalFields[memTotalFields.length - 1]) * 1024;
		} catch (IOException ex) {
			ex.printStackTrace();
			// On a read failure this falls back to 256 MiB, which is 268435456 bytes.
			totalRam = 256 * 1024 * 1024;
		}
		Log.i(TAG, "totalRam " + totalRam);
		return totalRam;
	}

	public static void notifyNativeInited() {
		// setTheme is posted to the UI thread through the static instance, so it needs onCreate to
		// have run first.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				instance.setTheme(R.style.AppThemeEmpty);
			}
		});
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		// A result the superclass does not handle is dropped.
		if (super.handle_activity_result(request_code, result_code, data))
			return;
	}

	public native void register_activity(String classPath, Activity activity);

	public static void exitPrompt() {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// AlertDialog.Builder.show builds and shows a new dialog on each call.
				instance.quitDialog.show();
			}
		});
    }

    private void prepareQuitDialog() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only confirming quits; the negative button just dismisses.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The confirmation is passed to native code on the UI thread through the
					// static instance.
					instance.runOnUiThread(new Runnable() {
						public void run() {
							nativeQuitConfirmed();
						}
					});
				}
			}
		};

		quitDialog = new AlertDialog.Builder(this);
		quitDialog.setMessage(R.string.quit_dialog_message);
		quitDialog.setPositiveButton(R.string.quit_dialog_positive, dialogClickListener);
		quitDialog.setNegativeButton(R.string.quit_dialog_negative, dialogClickListener);
	}

	public native void nativeQuitConfirmed();
    public native void nativeSetLoginToken(String token);
    public native void nativeSetFrontendUrl(String url);
    public native void nativeSetLocale(String locale);

    private AlertDialog.Builder quitDialog;

    public void end_battle(final String post_combat_url)
    {
        // The post-combat URL is opened in WebActivity with RELOAD set to true, and the intent is
        // started from the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent myIntent = new Intent(instance, WebActivity.class);
                myIntent.putExtra("RELOAD", true);
                myIntent.putExtra("URL", post_combat_url);
                startActivity(myIntent);
            }
        });
    }
};
