// Stand-in for libklanz, the native game engine, on KlanzActivity's side: a Robolectric shadow
// of KlanzActivity's native methods (registered in robolectric.properties). It keeps what
// onSpawnMain hands the engine, and a confirmed quit ends the game screen. The natives it
// leaves out do nothing.
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import ru.mitario.klanz.KlanzActivity;

@Implements(KlanzActivity.class)
public class ShadowKlanzActivity extends ShadowActivity {
	@RealObject
	private KlanzActivity game;
	public String frontend_url, locale, login_token;

	@Implementation
	protected void nativeSetFrontendUrl(String url) {
		frontend_url = url;
	}

	@Implementation
	protected void nativeSetLocale(String locale) {
		this.locale = locale;
	}

	@Implementation
	protected void nativeSetLoginToken(String token) {
		login_token = token;
	}

	@Implementation
	protected void nativeQuitConfirmed() {
		game.finish();
	}
}
