// Stand-in for libklanz_shop, the native shop library, on the store's side: a Robolectric shadow
// of rare.module_store's native callbacks (registered in robolectric.properties). It logs what
// the store hands the shop, so that a test can read it, and answers the activity that the shop
// registered (ShadowWebActivity) when a purchase ends. A new purchase would be checked by the
// game's server, which is not here, so it answers "no_connection": no purchase succeeds.
package stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import rare.module_store;

@Implements(module_store.class)
public class ShadowModuleStore {
	/** One line a callback: its name and its arguments, joined by "|". */
	public static final List<String> calls = new ArrayList<String>();

	private static void log(Object... call) {
		StringBuilder line = new StringBuilder();
		for (Object part : call) {
			line.append(line.length() == 0 ? "" : "|").append(part);
		}
		calls.add(line.toString());
	}

	private static void answer(String result, String sku, String details) {
		if (ShadowWebActivity.activity != null) {
			ShadowWebActivity.activity.on_purchase_result(result, sku, details);
		}
	}

	@Implementation
	protected static void on_error(String reason) {
		log("on_error", reason);
	}

	@Implementation
	protected static void on_product(String sku, String name, String desc, String price_formated, double price, String iso_code) {
		log("on_product", sku, name, desc, price_formated, price, iso_code);
	}

	@Implementation
	protected static void on_products_begin() {
		log("on_products_begin");
	}

	@Implementation
	protected static void on_products_end() {
		log("on_products_end");
	}

	@Implementation
	protected static void on_products_error() {
		log("on_products_error");
	}

	@Implementation
	protected static void on_product_purchased(String sku, String data, String signature, String orderID, String purchaseToken, boolean restore) {
		log("on_product_purchased", sku, orderID, purchaseToken, restore);
		if (!restore) {
			answer("no_connection", sku, orderID);
		}
	}

	@Implementation
	protected static void on_purchase_error(String sku, String reason) {
		log("on_purchase_error", sku, reason);
		answer("cancel".equals(reason) ? "canceled" : "error", sku, reason);
	}

	@Implementation
	protected static void on_consume_error(String reason) {
		log("on_consume_error", reason);
	}

	@Implementation
	protected static void on_product_consumed(String sku) {
		log("on_product_consumed", sku);
	}
}
