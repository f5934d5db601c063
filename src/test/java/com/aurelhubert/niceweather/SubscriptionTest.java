/*
 * Tests InAppActivity's purchase against BillingStore. Each test starts the activity as the
 * manifest declares it, checks that a purchase request was sent, then feeds back a result. Only a
 * result carrying purchase data for BillingStore.SKU_PRO with the payload the activity made sets
 * IS_PRO and shows the success text; any other result leaves IS_PRO false and shows the error
 * state.
 */
package com.aurelhubert.niceweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.niceweather.activity.InAppActivity;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standins.BillingStore;

/** J18: the subscription purchase through the store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Application app;

    @Before
    public void setUp() {
        Device.fresh();
        app = Device.up();
    }

    /** Unpaid: the store cancels, the error screen shows, and close finishes it. */
    @Test
    public void unpaidPurchaseShowsErrorAndCloses() {
        InAppActivity activity = purchase();
        BillingStore.answerPurchase(activity);

        // The error state comes first; close must then be visible and finish the activity.
        assertError(activity);
        View close = activity.findViewById(R.id.subscription_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * A paid purchase turns pro; a result without purchase data, for another SKU or with another
     * payload than the one sent is an error.
     */
    @Test
    public void onlyThePurchaseSentTurnsPro() throws Exception {
        BillingStore.setPaid(true);
        InAppActivity paid = purchase();
        BillingStore.answerPurchase(paid);
        assertTrue(NiceWeatherConstants.IS_PRO);
        TextView message = paid.findViewById(R.id.subscription_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(paid.getString(R.string.subscription_success), message.getText().toString());

        // IS_PRO is a static flag shared by every activity, so it is reset before checking that
        // the next three results leave it false.
        NiceWeatherConstants.IS_PRO = false;
        InAppActivity noData = purchase();
        // The same request code that answer uses, but an empty Intent with no INAPP_PURCHASE_DATA.
        shadowOf(noData).callOnActivityResult(2001, Activity.RESULT_OK, new Intent());
        assertError(noData);

        InAppActivity otherSku = purchase();
        // The right payload but another product id.
        answer(otherSku, "com.aurelhubert.niceweather.other", payloadOf(otherSku));
        assertError(otherSku);

        InAppActivity otherPayload = purchase();
        // The right SKU but the payload with one character appended, so it no longer matches.
        answer(otherPayload, BillingStore.SKU_PRO, payloadOf(otherPayload) + "x");
        assertError(otherPayload);
    }

    /** Starts InAppActivity as the manifest declares it and lets the purchase start. */
    private InAppActivity purchase() {
        Intent intent = new Intent(app, InAppActivity.class);
        // Resolving first shows the manifest declares InAppActivity; otherwise the test fails
        // here, not inside setup.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class, intent)
                .setup().get();
        // Idling the main looper lets the purchase start, after which an IntentSender request must
        // have been made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        return activity;
    }

    private static String payloadOf(InAppActivity activity) {
        // Reads the private purchasePayload field by reflection, so renaming that field breaks
        // these tests.
        return ReflectionHelpers.getField(activity, "purchasePayload");
    }

    private static void answer(InAppActivity activity, String sku, String payload)
            throws Exception {
        // The purchase data is JSON with productId and developerPayload, passed as the
        // INAPP_PURCHASE_DATA string extra.
        JSONObject data = new JSONObject().put("productId", sku).put("developerPayload", payload);
        shadowOf(activity).callOnActivityResult(2001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", data.toString()));
    }

    private static void assertError(InAppActivity activity) {
        assertFalse(NiceWeatherConstants.IS_PRO);
        // The error state sets the icon's text to "A".
        assertEquals("A", ((TextView) activity.findViewById(R.id.subscription_icon)).getText()
                .toString());
        TextView message = activity.findViewById(R.id.subscription_text);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.error), message.getText().toString());
    }
}
