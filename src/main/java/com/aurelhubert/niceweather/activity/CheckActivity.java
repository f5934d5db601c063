/*
 * Checks in-app billing before the main screen opens. If a service answers the billing bind
 * intent, the activity binds to it and reads the user's subscriptions. It then flags pro status,
 * forwards to HomeActivity with any city_id and weather_id extras, and finishes. When billing is
 * absent or the subscription query returns a non-zero code, a toast is shown and the activity
 * finishes.
 */
package com.aurelhubert.niceweather.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.aurelhubert.niceweather.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CheckActivity extends NiceWeatherActivity {

    /**
     * Set in onServiceConnected and cleared on disconnect.
     */
    private IInAppBillingService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Queries billing API version 3 for purchases of type "subs"; the null
                // continuation token fetches only the first page.
                Bundle activeSubs = mService.getPurchases(3, getPackageName(), "subs", null);

                int response = activeSubs.getInt("RESPONSE_CODE");

                // 0 is the billing API's OK code; any other code ends the activity with the same
                // toast as missing billing.
                if (response == 0) {
                    ArrayList<String> ownedSkus = activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                    // IS_PRO is only ever set to true here, so a true value from earlier stays
                    // true.
                    for (String sku : ownedSkus) {
                        if (sku.equals("com.aurelhubert.niceweather.subscription")) {
                            NiceWeatherConstants.IS_PRO = true;
                            break;
                        }
                    }

                    Intent intent = new Intent(CheckActivity.this, HomeActivity.class);

                    // Extras are copied only when present, so HomeActivity sees the same hasExtra
                    // results as this activity.
                    if (getIntent().hasExtra("city_id"))
                        intent.putExtra("city_id", getIntent().getLongExtra("city_id", 0));
                    if (getIntent().hasExtra("weather_id"))
                        intent.putExtra("weather_id", getIntent().getLongExtra("weather_id", 0));

                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(CheckActivity.this, "Sorry, your Android is not up to date… :(", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                // Remote call failures are only printed; the activity then neither forwards nor
                // finishes.
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isBillingAvailable(CheckActivity.this)) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

            // From Lollipop on, services must be bound with an explicit intent, so the implicit
            // action is first resolved to a concrete component; if that yields null, no bind
            // happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                serviceIntent = Utilities.createExplicitFromImplicitIntent(CheckActivity.this, serviceIntent);

                if (serviceIntent != null)
                    bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } else {
                bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
        } else {
            Toast.makeText(CheckActivity.this, "Sorry, your Android is not up to date… :(", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private boolean isBillingAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // True when at least one installed service handles the billing bind action.
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
        if (list.size() > 0)
            return true;

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same availability test as onCreate to decide whether to unbind.
        if (mServiceConn != null && isBillingAvailable(CheckActivity.this))
            unbindService(mServiceConn);
    }

}
