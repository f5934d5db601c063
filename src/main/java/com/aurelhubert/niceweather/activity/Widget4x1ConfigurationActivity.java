/*
 * Configures one home-screen widget. The user picks a city and a background mode, and both are
 * stored under preference keys ending in the widget id. The screen requires the subscription: once
 * the billing service binds, owned subscriptions are queried, and if the pro SKU is absent,
 * InAppActivity is started for a result. onActivityResult then closes this screen unless
 * NiceWeatherConstants.IS_PRO became true. createWidget saves the choice, redraws the widget
 * through Widget4x1.updateAppWidget and returns the widget id and city id to the launcher.
 */
package com.aurelhubert.niceweather.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.adapter.ConfigurationCitiesAdapter;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.aurelhubert.niceweather.utilities.Utilities;
import com.aurelhubert.niceweather.widget.Widget4x1;

import java.util.ArrayList;
import java.util.List;

public class Widget4x1ConfigurationActivity extends NiceWeatherActivity {

    /**
     * Taken from the launching intent, and 0 when that extra is missing. It suffixes every
     * preference key written for this widget.
     */
    private int widgetID;
    private List<City> cities;
    private City selectedCity;
    private ListView listView;

    private ConfigurationCitiesAdapter citiesAdapter;

    private NiceWeatherButton transparentButton;
    private NiceWeatherButton automaticButton;

    private SharedPreferences sharedPreferences;

    private IInAppBillingService mService;

    private final int REQUEST_CODE = 2002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        setContentView(R.layout.activity_widget_configuration);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        if (Build.VERSION.SDK_INT >= 21) {
            Intent explicitServiceIntent = Utilities.createExplicitFromImplicitIntent(this, serviceIntent);
            if (explicitServiceIntent != null) {
                bindService(explicitServiceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            }
        } else {
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }

        initData();
        initUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes on any other request code. After InAppActivity it also closes unless IS_PRO was
        // set to true, so only subscribers reach createWidget.
        if (requestCode != REQUEST_CODE || !NiceWeatherConstants.IS_PRO) {
            finish();
        }
    }

    /**
     * Runs only after onCreate has returned, so the city list and buttons are already set up by
     * the time InAppActivity may be launched.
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

            Bundle activeSubs = null;
            try {
                // Asks for subscriptions with a null continuation token, so only the first page of
                // owned items is checked.
                activeSubs = mService.getPurchases(3, getPackageName(), "subs", null);
                int response = activeSubs.getInt("RESPONSE_CODE");
                // Zero is the billing OK code. Any other response launches nothing and leaves the
                // screen open.
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    for (String sku : ownedSkus) {
                        if (sku.equals("com.aurelhubert.niceweather.subscription")) {
                            NiceWeatherConstants.IS_PRO = true;
                            break;
                        }
                    }
                    // IS_PRO is static and is never cleared here, so a true value set earlier in
                    // the process also skips the purchase screen.
                    if (!NiceWeatherConstants.IS_PRO) {
                        Intent intent = new Intent(Widget4x1ConfigurationActivity.this, InAppActivity.class);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    private void initData() {
        sharedPreferences = getSharedPreferences("nice_weather_shared_preferences", MODE_PRIVATE);

        Intent intent = getIntent();
        widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        long cityID = intent.getLongExtra("city_id", 0);

        cities = City.all();

        if (cities.size() > 0) {
            // A city_id of 0 means none was passed, so the first stored city is preselected. With
            // no stored cities, selectedCity stays null.
            if (cityID != 0) {
                selectedCity = City.getById(cityID);
            }
            else {
                selectedCity = cities.get(0);
            }
        }
    }

    private void initUI() {
        transparentButton = (NiceWeatherButton) findViewById(R.id.configuration_background_transparent);
        automaticButton = (NiceWeatherButton) findViewById(R.id.configuration_background_automatic);

        listView = (ListView) findViewById(R.id.widget_configuration_list_cities);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        citiesAdapter = new ConfigurationCitiesAdapter(this, cities);
        // indexOf gives -1 when selectedCity is not in the list, including the null left when
        // there are no cities.
        citiesAdapter.selectedPosition = cities.indexOf(selectedCity);
        listView.setAdapter(citiesAdapter);

        transparentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transparentButton.setSelected(true);
                automaticButton.setSelected(false);
            }
        });

        automaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automaticButton.setSelected(true);
                transparentButton.setSelected(false);
            }
        });

        // Treatment for the background of the widget
        String color = sharedPreferences.getString("widget_background_" + widgetID, "#00000000");
        // When nothing is stored, the transparent default applies, so a new widget starts on
        // transparent. Only a stored empty string, the value saved for automatic, selects
        // automatic.
        if (color.length() > 0) {
            transparentButton.setSelected(true);
        }
        else {
            automaticButton.setSelected(true);
        }
    }

    /**
     * Needs at least one city and a preselected city, otherwise it returns RESULT_CANCELED. The
     * saved and returned city comes from the adapter's selectedPosition, not from selectedCity.
     */
    public void createWidget(View view) {

        if (cities.size() > 0 && selectedCity != null) {
            // Transparent is saved as a fully transparent color string and automatic as an empty
            // string, which is what initUI tests. The commit finishes before the widget is
            // redrawn.
            sharedPreferences.edit()
                    .putLong("widget_city_" + widgetID, cities.get(citiesAdapter.selectedPosition).getId())
                    .putString("widget_background_" + widgetID, transparentButton.isSelected() ? "#00000000" : "")
                    .commit();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            Widget4x1.updateAppWidget(this, appWidgetManager, widgetID);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
            resultValue.putExtra("city_id", cities.get(citiesAdapter.selectedPosition).getId());
            setResult(RESULT_OK, resultValue);
            finish();
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
