/*
 * Hosts the shop's web frontend in a WebView and connects it to a native shop library, FMOD audio
 * and a module registry. onCreate loads the native libraries and starts the native shop with the
 * base URL. It then builds the WebView, restores or creates the device credentials kept in a
 * private file, and exposes a KlanzJS object to page scripts. Page scripts call KlanzJS to launch
 * KlanzActivity, start purchases, switch orientation and control sound, and purchase outcomes come
 * back through on_purchase_result. The activity lifecycle callbacks pause, resume and stop the
 * native shop and cookie syncing, while the static login token and locale are shared by the
 * WebView client, KlanzJS and the intents this activity starts.
 */
package ru.mitario.klanz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.fmod.FMOD;
import org.json.JSONObject;

import uncommon.module_context;
import uncommon.module_registry;

/**
 * Implements module_context so the module registry can act on this activity, for example in
 * onCreate, onPause, onResume and activity results.
 */
public class WebActivity extends Activity implements module_context {
	/**
	 * Guards onCreate's loading of the native libraries and the FMOD setup; it is set only after
	 * both libraries have loaded.
	 */
	private boolean m_library_loaded = false;
	/**
	 * Set by load_first_page so that a later landscape configuration change does not load the
	 * start page a second time.
	 */
	private Boolean m_first_page_loaded = false;
	/**
	 * Becomes true once a landscape configuration is reported; onCreate loads the start page only
	 * when this is already set.
	 */
	private Boolean m_allow_first_load = false;
	/**
	 * Login and UUID are persisted as JSON in the private file "device_login", read in onCreate
	 * and exposed to page scripts through KlanzJS.
	 */
	private String m_device_login;
	private String m_device_uuid;
	/**
	 * Ends with "/", so relative paths such as "start" and "boosters/" are appended to it
	 * directly.
	 */
	public String m_base_url;
	public WebView m_webview;
	public CookieManager m_cookies;
	public CookieSyncManager m_cookies_sync;
	/**
	 * Taken from the "member" cookie after each page load and forwarded to native code and to
	 * KlanzActivity.
	 */
	static public String m_login_token = null;
	/**
	 * Set from page script; the value "ruRU" switches the processing text and the purchase dialogs
	 * to Russian.
	 */
	static public String m_locale = null;
	public TextView m_processing_text;
	/**
	 * The last URL that failed to load, which KlanzJS.retry loads again.
	 */
	String m_retry_url;

	@SuppressLint("SetJavaScriptEnabled")
    private void create_web_view() {
    	// The clients below read m_cookies and m_cookies_sync and call m_klanzJS, all of which
    	// onCreate assigns after this method runs but before any page is loaded.
    	m_webview = new WebView(this);

    	m_webview.setWebViewClient(new WebViewClient() {
    		// The token last synced; because it starts empty, the first page to finish always
    		// triggers a cookie sync.
    		String savedToken = "";

    	    @Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	        try {
					// Links to this host are handed to an external viewer through ACTION_VIEW and
					// consumed by returning true; every other URL stays in the WebView.
					if(new URL(url).getHost().equalsIgnoreCase("studio.example")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						return true;
					}

					// Any URL containing "/start" requests portrait and every other URL requests
					// landscape; for example, base URL plus "start" gives ".../start", which
					// selects portrait.
					m_klanzJS.set_vertical(url.contains("/start"));
				} catch (MalformedURLException e) {
					// A URL that cannot be parsed falls through to return false, so the WebView
					// loads it without any orientation change.
					e.printStackTrace();
				}

    	        return false;
    	    }

    	    @Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
    	    }

    	    @Override
    	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	        super.onReceivedError(view, errorCode, description, failingUrl);
    	        // The failing URL is remembered before the bundled error page is shown, so a
    	        // script on that page can call KlanzJS.retry.
    	        WebActivity.this.m_retry_url = failingUrl;
    	        WebActivity.this.m_webview.loadUrl("file:///android_asset/connection_error.html");
    	    }
    	    
    	    @Override
    	    public void onPageFinished(WebView view, String url) {
    	        // For a cookie string "a=1; member=xyz", the split on ";" yields " member=xyz",
    	        // and splitting on the first "=" gives the token "xyz". Any cookie whose text
    	        // contains "member" matches, so the last match wins.
    	        String cookies = m_cookies.getCookie(url);

    	        if(cookies != null) {
        	        for(String cookie : cookies.split(";")) {
        	            if(cookie.contains("member")) {
        	            	String[] components = cookie.split("=", 2);
        	                WebActivity.m_login_token = components[1];
        	                shop_set_login_token(components[1]);
        	            }
        	        }
    	        }
    	        
    	    	// Syncs when no token is known or when the token differs from the last synced one,
    	    	// and then records the new token.
    	    	if(WebActivity.m_login_token == null || !WebActivity.m_login_token.equals(savedToken)) {
        	    	savedToken = WebActivity.m_login_token;
        	        m_cookies_sync.sync();
    	    	}
    	    }
    	});

    	m_webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				// When a script closes a window, the WebView goes back to the base URL.
				window.loadUrl(m_base_url);
			}
    	});
    }
    
    /**
     * The native methods are bound by the klanz_shop library, which onCreate loads before any of
     * them is called.
     */
    public native void register_activity(final String classname, final Activity activity);
    public native void buy_product(final String product_id);
    public native boolean is_sound_on();
    public native boolean is_music_on();

    public native void shop_set_locale(final String locale);
    public native void shop_set_login(final String login);
    private native void start_shop(final String base_url);
    private native void stop_shop();
	private native void pause_shop();
	private native void resume_shop();
	public native void shop_set_user_path(final String user_path);
	public static native void shop_set_login_token(final String login_token);
	public native void sound_play_click();
	public native void sound_play_pick();
	public native void music_toggle(boolean music);
	public native void sound_toggle(boolean sound);

	/**
	 * Writes {"login":...,"uuid":...} to the private file and replaces its previous contents; a
	 * failure is only logged.
	 */
	private void save_device_credentials() {
		try {
			JSONObject json = new JSONObject();
			json.put("login", m_device_login);
			json.put("uuid", m_device_uuid);
			final FileOutputStream file = openFileOutput("device_login", Context.MODE_PRIVATE);
			file.write(json.toString().getBytes());
			file.close();
		} catch(java.lang.Exception exception) {
			Log.e("klanz", "Failed to save device credentials: " + exception.toString());
		}
	}

	private void load_first_page() {
		// Loads the start page, which is the base URL with "start" appended.
		m_webview.loadUrl(m_base_url + "start");
		m_first_page_loaded = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);
	    
	    // Only a landscape change enables the first load, and the page is loaded at most once for
	    // each activity instance.
	    if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	m_allow_first_load = true;
	    	
	    	if(!m_first_page_loaded) {
	    		load_first_page();
	    	}
	    }
	}

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The fmod library is loaded and initialised with this context before klanz_shop is
        // loaded.
        if(!m_library_loaded) {
			System.loadLibrary("fmod");
			FMOD.init(this);
			System.loadLibrary("klanz_shop");
        	m_library_loaded = true;
        }

		module_registry.instance().on_activity_create(this, this);
        // Converts the class name to slash form, so "ru.mitario.klanz.WebActivity" becomes
        // "ru/mitario/klanz/WebActivity", the form JNI uses to look up classes.
        String name = getClass().getName().replace(".", "/");
        register_activity(name, this);
        // The trailing slash lets native code append file names directly to this path.
        final String user_path = getFilesDir().getPath() + "/";
        shop_set_user_path(user_path);

		m_base_url = "https://shop.example/";
        start_shop(m_base_url);
        create_web_view();

        m_cookies = CookieManager.getInstance();
	    m_cookies.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        m_cookies_sync = CookieSyncManager.getInstance();

     // Device login
		final String device_info_path = getFileStreamPath("device_login").getAbsolutePath();
		// A missing, unreadable or malformed file lands in the catch block, which creates and
		// saves a new UUID and leaves the login null. A readable file whose uuid is empty keeps
		// its login and gets a fresh UUID.
		try {
        	FileInputStream file = new FileInputStream(device_info_path);

			// The buffer is sized from available(), and a single read fills it with the whole
			// small file.
			byte[] buffer = new byte[file.available()];
			file.read(buffer);
			file.close();
			String file_contents = new String(buffer, "UTF-8");

			JSONObject loaded_json = new JSONObject(file_contents);
        	// optString returns an empty string for a missing key, so a file without a login
        	// yields "" rather than null.
        	m_device_login = loaded_json.optString("login");
        	m_device_uuid = loaded_json.optString("uuid");
        	if(m_device_uuid == null || m_device_uuid.isEmpty()) {
        		m_device_uuid = UUID.randomUUID().toString();
        		save_device_credentials();
        	}
		} catch(java.lang.Exception e) {
			m_device_uuid = UUID.randomUUID().toString();
			save_device_credentials();
		}

        WebSettings settings = m_webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSaveFormData(true);
		settings.setSupportMultipleWindows(false);
		
        setContentView(m_webview);

        m_klanzJS = new KlanzJS();
        m_klanzJS.activity = this;
        m_webview.addJavascriptInterface(m_klanzJS, "KlanzJS");
        
        // Drops cached resources, including disk files, every time the activity is created.
        m_webview.clearCache(true);
        // Requests landscape until a page under "/start" asks for portrait.
        m_klanzJS.set_vertical(false);

        if(m_allow_first_load) {
            load_first_page();
        }
        
        // The hidden overlay is added as a child of the WebView, and buy_iap shows it while a
        // purchase runs.
        m_processing_text = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        m_processing_text.setLayoutParams(params);
        m_processing_text.setGravity(Gravity.CENTER);
        m_processing_text.setVisibility(View.INVISIBLE);
        m_webview.addView(m_processing_text);

		// Gives the store module this activity once the WebView and the overlay exist.
		module_registry.instance().get_module("rare.module_store").override_activity(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
        // Stores the new intent so that the next onResume reads its RELOAD extras.
        setIntent(intent);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	stop_shop();
		FMOD.close();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
		module_registry.instance().on_suspend(this);
    	pause_shop();
    	m_cookies_sync.stopSync();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		module_registry.instance().on_resume(this);
    	resume_shop();
    	m_cookies_sync.startSync();

        if(getIntent() != null) {
	    	Bundle extras = getIntent().getExtras();
	    	
	    	if(extras != null && extras.getBoolean("RELOAD")) {
	    	    final String url = extras.getString("URL");
	    	    
	    	    runOnUiThread(new Runnable () {
	    	        @Override
	    	        public void run() {
						module_registry.instance().get_module("rare.module_store").override_activity((Activity) m_webview.getContext());
	    	            try {
	    	            	if(url.isEmpty()) {
                                WebActivity.this.m_webview.reload();
                            } else {
                            	String base = m_base_url;
                            	if(base.endsWith("/") && url.startsWith("/")) {
                            		base = base.substring(0, base.length() - 1);
								}

                                String url_to_load = base + url;

                                WebActivity.this.m_webview.loadUrl(url_to_load);
                            }
	    	            } catch (RuntimeException e) {
	    	                // Probably OK
	    	            }
	    	            
	    	        }
	    	    });
	    	}
        	
        	// Clears the intent so that a later resume does not repeat the reload.
        	setIntent(null);
        }
    }
	
    @Override
    public void onBackPressed() {
        try {
	    	// Back first walks the WebView history and leaves the activity only when there is
	    	// nothing to go back to.
	    	if(m_webview.canGoBack()) {
	    		m_webview.goBack();
	    	} else {
	    		super.onBackPressed();
	    	}
        } catch(RuntimeException e) {
        	Log.d("klanz", "CrossWalk API not ready, will not handle onBackPressed");
        }
    }

	protected boolean handle_activity_result(int request_code, int result_code, Intent data) {
		// The module registry gets the first chance at each result; onActivityResult falls back to
		// super only when the registry returns false.
		return module_registry.instance().handle_activity_result(this, request_code, result_code, data);
	}

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
		if(!handle_activity_result(request_code, result_code, data)) {
			super.onActivityResult(request_code, result_code, data);
		}
    }

    KlanzJS m_klanzJS;

    class KlanzJS {
        public WebActivity activity;

        @JavascriptInterface
        public void start() {
        	// Hands the current login token, locale and base URL to KlanzActivity.
        	Intent intent = new Intent(activity, KlanzActivity.class);
        	intent.putExtra("LOGIN_TOKEN", m_login_token);
        	intent.putExtra("USER_LOCALE", m_locale);
			intent.putExtra("FRONTEND_URL", m_base_url);
        	activity.startActivity(intent);
        }
        
        @JavascriptInterface
        public void track_registration() {
        }
        
        @JavascriptInterface
        public void buy_iap(final String klanz_iap_id) {
        	activity.runOnUiThread(new Runnable () {
        	    @Override
        	    public void run() {
        	    	// Hides the page and shows the localized processing text; on_purchase_result
        	    	// later reverses both.
        	    	m_webview.setVisibility(View.INVISIBLE);
        	    	m_processing_text.setVisibility(View.VISIBLE);
        	    	
        	    	if("ruRU".equals(m_locale)) {
        	    		m_processing_text.setText("Обрабатываем покупку...");
        	    	} else {
        	    		m_processing_text.setText("Processing purchase...");
        	    	}
        	    	
        	        activity.buy_product(klanz_iap_id);
        	    }
        	});
        }

        @JavascriptInterface
        public void set_login(final String login) {
        	activity.shop_set_login(login);
        }

        @JavascriptInterface
        public void set_locale(final String locale) {
        	activity.shop_set_locale(locale);
            // The stored locale chooses the language of the processing text and the purchase
            // dialogs.
            m_locale = locale;
        }
		
        @JavascriptInterface
		public String get_device_login() {
			return activity.m_device_login;
		}
		
		@JavascriptInterface
		public String get_device_id() {
			return activity.m_device_uuid;
		}
		
		@JavascriptInterface
		public void set_device_login(String login) {
			activity.m_device_login = login;
			// Persists the new login at once, together with the current UUID.
			activity.save_device_credentials();
		}
		
		@JavascriptInterface
		public void set_vertical(final boolean vertical) {
			activity.runOnUiThread(new Runnable () {
        	    @Override
        	    public void run() {
		        	Window window = getWindow();
		        	WindowManager.LayoutParams attrs = window.getAttributes();
		        	// A jump-cut rotation animation swaps orientation without the rotation
		        	// animation.
		        	attrs.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
		        	window.setAttributes(attrs);
		        	
        		    if(vertical) {
        		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        		    } else {
        		        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        		    }
        	    }
			});
		}
		
        @JavascriptInterface
		public void retry() {
        	// Does nothing when no load has failed yet.
        	if(activity.m_retry_url == null) return;
        	
			activity.runOnUiThread(new Runnable () {
        	    @Override
        	    public void run() {
        	    	// If the error page itself failed to load, the base URL is loaded instead, so
        	    	// the error page is not reloaded in a loop.
        	    	if("file:///android_asset/connection_error.html".equals(activity.m_retry_url)) {
        	    		activity.m_webview.loadUrl(m_base_url);
        	    	} else {
        	    		activity.m_webview.loadUrl(activity.m_retry_url);
        	    	}	
        	    }
        	});
		}

		@JavascriptInterface
		public void sound_play_click() {
			activity.sound_play_click();
		}

		@JavascriptInterface
		public void sound_play_pick() {
			activity.sound_play_pick();
		}

		@JavascriptInterface
		public void toggle_sound(boolean on) {
			activity.sound_toggle(on);
		}

		@JavascriptInterface
		public void toggle_music(boolean on) {
			activity.music_toggle(on);
		}

		@JavascriptInterface
		public boolean is_sound_on() {
			return activity.is_sound_on();
		}

		@JavascriptInterface
		public boolean is_music_on() {
			return activity.is_music_on();
		}
		
		@JavascriptInterface
		public String get_version() {
			return "1.0.0.30";
		}
    }

    /**
     * Returns the context class loader of the calling thread, which need not be the loader of this
     * class.
     */
    public static ClassLoader get_classloader() {
        return Thread.currentThread().getContextClassLoader();
    }

	@Override
	public String get_device_id() {
		return "";
	}

	/**
	 * Posts the visibility restore first, so it runs before any reload or dialog. "canceled" stops
	 * there. With "ok", products "starter_kit" or any name starting with "booster_", such as
	 * "booster_small", open the boosters page, and any other product reloads the current page.
	 */
	public void on_purchase_result(final String result, final String product, final String details) {
        runOnUiThread(new Runnable () {
    		@Override
    	    public void run() {
    	    	m_webview.setVisibility(View.VISIBLE);
    	    	m_processing_text.setVisibility(View.INVISIBLE);
    		}
    	});

		if(result.equals("canceled")) {
			return;
		}

		if(result.equals("ok")) {
			final boolean starter_pack_purchased = product.startsWith("booster_") || product.equals("starter_kit");

			runOnUiThread(new Runnable () {
				@Override
				public void run() {
					if(starter_pack_purchased) {
						m_webview.loadUrl(m_base_url + "boosters/");
					} else {
						m_webview.reload();
					}
				}
			});

			return;
		}

		// Any other result shows a dialog: "no_connection" and "verification_failed" get their own
		// messages, and every other result gets a generic one.
		runOnUiThread(new Runnable () {
			@Override
			public void run() {
				// The WebView's context is this activity, which the dialog needs as its window
				// owner.
				AlertDialog.Builder builder = new AlertDialog.Builder(m_webview.getContext());

				String title = "ruRU".equals(WebActivity.m_locale) ? "Ошибка покупки" : "Purchase error";
				String message = "";

				if(result.equals("no_connection")) {
					message = "ruRU".equals(WebActivity.m_locale) ? "Не удалось установить соединение с сервером для проверки покупки. Попробуйте перезапустить игру через некоторое время." : "Failed to connect to the verification server. Try restarting the game later.";
				} else if(result.equals("verification_failed")) {
					message = "ruRU".equals(WebActivity.m_locale) ? "Не удалось установить подлинность покупки. Свяжителсь с разработчиками, предоставив ID транзакции Google" : "Failed verify the purchase. Please contact the developers, supplying Google transaction ID.";
				} else {
					message = "ruRU".equals(WebActivity.m_locale) ? "Произошла ошибка при покупке. Свяжителсь с разработчиками, предоставив ID транзакции Google" : "Failed to purchase the product. Please contact the developers, supplying Google transaction ID.";
				}

				builder.setTitle(title);
				builder.setMessage(message);
				// The OK button has no listener, so pressing it only dismisses the dialog.
				builder.setPositiveButton("OK", null);
				builder.setCancelable(true);
				builder.create().show();
			}
		});
	}
}
