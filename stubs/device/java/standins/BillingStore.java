// Stand-in for the store's billing service on the device (the Play Store's side of
// IInAppBillingService and its purchase screen): written from this app's calls. It answers
// unpaid unless a test's own call to setPaid(true) says otherwise.
package standins;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

/**
 * The billing service, registered with the host by install() the way a device with the store
 * has it; answerPurchase() plays the store's purchase screen.
 */
public class BillingStore extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String SKU_PRO = "com.aurelhubert.niceweather.subscription";

    private static final String STORE_PACKAGE = "com.android.vending";
    private static final ComponentName SERVICE = new ComponentName(STORE_PACKAGE,
            "com.android.vending.billing.InAppBillingService");
    private static final ComponentName PURCHASE_SCREEN = new ComponentName(STORE_PACKAGE,
            "com.android.vending.billing.PurchaseActivity");

    private static boolean paid;
    /** The sku, package and payload of the last getBuyIntent. */
    private static String buySku;
    private static String buyPackage;
    private static String buyPayload;

    private final Context context;

    private BillingStore(Context context) {
        this.context = context;
    }

    /**
     * Registers the service with the host, unpaid: the package manager resolves the BIND intent
     * to it and binding it hands this binder (onServiceConnected runs when the main looper
     * idles).
     */
    public static BillingStore install(Context context) {
        Context app = context.getApplicationContext();
        paid = false;
        buySku = null;
        buyPackage = null;
        buyPayload = null;
        BillingStore store = new BillingStore(app);

        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.clearIntentFilterForService(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(BIND_ACTION));
        Shadows.shadowOf((Application) app)
                .setComponentNameAndServiceForBindService(SERVICE, store);
        return store;
    }

    /**
     * Whether the user owns the subscription and a purchase succeeds. Only a test sets it.
     */
    public static void setPaid(boolean paid) {
        BillingStore.paid = paid;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> owned = new ArrayList<>();
        if (paid && "subs".equals(type)) {
            owned.add(SKU_PRO);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        buySku = sku;
        buyPackage = packageName;
        buyPayload = developerPayload;
        Intent purchase = new Intent().setComponent(PURCHASE_SCREEN);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Answers the purchase that the activity started with startIntentSenderForResult, as the
     * store's purchase screen does: unpaid, RESULT_CANCELED with RESPONSE_CODE 1 (user
     * canceled); paid, RESULT_OK with INAPP_PURCHASE_DATA naming the sku and payload that
     * getBuyIntent was given. (The result goes through callOnActivityResult: Robolectric keeps
     * an intent-sender request apart from the started-for-result intents receiveResult matches.)
     */
    public static void answerPurchase(Activity activity) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        if (request == null) {
            throw new IllegalStateException("no purchase was started");
        }
        Intent data = new Intent();
        if (paid) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("packageName", buyPackage)
                        .put("productId", buySku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", buyPayload);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", 1);
            shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
        }
    }
}
