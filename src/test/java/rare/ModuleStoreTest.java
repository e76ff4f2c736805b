/*
 * Drives rare.module_store against a billing service the test binds itself, and reads back the
 * store's callbacks from ShadowModuleStore.calls, one "|"-joined line per call. Each case first
 * starts the web screen, so a result has an activity to go to, and then clears the log. bind()
 * registers the Billing stub with Robolectric's package manager and application shadows, runs
 * init() and idles the main looper, so the connection lands before is_ready() is checked. After
 * each case the store's static service fields are reset. Billing's fields let a case choose every
 * answer the store sees.
 */
package rare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.mitario.klanz.Screens;
import stubs.ShadowModuleStore;
import uncommon.module_registry;

@RunWith(RobolectricTestRunner.class)
public class ModuleStoreTest {
	/** A billing service of the test's own, answering what each case sets. */
	static class Billing extends IInAppBillingService.Stub {
		/**
		 * Response codes returned by getSkuDetails and consumePurchase; the passing cases leave
		 * them at 0, and setting 6 drives the error paths asserted below.
		 */
		int sku_response = 0, consume_response = 0;
		/**
		 * JSON entries returned as DETAILS_LIST; the same list object goes out on every call, so
		 * entries added after bind() still reach the store.
		 */
		ArrayList<String> details = new ArrayList<String>();
		/**
		 * Purchase pages keyed by continuation token; the first request's token is null, which
		 * HashMap accepts as a key, and an unknown token gets an empty page with no next token.
		 */
		Map<String, Bundle> pages = new HashMap<String, Bundle>();
		/**
		 * Returned as-is from getBuyIntent, so it is null until a case sets it.
		 */
		Bundle buy_intent;
		/**
		 * Every token passed to consumePurchase, in order, including those answered with an error
		 * code.
		 */
		List<String> consumed = new ArrayList<String>();

		public int isBillingSupported(int api, String pkg, String type) { return 0; }

		public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", sku_response);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) { return buy_intent; }

		public Bundle getPurchases(int api, String pkg, String type, String token) {
			return pages.containsKey(token) ? pages.get(token) : page(null);
		}

		public int consumePurchase(int api, String pkg, String token) {
			consumed.add(token);
			return consume_response;
		}
	}

	/**
	 * Builds a getPurchases answer from flat triples of sku, order id and token, with next as the
	 * continuation token, where null ends the chain; page("page2", "gems_100", "order1", "token1")
	 * gives one sku, one purchase JSON and one signature, pointing on to page2. The argument count
	 * must be a multiple of three.
	 */
	static Bundle page(String next, String... sku_order_token) {
		Bundle page = new Bundle();
		ArrayList<String> skus = new ArrayList<String>(), datas = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (int i = 0; i < sku_order_token.length; i += 3) {
			skus.add(sku_order_token[i]);
			datas.add(purchase(sku_order_token[i], sku_order_token[i + 1], sku_order_token[i + 2]));
			signatures.add("signature");
		}
		page.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		page.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		page.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		page.putString("INAPP_CONTINUATION_TOKEN", next);
		return page;
	}

	/**
	 * Purchase JSON carrying only productId, orderId and purchaseToken, the fields the callbacks
	 * are checked for; values go in unescaped, so they must not contain quotes.
	 */
	static String purchase(String sku, String order, String token) {
		return "{\"productId\":\"" + sku + "\",\"orderId\":\"" + order + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	Billing billing = new Billing();
	Activity activity;
	/**
	 * Same list object as ShadowModuleStore's static log, so clearing it here clears what the
	 * shadow writes.
	 */
	List<String> calls = ShadowModuleStore.calls;

	@Before
	public void start() {
		// Starting the web screen gives handle_activity_result an activity; calls is cleared
		// afterwards so only a case's own callbacks are compared.
		activity = Screens.web().get();
		calls.clear();
	}

	@After
	public void unbind() {
		// module_store keeps its service in static fields, which outlive a test here.
		ReflectionHelpers.setStaticField(module_store.class, "m_service_conn", null);
		// Clearing all three makes the next case's init() start from an unbound store that reports
		// no in-app support.
		ReflectionHelpers.setStaticField(module_store.class, "m_service", null);
		ReflectionHelpers.setStaticField(module_store.class, "m_inapp_supported", false);
	}

	void bind() {
		Application app = RuntimeEnvironment.getApplication();
		// Must match the intent init() binds with; otherwise nothing resolves and is_ready() stays
		// false.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		// Hands back the Billing stub as the bound binder; being a local Stub, asInterface returns
		// the stub itself.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "BillingService"), billing);
		module_store.init();
		// Runs the posted connection callback so the store holds the service before is_ready() is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(module_store.is_ready());
	}

	/**
	 * Passes a RESULT_OK result to the store module held by the registry and returns whether the
	 * module claimed the request code.
	 */
	boolean result(int request_code, Intent data) {
		return module_registry.instance().get_module("rare.module_store").handle_activity_result(activity, request_code, Activity.RESULT_OK, data);
	}

	@Test
	public void withoutBillingServiceEachCallReportsItsOwnError() {
		// With no service registered, init() leaves the store not ready, and each call then
		// reports through its own callback: a general error for init and get_purchased, a purchase
		// error carrying the sku, a consume error, and a bare products error.
		module_store.init();
		assertFalse(module_store.is_ready());
		module_store.purchase_product("gems_100", 1);
		module_store.close_purchase("order1");
		module_store.request_products(new String[] { "gems_100" });
		module_store.get_purchased();
		assertEquals(Arrays.asList("on_error|Billing service unavailable on device.",
				"on_purchase_error|gems_100|Billing service unavailable.",
				"on_consume_error|Billing service unavailable.",
				"on_products_error",
				"on_error|Billing service unavailable."), calls);
	}

	@Test
	public void productsAreHandedWithCleanTitlesAndPricesInTheirCurrency() {
		bind();
		// 1990000 micros is 1.99 (1990000 / 1000000), expected both formatted with its code as
		// EUR1.99 and as a plain number, while the " (Klanz)" suffix is expected to be dropped
		// from the title.
		billing.details.add("{\"productId\":\"gems_100\",\"title\":\"100 Gems (Klanz)\",\"description\":\"Gems\","
				+ "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}");
		module_store.request_products(new String[] { "gems_100" });
		assertEquals(Arrays.asList("on_products_begin", "on_product|gems_100|100 Gems|Gems|EUR1.99|1.99|EUR", "on_products_end"), calls);

		calls.clear();
		// A nonzero code ends the whole request in on_products_error alone, without begin or end.
		billing.sku_response = 6;
		module_store.request_products(new String[] { "gems_100" });
		assertEquals(Arrays.asList("on_products_error"), calls);
	}

	@Test
	public void ownedItemsFollowTheContinuationToken() {
		bind();
		// The first page is keyed by null, the first request's token, and points on to page2,
		// whose null token ends the chain; both items are reported with restore true.
		billing.pages.put(null, page("page2", "gems_100", "order1", "token1"));
		billing.pages.put("page2", page(null, "starter_kit", "order2", "token2"));
		module_store.get_purchased();
		assertEquals(Arrays.asList("on_product_purchased|gems_100|order1|token1|true",
				"on_product_purchased|starter_kit|order2|token2|true"), calls);
	}

	@Test
	public void purchaseStartsTheBuyIntentAndItsResultIsAnswered() {
		bind();
		billing.buy_intent = new Bundle();
		// The buy intent carries a PendingIntent that the store is expected to start for a result
		// with request code 1001.
		billing.buy_intent.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		module_store.purchase_product("gems_100", 1);
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		assertTrue(result(1001, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("gems_100", "order1", "token1"))));
		assertTrue(result(1001, new Intent()));
		assertTrue(result(1001, null));
		assertTrue(result(1001, new Intent().putExtra("RESPONSE_CODE", 1)));
		assertTrue(result(1001, new Intent().putExtra("RESPONSE_CODE", 7)));
		assertTrue(result(1001, new Intent().putExtra("RESPONSE_CODE", 6)));
		assertFalse(result(1002, null));
		// Each 1001 result is claimed: valid data reports the purchase with restore false; an
		// intent without data, a null intent and response codes 1, 7 and 6 each give the purchase
		// error listed at the same position. Code 1002 is not claimed.
		assertEquals(Arrays.asList("on_product_purchased|gems_100|order1|token1|false",
				"on_purchase_error|gems_100|Invalid purchase data.",
				"on_purchase_error|gems_100|Invalid data.",
				"on_purchase_error|gems_100|cancel",
				"on_purchase_error|gems_100|owned",
				"on_purchase_error|gems_100|error"), calls);
	}

	@Test
	public void closingConsumesTheCachedToken() {
		bind();
		// A non-restored purchase result leaves order1's token cached. Closing order1 consumes
		// token1, an unknown order fails without calling the service, and the second close of
		// order1 still finds token1, so a successful consume keeps it cached; answered with 6, the
		// token is sent but the error callback fires.
		result(1001, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase("gems_100", "order1", "token1")));
		calls.clear();
		module_store.close_purchase("order1");
		module_store.close_purchase("order9");
		billing.consume_response = 6;
		module_store.close_purchase("order1");
		assertEquals(Arrays.asList("token1", "token1"), billing.consumed);
		assertEquals(Arrays.asList("on_product_consumed|order1", "on_consume_error|Transaction not found.",
				"on_consume_error|Failed to consume purchase."), calls);
	}
}
