/*
 * Home screen that shows one city's forecast as swipeable day pages and, when no city is known,
 * finds the device's location and names it. onCreate registers two broadcast receivers, then runs
 * initConf, initUI and initData in that order. initData either shows a stored city through
 * loadCityWeather or creates a "my location" city and connects a Google API client. The location
 * from that client goes to getLocationDetails, which names the place with the platform Geocoder or
 * a web geocoding request, saves it and asks for its weather. When a WEATHER_UPDATED broadcast
 * names the shown city, weatherReceiver rebuilds the pager. A 15-second timeout and connection
 * failures turn the loading layout into an error screen while no forecast has been shown.
 */
package com.aurelhubert.niceweather.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.niceweather.NiceWeatherApplication;
import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.adapter.WeatherAdapter;
import com.aurelhubert.niceweather.fragment.MenuFragment;
import com.aurelhubert.niceweather.fragment.WeatherFragment;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;
import com.aurelhubert.niceweather.ui.NiceWeatherFragmentActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherViewPager;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends NiceWeatherFragmentActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	/**
	 * City built for the device location when no stored one exists; only initData's no-city branch
	 * creates it, and the geocoding paths fill in its name, country and coordinates.
	 */
	private City myLocation;
	/**
	 * Non-null only after onConnected has asked for continuous updates; noLocationFound checks it
	 * to know whether there are updates to remove.
	 */
	private LocationRequest locationRequest;
	private final int SDK_VERSION = Build.VERSION.SDK_INT;
	/**
	 * Error codes passed to displayError; only these two values choose a message and a settings
	 * target.
	 */
	private final int CONNECTION_ERROR = 21;
	private final int GPS_ERROR = 22;

	private LinearLayout backgroundLayout;
	private LinearLayout homeLoadingLayout;
	private TextView homeLoadingMessage;
	/**
	 * Target drawable of the last background transition, compared by reference in
	 * updateBackground.
	 */
	private ShapeDrawable currentShapeDrawable;
	private WeatherAdapter adapter;
	private DrawerLayout drawerLayout;
	/**
	 * Static, so a value left by an earlier instance is still seen by initData; weatherReceiver
	 * compares incoming city ids against it.
	 */
	public static City currentCity;

	private TextView homeIcon;
	private NiceWeatherViewPager pager;
	private NiceWeatherButton homeLoadingSettings;
	private NiceWeatherButton homeLoadingMap;

	private Animation appear;
	private Animation disappear;

	/**
	 * Index of the page whose colour is the background; onPageSelected reads it as the colour to
	 * fade from before overwriting it.
	 */
	private int currentFragment;
	private TextView cityTitle;

	/**
	 * Set once loadCityWeather has shown a day page; while it is true, the timeout and connection
	 * failures show no GPS error. onActivityResult resets it before asking for a new city's
	 * weather.
	 */
	private boolean isInitialized = false;
	/**
	 * Set by displayError; initData posts the location timeout only while this is false.
	 */
	private boolean displayError = false;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Main-thread handler that carries the location timeout; onDestroy removes the pending
	 * runnable.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Both receivers stay registered until onDestroy unregisters them.
		registerReceiver(weatherReceiver, new IntentFilter(
				"com.aurelhubert.niceweather.WEATHER_UPDATED"));
		registerReceiver(connectionReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		initConf();
		// initUI must run before initData, because initData can call loadCityWeather and
		// displayError, which use the views found here.
		initUI();
		initData();
		Tracker t = ((NiceWeatherApplication) getApplication()).getTracker();
		t.setScreenName("Home");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(weatherReceiver);
		unregisterReceiver(connectionReceiver);
		handler.removeCallbacks(noLocationFound);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A client that onStop disconnected connects again, so the location search goes on.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Updates must be removed while the client is still connected, so this comes before
		// disconnect. A client still connecting is disconnected too.
		if (mGoogleApiClient != null) {
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
			}
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 comes from the title or map button with the chosen city's id; the loading
		// screen is shown and the pager is refilled when that city's weather broadcast arrives.
		if (requestCode == 101
				&& resultCode == RESULT_OK) {
			displayLoading();
			isInitialized = false;
			currentCity = City.getById(data.getLongExtra("city_id", 0));
			currentCity.updateWeather(this, true);
		} else if (requestCode == 102
				&& resultCode == RESULT_OK) {
			// The forecast is redrawn only when the result explicitly asks for an update.
			if (data != null && data.hasExtra("need_update")
					&& data.getBooleanExtra("need_update", false)) {
				loadCityWeather(currentCity);
			}
		} else if (requestCode == 103
				&& resultCode == RESULT_OK) {
			// Request 103 also closes the drawer and refreshes the city menu, since the city list
			// may have changed.
			displayLoading();
			drawerLayout.closeDrawer(Gravity.LEFT);
			isInitialized = false;
			currentCity = City.getById(data.getLongExtra("city_id", -1));
			currentCity.updateWeather(this, true);
			updateMenu();
		} else if (requestCode == 104) {
			initConf();
			updateWidgets();
			loadCityWeather(currentCity);
		}
	}

	private void initConf() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		NiceWeatherUtilities.initConf(this);

		// First launch ?
		if (preferences.getString("actual_version", "")
				.equals("")) {
			City myCity = City.getMyCity();
			if (myCity != null) {
				myCity.updateWeather(this, true);
			}

			// Update actual version
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				preferences.edit()
						.putString("actual_version",
								pInfo.versionName).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void checkGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The error appears only when both the GPS and the network providers are off; either one
		// being on is enough.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			displayError(GPS_ERROR);
		}
	}

	private void checkConnection() {
		if (!NiceWeatherUtilities.isNetworkOnline(this)) {
			displayError(CONNECTION_ERROR);
		}
	}

	private void initData() {

		// A city id on the launching intent takes priority over any city already held in the
		// static field.
		if (getIntent().hasExtra("city_id")) {
			currentCity = City.getById(getIntent().getLongExtra("city_id", 0));
		}

		// No city given: fall back to the user's location
		if (currentCity == null) {
			if (!displayError) {
				// After 15000 ms, noLocationFound shows the GPS error if no forecast has been
				// displayed by then.
				handler.postDelayed(noLocationFound, 15000);
			}
			currentCity = City.getMyCity();
			if (currentCity == null) {
				// Create default location
				myLocation = new City();
				myLocation.name = getResources().getString(R.string.my_location);
				myLocation.save();
				updateMenu();
				checkGPS();
				checkConnection();
				// GoogleAPIClient
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.addApi(LocationServices.API).build();
				mGoogleApiClient.connect();
				currentCity = myLocation;
			} else {
				loadCityWeather(currentCity);
				updateMenu();
			}
		} else if (currentCity.needAnUpdate()) {
			currentCity.updateWeather(this, true);
		} else {
			loadCityWeather(currentCity);
			updateMenu();
		}
	}

	private void initUI() {
		homeLoadingLayout = (LinearLayout) findViewById(R.id.home_loading_layout);
		homeLoadingMessage = (TextView) findViewById(R.id.home_loading_text);
		homeLoadingSettings = (NiceWeatherButton) findViewById(R.id.home_loading_settings);
		homeLoadingMap = (NiceWeatherButton) findViewById(R.id.home_loading_select_a_location);
		homeIcon = (TextView) findViewById(R.id.home_icon);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		backgroundLayout = (LinearLayout) findViewById(R.id.content_frame);
		cityTitle = (TextView) findViewById(R.id.home_weather_city);
		pager = (NiceWeatherViewPager) findViewById(R.id.home_pager);

		// The title and the map button both open AddCityActivity with request code 101 and pass
		// the current city's id.
		cityTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this,
						AddCityActivity.class);
				i.putExtra("city_id", currentCity.getId());
				startActivityForResult(i, 101);
			}
		});

		homeLoadingMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this,
						AddCityActivity.class);
				i.putExtra("city_id", currentCity.getId());
				startActivityForResult(i, 101);
			}
		});

		pager.setChildId(R.id.home_pager);
		// appear and disappear each start the other when they end, pulsing the icon between 0.3
		// and 1.0 alpha, one full cycle every 2400 ms. The pulse stops once the loading layout is
		// no longer visible.
		appear = new AlphaAnimation(0.3F, 1.0F);
		appear.setDuration(1200);
		appear.setInterpolator(new DecelerateInterpolator());
		appear.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (homeLoadingLayout.getVisibility() == View.VISIBLE) {
					homeIcon.startAnimation(disappear);
				}
			}
		});
		disappear = new AlphaAnimation(1.0F, 0.3F);
		disappear.setDuration(1200);
		disappear.setInterpolator(new AccelerateInterpolator());
		disappear.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (homeLoadingLayout.getVisibility() == View.VISIBLE) {
					homeIcon.startAnimation(appear);
				}
			}
		});

		// On page changed
		currentFragment = 0;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Moving from page 0 to page 2 fades a rectangle filled with page 0's colour into
				// one with page 2's colour; currentFragment then becomes 2.
				ShapeDrawable currentShape = new ShapeDrawable(
						new RectShape());
				ShapeDrawable newShape = new ShapeDrawable(
						new RectShape());
				WeatherFragment lastWeatherFragment = (WeatherFragment) adapter
						.getItem(currentFragment);
				WeatherFragment newWeatherFragment = (WeatherFragment) adapter
						.getItem(position);
				currentShape.getPaint().setColor(
						Color.parseColor(lastWeatherFragment
								.getCurrentColor()));
				newShape.getPaint().setColor(
						Color.parseColor(newWeatherFragment.getCurrentColor()));
				updateBackground(currentShape, newShape);
				currentFragment = position;
			}
		});
		homeIcon.startAnimation(appear);
	}

	public void loadCityWeather(City city) {
		currentCity = city;

		// Only the text before the first comma is shown, so "Paris, France" becomes "Paris".
		cityTitle.setText(currentCity.name.split(",")[0]);

		ArrayList<WeatherFragment> weatherFragments = new ArrayList<WeatherFragment>();
		List<Weather> weatherList = currentCity.getWeatherByGroupDate();
		for (int i = 0; i < weatherList.size(); i++) {
			// Each fragment gets its day and flags for being the first and last page, which both
			// hold when there is only one day.
			weatherFragments.add(WeatherFragment.newInstance(
					currentCity.getId(), weatherList.get(i).day, i == 0,
					i == weatherList.size() - 1));
		}
		adapter = new WeatherAdapter(getSupportFragmentManager(),
				weatherFragments);
		pager.setAdapter(adapter);
		// The selected page is the one whose day matches the first weather's day; if several
		// match, the last one wins. Showing it hides the loading layout, sets the background to
		// that weather's colour and marks the screen initialized.
		if (weatherList.size() > 0 && currentCity != null
				&& currentCity.getFirstWeather() != null) {
			for (int i = 0; i < weatherList.size(); i++) {
				if (weatherList.get(i).day == currentCity.getFirstWeather().day) {
					currentFragment = i;
				}
			}
			pager.setCurrentItem(currentFragment);
			adapter.getItem(currentFragment).updateCursor(currentCity);
			homeLoadingLayout.setVisibility(View.GONE);
			homeLoadingLayout.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			backgroundLayout.setBackgroundColor(Color
					.parseColor(currentCity.getFirstWeather().color));
			isInitialized = true;
		} else if (currentCity != null) {
			currentCity.updateWeather(this, true);
		}
		if (drawerLayout.isShown()) {
			drawerLayout.closeDrawers();
		}

		// Runs on every load, so a weather id on the launching intent selects its page each time
		// the pager is rebuilt.
		setWeatherTime(weatherList);
	}

	private void setWeatherTime(List<Weather> weatherList) {
		// The weather from the intent's weather_id selects the page with the same day, and that
		// fragment is given its time. Nothing happens if no page has that day.
		if (getIntent().hasExtra("weather_id")) {
			Weather weather = Weather.getById(getIntent().getLongExtra(
					"weather_id", 0));
			if (weather != null && weather.city == currentCity) {
				for (int i = 0; i < weatherList.size(); i++) {
					if (weather.day == weatherList.get(i).day) {
						pager.setCurrentItem(i);
						adapter.getItem(i).setTime(weather);
						return;
					}
				}
			}
		}
	}

	/**
	 * Stops location updates only if a request was actually made and the client is still
	 * connected (onStop removes them itself). The GPS error appears only when no forecast has
	 * been shown yet.
	 */
	private Runnable noLocationFound = new Runnable() {
		@Override
		public void run() {
			if (locationRequest != null && mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, HomeActivity.this);
			}
			if (!isInitialized) {
				displayError(GPS_ERROR);
			}
		}
	};

	private void getLocationDetails(final double latitude,
			final double longitude) {
		// With a platform Geocoder, the lookup runs in GetAddress; otherwise a JSON request goes
		// to Google's geocoding web service.
		if (Geocoder.isPresent()) {
			new GetAddress(latitude, longitude).execute();
		} else {
			AsyncHttpClient client = new AsyncHttpClient();

			JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {
				@Override
				protected void handleFailureMessage(Throwable e, String responseBody) {
					myLocation.latitude = latitude;
					myLocation.longitude = longitude;
					myLocation.save();
					myLocation.updateWeather(HomeActivity.this, false);
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						JSONArray results = response.getJSONArray("results");
						// Only the first result is read. Components whose first type is locality
						// or country are joined with ", " in the order they appear. For example,
						// locality "Lyon" followed by country "France"/"FR" gives the name "Lyon,
						// France" and the country "FR". With no results, nothing is saved.
						if (results.length() > 0) {
							String name = "";
							String country = "";
							JSONArray address_components = results
									.getJSONObject(0)
									.getJSONArray("address_components");
							for (int i = 0; i < address_components.length(); i++) {
								JSONObject component = address_components
										.getJSONObject(i);
								if (component.getJSONArray("types")
										.getString(0).equals("locality")) {
									name += (name.length() > 0 ? ", "
											+ component.getString("long_name")
											: component.getString("long_name"));
								} else {
									if (component.getJSONArray("types")
											.getString(0).equals("country")) {
										country = component
												.getString("short_name");
										name += (name.length() == 0 ? component
												.getString("long_name") : ", "
												+ component
														.getString("long_name"));
									}
								}
							}
							myLocation.name = name;
							myLocation.country = country;
							myLocation.latitude = latitude;
							myLocation.longitude = longitude;
							myLocation.save();
							updateMenu();
							myLocation.updateWeather(HomeActivity.this, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A reply of another shape falls back as a failed request does.
						handleFailureMessage(e, response.toString());
					}
				}
			};
			// The device language sets the reply language, falling back to "en" when it is empty.
			String language = Locale.getDefault().getLanguage();
			client.get(String.format(
					"http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s",
					latitude, longitude,
					(language.length() > 0 ? language : "en")), jsonHandler);
		}
	}

	private void updateWidgets() {
		// One broadcast each for the 4x1 and 4x2 widget sizes.
		Intent intent = new Intent();
		intent.setAction("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x1");
		sendBroadcast(intent);
		intent = new Intent("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x2");
		sendBroadcast(intent);
	}

	private BroadcastReceiver weatherReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long cityId = intent.getLongExtra("city_id", -1);
			// The pager is rebuilt only for the shown city's id; widgets and the menu are
			// refreshed for any city.
			if (cityId == currentCity.getId()) {
				loadCityWeather(currentCity);
			}
			updateWidgets();
			updateMenu();
		}
	};

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isInitialized) {
			}
		}
	};

	private void updateMenu() {
		// The menu fragment is found by id; if it is absent, the refresh is skipped.
		MenuFragment menuFrag = (MenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_menu_cities);
		if (menuFrag != null) {
			menuFrag.refreshMenu();
		}
	}

	@SuppressLint("NewApi")
	public void updateBackground(ShapeDrawable currentShape,
			ShapeDrawable newShape) {
		// The shapes are compared by reference. onPageSelected always creates new ones, so from
		// there the 300 ms cross-fade always runs.
		if (currentShapeDrawable != newShape) {
			currentShapeDrawable = newShape;
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					currentShape, newShape });
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
				backgroundLayout.setBackgroundDrawable(td);
			} else {
				backgroundLayout.setBackground(td);
			}
			td.startTransition(300);
		}
	}

	@SuppressLint("NewApi")
	private void displayError(int error) {
		// The error code picks the message and what the settings button opens. Only the GPS error
		// keeps the map button visible so a city can be chosen by hand. Any other code changes
		// only the icon, button visibility and background fade.
		displayError = true;
		ShapeDrawable currentShape = new ShapeDrawable(
				new RectShape());
		ShapeDrawable newShape = new ShapeDrawable(
				new RectShape());
		currentShape.getPaint().setColor(Color.parseColor("#f1c40f"));
		newShape.getPaint().setColor(Color.parseColor("#34495e"));
		homeIcon.setText("A");

		if (error == GPS_ERROR) {
			homeLoadingMessage.setText(R.string.gps_error);
			homeLoadingSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			homeLoadingMap.setVisibility(View.VISIBLE);
		} else if (error == CONNECTION_ERROR) {
			homeLoadingMessage.setText(R.string.connection_error);
			homeLoadingSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
			homeLoadingMap.setVisibility(View.GONE);
		}
		homeLoadingSettings.setVisibility(View.VISIBLE);

		TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				currentShape, newShape });
		if (SDK_VERSION < Build.VERSION_CODES.JELLY_BEAN) {
			homeLoadingLayout.setBackgroundDrawable(td);
		} else {
			homeLoadingLayout.setBackground(td);
		}
		// The loading layout fades between its two fixed colours over 500 ms.
		td.startTransition(500);
	}

	private void displayLoading() {
		// Returns the loading layout to its initial state, with a solid background, the loading
		// text and both error buttons hidden.
		homeLoadingLayout.setVisibility(View.VISIBLE);
		homeLoadingLayout.setBackgroundColor(Color.parseColor("#f1c40f"));
		homeIcon.setText("l");
		homeLoadingMessage.setText(R.string.loading_data);
		homeLoadingSettings.setVisibility(View.GONE);
		homeLoadingMap.setVisibility(View.GONE);
	}

	private void showRateDialog() {
		// The counter grows on every call, and the dialog appears only when it reaches exactly 5,
		// so it is shown once.
		SharedPreferences preferences = getSharedPreferences(
				"nice_weather_shared_preferences", 0);
		int nb_launch = preferences
				.getInt("nb_launch", 0);
		nb_launch++;
		if (nb_launch == 5) { // nb_launch is equal to 5 when the user use this
			// app the 5th time
			rateTheApp();
		}
		preferences.edit()
				.putInt("nb_launch", nb_launch).commit();
	}

	private void rateTheApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// "Yes" opens the app's store page; "No" only closes the dialog.
		builder.setMessage(R.string.rate_the_app)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.aurelhubert.niceweather")));
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// nothing here
							}
						});
		builder.show();
	}

	public void openMenu(View v) {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	public void openPrefs(View v) {
		Intent i;
		// Before Honeycomb PrefsActivity is opened, otherwise PrefsHostActivity; both report back
		// under request code 104.
		if (SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			i = new Intent(this, PrefsActivity.class);
			startActivityForResult(i, 104);
		} else {
			i = new Intent(this, PrefsHostActivity.class);
			startActivityForResult(i, 104);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// MyLocation
		Location mCurrentLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		// Nothing happens unless the location city needs an update. A last known location is used
		// only when both coordinates are non-zero, so a fix at exactly 0 latitude or longitude
		// counts as none.
		if (myLocation.needAnUpdate()) {
			if (mCurrentLocation != null
					&& mCurrentLocation.getLatitude() != 0
					&& mCurrentLocation.getLongitude() != 0) {
				myLocation.locationForced = false;
				myLocation.save();
				getLocationDetails(mCurrentLocation.getLatitude(),
						mCurrentLocation.getLongitude());
			} else if (myLocation.locationForced) {
				myLocation.updateWeather(HomeActivity.this, false);
			} else {
				// High-accuracy updates every 1000 ms; onLocationChanged takes the first fix and
				// removes them.
				locationRequest = LocationRequest.create();
				locationRequest
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				locationRequest.setInterval(1000);
				locationRequest.setFastestInterval(1000);
				LocationServices.FusedLocationApi.requestLocationUpdates(
						mGoogleApiClient, locationRequest, this);
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Before any forecast is shown, a failed connection shows the GPS error; afterwards it is
		// ignored.
		if (!isInitialized) {
			displayError(GPS_ERROR);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Location found
		if (location != null) {
			// Updates are removed after the first non-null fix, so only one location is geocoded.
			getLocationDetails(location.getLatitude(), location.getLongitude());
			LocationServices.FusedLocationApi.removeLocationUpdates(
					mGoogleApiClient, this);
		}
	}

	/**
	 * Geocodes and saves off the main thread, then refreshes the menu and requests weather on the
	 * main thread in onPostExecute.
	 */
	private class GetAddress extends AsyncTask<String, Integer, Long> {
		double latitude, longitude;

		public GetAddress(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected Long doInBackground(String... params) {
			List<Address> addresses = new ArrayList<Address>();
			try {
				Geocoder geocoder = new Geocoder(HomeActivity.this);
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (Exception e) {
				// If the platform Geocoder throws, NiceWeatherUtilities supplies the addresses
				// instead.
				addresses = NiceWeatherUtilities.getLocationsFromCoords(
						latitude, longitude);
			}
			if (addresses != null && addresses.size() > 0) {
				// The name is built as "locality, country name" from the first address only. The
				// coordinates are saved even when no address is found.
				myLocation.name = addresses.get(0).getLocality() + ", "
						+ addresses.get(0).getCountryName();
				myLocation.country = addresses.get(0).getCountryName();
			}
			myLocation.latitude = latitude;
			myLocation.longitude = longitude;
			myLocation.save();
			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			updateMenu();
			myLocation.updateWeather(HomeActivity.this, false);
		}
	}
}
