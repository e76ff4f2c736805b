/*
 * Connects the app to the Play Store in-app billing service and reports every outcome to native
 * code through the static native callbacks at the end of the class. The host calls on_app_create
 * first, because init, get_purchased and the other service calls all read the stored Application,
 * and on_activity_create supplies the Activity that launches the buy flow. init binds the service
 * asynchronously, and is_ready turns true once the connection callback confirms "inapp" support.
 * Product queries, restores, purchases and consumes then go through the bound service, and
 * handle_activity_result completes a purchase started by purchase_product. All state is static, so
 * every instance of the module shares it.
 */
package rare;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uncommon.module;
import uncommon.module_context;

public class module_store implements module {

    final static String TAG = "rare";

    /**
     * Response codes returned by the billing service calls, in the Bundle "RESPONSE_CODE" entry
     * and in the purchase result Intent; only RESULT_OK means success.
     */
    private static final int RESULT_OK                   = 0;
    private static final int RESULT_USER_CANCELED        = 1;
    private static final int RESULT_BILLING_UNAVAILABLE  = 3;
    private static final int RESULT_ITEM_UNAVAILABLE     = 4;
    private static final int RESULT_DEVELOPER_ERROR      = 5;
    private static final int RESULT_ERROR                = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED   = 7;
    private static final int RESULT_ITEM_NOT_OWNED       = 8;

    private static Application m_app;
    private static Activity m_activity;

    /**
     * Raw map from an order id to its purchase token, filled by get_purchased and
     * handle_activity_result and read by close_purchase.
     */
    private static HashMap m_transactions;

    /**
     * Non-null once init has started a bind; init uses it to skip repeated calls.
     */
    private static ServiceConnection m_service_conn;
    private static IInAppBillingService m_service = null;

    private static boolean m_inapp_supported = false;
    private static boolean m_subs_supported = false;

    /**
     * Sku of the most recent purchase_product call, used to label errors in
     * handle_activity_result.
     */
    private static String  m_lastProductID;

    /**
     * True only after onServiceConnected has stored the service and it reported "inapp" supported;
     * false again after a disconnect.
     */
    public static boolean is_ready()
    {
        return (m_service != null) && m_inapp_supported;
    }

    /**
     * Safe to call repeatedly: later calls return at once while a connection object exists. If no
     * Play Store service resolves, the connection is cleared, so a later call tries again.
     */
    public static void init()
    {
        if(m_service_conn != null)
        {
            return;
        }

        m_transactions = new HashMap();

        // Runs on a later callback, not inside init, so the service calls below stay unavailable
        // until it fires.
        m_service_conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                String packageName = m_app.getPackageName();
                m_service = IInAppBillingService.Stub.asInterface(service);

                if (m_service == null) {
                    on_error("Billing service inavailable");
                    return;
                }

                try {

                    // API version 3 is passed to this call and to every other service call in the
                    // class.
                    m_inapp_supported = (m_service.isBillingSupported(3, packageName, "inapp") == RESULT_OK);
                    Log.i(TAG, "m_inapp_supported = " + m_inapp_supported);

                } catch (RemoteException e) {
                    on_error("RemoteException while setting up in-app billing.");
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the service makes every public call report the service as unavailable
                // until the connection comes back.
                m_service = null;

                m_inapp_supported = false;
            }
        };

        // The explicit package restricts the bind to the Play Store app; queryIntentServices is
        // checked first so bindService is called only when such a service exists.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        List<ResolveInfo> intentServices = m_app.getPackageManager().queryIntentServices(serviceIntent, 0);

        if (!intentServices.isEmpty())
        {
            m_app.bindService(serviceIntent, m_service_conn, Context.BIND_AUTO_CREATE);
        }

        else
        {
            m_service = null;
            m_service_conn = null;
            m_inapp_supported = false;
            on_error("Billing service unavailable on device.");
        }
    }

    /**
     * Removes a trailing " (...)" part from a title, e.g. "Gold (My Game)" becomes "Gold". Titles
     * with no closing parenthesis at the end, or with no " (" before it, are returned unchanged.
     */
    private static String fix_sku_title(String title)
    {
        if (!title.endsWith(")")) return title;

        int parentheses = title.lastIndexOf(" (");
        if (parentheses == -1) return title;

        return title.substring(0, parentheses);
    }

    /**
     * Reports every owned "inapp" purchase through on_product_purchased with restore set to true.
     * Results come in pages: each page's continuation token is passed to the next call, and the
     * loop stops when it is empty or null. A non-OK response ends the method, and an exception
     * ends the loop after reporting an error.
     */
    public static void get_purchased()
    {
        if(m_service == null)
        {
            Log.e(TAG, "Failed to get purchased products. Service is null");
            on_error("Billing service unavailable.");
            return;
        }

        String token = null;

        do
        {
            try
            {
                Bundle ownedItems = m_service.getPurchases(3, m_app.getPackageName(), "inapp", token);

                int response = ownedItems.getInt("RESPONSE_CODE");

                if (response != RESULT_OK)
                {
                    Log.e(TAG, "Failed to get purchased products. Error: " + response);
                    on_error("Error getting purchased products list");
                    return;
                }

                ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> datas = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // The three lists are read by the same index, so entry i of each describes the
                // same purchase.
                for (int i=0; i < datas.size(); i++) {
                    String  buyData = datas.get(i);
                    String  buySignature = signatures.get(i);
                    String  buySku = skus.get(i);

                    if (null == buyData)
                    {
                        on_error("Invalid purchase data.");
                    }

                    else
                    {

                        JSONObject jsonObject = new JSONObject(buyData);

                        String orderId = jsonObject.optString("orderId");
                        // Prefers a "token" field and falls back to "purchaseToken"; an empty
                        // string results if neither is present.
                        String purchaseToken = jsonObject.optString("token", jsonObject.optString("purchaseToken"));

                        // cache transaction token
                        m_transactions.put(orderId, purchaseToken);

                        on_product_purchased(buySku, buyData, buySignature, orderId, purchaseToken, true);
                    }
                }

                token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            }

            catch (RemoteException e)
            {
                on_error("Remote exception during getPurchases");
                e.printStackTrace();
                token = null;
            }

            catch (JSONException e)
            {
                on_error("JSON exception during getPurchases");
                e.printStackTrace();
                token = null;
            }
        }
        while (!TextUtils.isEmpty(token));
    }

    /**
     * Queries details for the given skus and reports them as on_products_begin, one on_product per
     * entry, then on_products_end. A RemoteException or JSONException reports on_products_error
     * instead, possibly after on_products_begin and some on_product calls. The owned-purchase
     * refresh at the end runs after both success and exceptions, but is skipped after a null
     * service or a non-OK response.
     */
    public static void request_products(String[] sku)
    {
        if(m_service == null)
        {
            Log.e(TAG, "Failed to get products. Service is null");
            on_products_error();
            return;
        }

        // Build sku list

        ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(sku));

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try
        {
            Bundle skuDetails = m_service.getSkuDetails(3, m_app.getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");

            if (response != RESULT_OK)
            {
                Log.e(TAG, "Failed to get products. Error: " + response);
                on_products_error();
                return;
            }

            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            // The locale's currency pattern is read once and turned into a formatter for the
            // returned currency code below.
            DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
            String pattern = df.toPattern();
            DecimalFormat wrapper = null;

            on_products_begin();

            for (String thisResponse : responseList) {

                // parse json

                JSONObject object = new JSONObject(thisResponse);

                String productId = object.getString("productId");
                String name = fix_sku_title(object.getString("title"));
                // Prices arrive in millionths of the currency unit, e.g. 990000 micros gives 0.99.
                double price_double = object.getDouble("price_amount_micros") / 1000000.0;
                String currency = object.getString("price_currency_code");
                String desc = object.getString("description");

                // wrapper

                if (wrapper == null) {
                    // replace \u00A4 with currency code - price_currency_code
                    String wrapperString = pattern.replace("\u00A4", currency).trim();
                    // The currency sign in the pattern is replaced by the ISO code, e.g.
                    // "¤#,##0.00" with "USD" gives "USD#,##0.00". The formatter is built from the
                    // first product's currency and reused for every later product.
                    wrapper = new DecimalFormat(wrapperString);
                }

                // format price

                String price = wrapper.format(price_double);

                on_product(productId, name, desc, price, price_double, currency);
            }

            on_products_end();
        }

        catch (RemoteException e)
        {
            on_products_error();
            e.printStackTrace();
        }

        catch (JSONException e)
        {
            on_products_error();
            e.printStackTrace();
        }

        // refresh the list of owned purchases
        get_purchased();
    }

    /**
     * Starts the Play Store purchase screen for sku; the result arrives later in
     * handle_activity_result under request code 1001. The id is sent as the developer payload
     * string. A missing "BUY_INTENT" makes getIntentSender throw, which the general Exception
     * branch reports as a purchase error.
     */
    public static void purchase_product(String sku, int id)
    {
        if(m_service == null)
        {
            on_purchase_error(sku, "Billing service unavailable.");
            return;
        }

        try
        {
            m_lastProductID = sku;
            Bundle intentBundle = m_service.getBuyIntent(3, m_app.getPackageName(), sku, "inapp", "" + id);
            PendingIntent pendingIntent = intentBundle.getParcelable("BUY_INTENT");

            m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                    0, 0, 0);
        }

        catch (IntentSender.SendIntentException e)
        {
            on_purchase_error(sku, "SendIntentException in buy intent.");
            e.printStackTrace();
        }

        catch (RemoteException e)
        {
            on_purchase_error(sku, "RemoteException in buy intent.");
            e.printStackTrace();
        }

        catch (Exception e)
        {
            on_purchase_error(sku, "General exception in buy intent: " + e.toString()  );
            e.printStackTrace();
        }
    }

    /**
     * Consumes the purchase whose token was cached under the given key, then reports
     * on_product_consumed. A missing service, an unknown key or a non-OK response reports
     * on_consume_error and returns early.
     */
    public static void close_purchase(String sku)
    {
        if(m_service == null)
        {
            on_consume_error("Billing service unavailable.");
            return;
        }

        String purchaseToken = (String) m_transactions.get(sku);

        if(purchaseToken == null)
        {
            on_consume_error("Transaction not found.");
            return;
        }

        try
        {
            int response = m_service.consumePurchase(3, m_app.getPackageName(), purchaseToken);

            if (response != RESULT_OK)
            {
                on_consume_error("Failed to consume purchase.");
                return;
            }
        }

        catch (RemoteException e)
        {
            on_consume_error("RemoteException in buy intent.");
            e.printStackTrace();
        }

        on_product_consumed(sku);

    }
    /**
     * Must run before init or any service call, since those read m_app.
     */
    public void    on_app_create          (Application app)
    {
        m_app = app;
    }

    public void    on_resume              (module_context context)
    {

    }

    public void    on_suspend             (module_context context)
    {

    }
    /**
     * Stores the Activity that purchase_product uses to start the buy screen; override_activity
     * replaces it.
     */
    public void    on_activity_create     (Activity act, module_context context)
    {
        m_activity = act;
    }

    public void    override_activity             (Activity act)
    {
        m_activity = act;
    }

    /**
     * Does nothing with start; purchase_product and handle_activity_result use the fixed request
     * code 1001.
     */
    public void init_request_codes(int start) {}

    /**
     * Returns true only for request code 1001, consuming that result; any other code returns false
     * and is left alone. Every path for 1001 reports exactly one of on_product_purchased or
     * on_purchase_error, except a JSON error, which reports on_purchase_error.
     */
    public boolean handle_activity_result (Activity act, int requestCode, int responseCode, Intent intent)
    {

        if (requestCode == 1001)
        {
            if (intent == null) {
                on_purchase_error(m_lastProductID, "Invalid data.");
                return  true;
            }

            // A missing response code is treated as RESULT_OK, so the purchase data check decides
            // the outcome.
            int response = intent.getIntExtra("RESPONSE_CODE", RESULT_OK);
            String data = intent.getStringExtra("INAPP_PURCHASE_DATA");

            switch(response)
            {
                case RESULT_OK:
                    if (null == data)
                    {
                        on_purchase_error(m_lastProductID, "Invalid purchase data.");
                        return true;
                    }

                    try
                    {
                        JSONObject jsonObject = new JSONObject(data);

                        String productID = jsonObject.getString("productId");
                        String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                        String orderId = jsonObject.optString("orderId");
                        String purchaseToken = jsonObject.optString("token", jsonObject.optString("purchaseToken"));

                        // cache transaction token
                        m_transactions.put(orderId, purchaseToken);

                        // The product id here comes from the returned purchase data, not from
                        // m_lastProductID, and restore is false because this is a new purchase.
                        on_product_purchased(productID, data, signature, orderId, purchaseToken, false);
                    }

                    catch (JSONException e)
                    {
                        on_purchase_error(m_lastProductID, "Failed to parse purchase data.");
                        e.printStackTrace();
                    }


                    break;

                // Cancel and already-owned results get their own reason strings; every other
                // non-OK code is reported as "error".
                case RESULT_USER_CANCELED:
                    on_purchase_error(m_lastProductID, "cancel");
                    break;

                case RESULT_ITEM_ALREADY_OWNED:
                    on_purchase_error(m_lastProductID, "owned");
                    break;

                case RESULT_ITEM_UNAVAILABLE:
                    on_purchase_error(m_lastProductID, "error");
                    break;

                case RESULT_BILLING_UNAVAILABLE:
                    on_purchase_error(m_lastProductID, "error");
                    break;

                case RESULT_DEVELOPER_ERROR:
                    on_purchase_error(m_lastProductID, "error");
                    break;

                case RESULT_ERROR:
                    on_purchase_error(m_lastProductID, "error");
                    break;

                default:
                    on_purchase_error(m_lastProductID, "error");
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * Native receivers for all results of this class; each is called on whichever thread ran the
     * Java method that reports it.
     */
    public static native void  on_error                           (String reason);
    public static native void  on_product                         (String sku, String name, String desc, String price_formated, double price, String iso_code);
    public static native void  on_products_begin                  ();
    public static native void  on_products_end                    ();
    public static native void  on_products_error                  ();
    public static native void  on_product_purchased               (String sku, String data, String signature, String orderID, String purchaseToken, boolean restore);
    public static native void  on_purchase_error                  (String sku, String reason);
    public static native void  on_consume_error                   (String reason);
    public static native void  on_product_consumed                (String sku);

}
