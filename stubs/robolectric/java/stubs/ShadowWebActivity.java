// Stand-in for libklanz_shop, the native shop library, on WebActivity's side: a Robolectric
// shadow of WebActivity's native methods (registered in robolectric.properties). It keeps the
// activity that the shop answers, starts the store module and asks it to buy, keeps the sound
// and music toggles and what the page hands it. It makes no purchase succeed: no Play Store runs
// on this host. The natives it leaves out do nothing.
package stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import rare.module_store;
import ru.mitario.klanz.WebActivity;

@Implements(WebActivity.class)
public class ShadowWebActivity extends ShadowActivity {
	/** The activity that the shop's answers go to. */
	public static WebActivity activity;
	public static String user_path, login, locale, login_token;
	static boolean sound = true, music = true;
	static int request_id = 0;

	@Implementation
	protected void register_activity(String classname, Activity activity) {
		ShadowWebActivity.activity = (WebActivity) activity;
	}

	@Implementation
	protected void start_shop(String base_url) {
		module_store.init();
	}

	@Implementation
	protected void buy_product(String product_id) {
		module_store.purchase_product(product_id, ++request_id);
	}

	@Implementation
	protected void shop_set_user_path(String user_path) {
		ShadowWebActivity.user_path = user_path;
	}

	@Implementation
	protected void shop_set_login(String login) {
		ShadowWebActivity.login = login;
	}

	@Implementation
	protected void shop_set_locale(String locale) {
		ShadowWebActivity.locale = locale;
	}

	@Implementation
	protected static void shop_set_login_token(String login_token) {
		ShadowWebActivity.login_token = login_token;
	}

	@Implementation
	protected void sound_toggle(boolean on) {
		sound = on;
	}

	@Implementation
	protected void music_toggle(boolean on) {
		music = on;
	}

	@Implementation
	protected boolean is_sound_on() {
		return sound;
	}

	@Implementation
	protected boolean is_music_on() {
		return music;
	}
}
