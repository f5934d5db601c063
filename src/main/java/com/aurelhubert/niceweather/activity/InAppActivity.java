/*
 * Runs the subscription purchase through the Play billing service and shows how it ended. onCreate
 * binds to the service, and once the binding connects, startSub asks for a buy intent tagged with
 * a fresh random payload and launches it. The result comes back to onActivityResult, which accepts
 * it only when the result is OK, the product is SKU_PRO and the payload matches the one sent. That
 * path calls displaySuccess and every other outcome calls displayError; both write the static
 * NiceWeatherConstants.IS_PRO flag that the widget configuration screens read after this screen
 * returns.
 */
package com.aurelhubert.niceweather.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;
import com.aurelhubert.niceweather.ui.NiceWeatherTextView;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.aurelhubert.niceweather.utilities.Utilities;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppActivity extends NiceWeatherActivity {

    private IInAppBillingService mService;

    private LinearLayout background;
    private NiceWeatherTextView icon;
    private NiceWeatherTextView message;
    private NiceWeatherButton close;

    private final String SKU_PRO = "com.aurelhubert.niceweather.subscription";
    private final int REQUEST_CODE = 2001;
    /**
     * Regenerated by random() on each startSub call, sent with the buy request, and compared with
     * the developerPayload in the returned purchase data.
     */
    private String purchasePayload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_subscription);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        // From API 21 the service is bound through an explicit intent built from this action. If
        // that helper returns null, nothing is bound, onServiceConnected never runs and no
        // purchase starts.
        if (Build.VERSION.SDK_INT >= 21) {

            Intent explicitServiceIntent = Utilities.createExplicitFromImplicitIntent(this, serviceIntent);
            if (explicitServiceIntent != null) {
                bindService(explicitServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
        } else {
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

        // The binding callback is delivered on the main thread only after onCreate returns, so the
        // views are already found when a result arrives.
        initUI();
    }

    /**
     * Overriden to handle response intent from buy intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A missing intent or missing purchase data counts as a failure even when resultCode
            // is OK. Other request codes are ignored.
            if (data == null || data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
                displayError();
                return;
            }
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    // Both checks must pass, so purchase data for another product, or carrying a
                    // payload other than the one from this request, is shown as an error.
                    if (sku.equals(SKU_PRO) && developerPayload.equals(purchasePayload)) {
                        displaySuccess();
                    }
                    else {
                        displayError();
                    }
                }
                catch (JSONException e) {
                    // getString throws here when productId or developerPayload is absent, as well
                    // as for malformed JSON.
                    displayError();
                    e.printStackTrace();
                }

            }
            else {
                displayError();
            }
        }
    }

    /**
     * Connecting starts the purchase at once, so the buy dialog opens as soon as the binding is
     * up, with no user action in between.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            startSub();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    private void initUI() {
        background = (LinearLayout) findViewById(R.id.subscription_background);
        icon = (NiceWeatherTextView) findViewById(R.id.subscription_icon);
        message = (NiceWeatherTextView) findViewById(R.id.subscription_text);
        close = (NiceWeatherButton) findViewById(R.id.subscription_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Leaves the icon and text as laid out and only reveals the message and the close button.
     */
    private void displaySuccess() {
        NiceWeatherConstants.IS_PRO = true;
        message.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the pro flag, swaps in the error icon and text, and fades the background from the
     * first color to the second over 500 ms.
     */
    private void displayError() {
        NiceWeatherConstants.IS_PRO = false;
        ShapeDrawable currentShape = new ShapeDrawable(new RectShape());
        ShapeDrawable newShape = new ShapeDrawable(new RectShape());
        currentShape.getPaint().setColor(Color.parseColor("#f1c40f"));
        newShape.getPaint().setColor(Color.parseColor("#34495e"));
        icon.setText("A");
        message.setText(R.string.error);
        message.setVisibility(View.VISIBLE);
        close.setVisibility(View.VISIBLE);

        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{currentShape, newShape});
        // Change the APIs depending on the platforms (Jelly Bean introduces new setBackground)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackgroundDrawable(transition);
        }
        else {
            background.setBackground(transition);
        }
        transition.startTransition(500);
    }

    /**
     * Asks billing API version 3 for a subscription buy intent and launches its sender with
     * REQUEST_CODE, so the result reaches onActivityResult. Any exception is only printed, and the
     * screen then stays as laid out.
     */
    private void startSub() {
        try {
            purchasePayload = random();
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                    SKU_PRO, "subs", purchasePayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The three zeros are the flag mask, the flag values and the extra flags, so no intent
            // flags are changed.
            startIntentSenderForResult(pendingIntent.getIntentSender(),
                    REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 to 19 characters, each with a code point from 32 to 127, drawn with SecureRandom.
     * For example, nextInt(20) returning 3 gives three characters, and returning 0 gives an empty
     * string.
     */
    public static String random() {
        SecureRandom generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = generator.nextInt(20);
        char tempChar;
        for (int i = 0; i < randomLength; i++) {
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }


}
