/*
 * Lets the user pick a city location and returns the saved city's id to the caller. The location
 * can come from an autocomplete address search, from the device's last known position, or from an
 * existing city's saved coordinates. Play Services availability gates all setup: initData builds
 * the City and the location client, and initUI wires the views and asks for the map
 * asynchronously. onMapReady shows the starting point, and onConnected fetches the last location,
 * which GetAddress reverse-geocodes off the UI thread. Each choice writes into newCity and moves a
 * single green marker.
 */
package com.aurelhubert.niceweather.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aurelhubert.niceweather.NiceWeatherApplication;
import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.adapter.AutoCompleteAdapter;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.ui.NiceWeatherFragmentActivity;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AddCityActivity extends NiceWeatherFragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private AutoCompleteTextView cityTextField;
    private ImageView addButton;

    private AutoCompleteAdapter autoCompleteAdapter;

    private ImageView myLocationButton;

    private GoogleMap map;
    private Marker marker;

    // Get the location
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last known device position from the fused provider, set in onConnected; null until then or
     * when the provider has none.
     */
    private Location myLocation;
    /**
     * First reverse-geocoded address for myLocation, written by GetAddress in the background and
     * read on the UI thread in displayMyLocation, which does nothing while it is null.
     */
    private Address myLocationAddress;

    private SupportMapFragment mapFragment;

    /**
     * City being created or edited; every location choice overwrites its latitude, longitude and
     * name, and it is persisted only when the add button is pressed.
     */
    private City newCity;

    /**
     * True only when Play Services were available in onCreate, which is also the only case where
     * mGoogleApiClient is built, so onStart and onStop never touch a null client.
     */
    private boolean canStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_city);

        // Check Google Play Services state
        int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                getApplicationContext());
        if (check == ConnectionResult.SUCCESS) {
            canStart = true;
            initData();
            initUI();
        } else {
            // On failure the activity shows Play Services' error dialog with request code 1122 and
            // leaves the UI unwired, though the analytics hit below is still sent.
            GooglePlayServicesUtil.getErrorDialog(check, this, 1122).show();
        }

        // Track Analytics
        Tracker t = ((NiceWeatherApplication) getApplication()).getTracker();
        t.setScreenName("Add City");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (canStart)
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (canStart)
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Starts from the city's stored coordinates; the overload skips them when either is 0, and
        // onPostExecute may later center on the device location instead.
        displayLocation(newCity.latitude, newCity.longitude);
    }

    /**
     * Init data
     */
    private void initData() {
        // The caller passes city_id to edit an existing city; without it a fresh City is created
        // and gets an id only on save, which onPostExecute uses to tell the two cases apart.
        if (getIntent().hasExtra("city_id")) {
            newCity = City.getById(getIntent().getLongExtra("city_id", 0));
        } else {
            newCity = new City();
        }

        // Callbacks go to this activity; connect and disconnect follow onStart and onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Init UI
     */
    private void initUI() {
        cityTextField = (AutoCompleteTextView) findViewById(R.id.add_city_field);
        autoCompleteAdapter = new AutoCompleteAdapter(this);
        cityTextField.setAdapter(autoCompleteAdapter);
        cityTextField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the field on each finger lift so a new search starts empty; returning
                // false lets the view still handle the touch for focus and cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    cityTextField.setText("");
                }
                return false;
            }
        });
        cityTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing search picks the first suggestion as if it had been tapped, fills the
                // field with its formatted text, puts the cursor at the end, hides the keyboard
                // and closes the dropdown; with no suggestions nothing happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!autoCompleteAdapter.isEmpty()) {
                        Address address = (Address) autoCompleteAdapter.getItem(0);
                        displayLocation(address);
                        cityTextField.setText(NiceWeatherUtilities.createFormattedAddressFromAddress(
                                address));
                        cityTextField.setSelection(cityTextField.getText().length());

                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(cityTextField.getWindowToken(), 0);

                        cityTextField.dismissDropDown();
                    }
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });
        cityTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cityTextField.getWindowToken(), 0);

                // position indexes the adapter's current suggestions, which are Address objects.
                Address address = (Address) autoCompleteAdapter.getItem(position);
                displayLocation(address);
            }
        });

        addButton = (ImageView) findViewById(R.id.add_city_button);
        // Stays disabled until a location has been chosen, so a city cannot be saved from here
        // without coordinates.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every save through this button marks the location as forced, including one
                // chosen with the my-location button; the new id then goes back to the caller with
                // RESULT_OK.
                newCity.locationForced = true;
                newCity.save();

                Intent intent = new Intent();
                intent.putExtra("city_id", newCity.getId());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        myLocationButton = (ImageView) findViewById(R.id.my_location_button);
        // Enabled in onConnected only once a last known location exists.
        myLocationButton.setEnabled(false);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMyLocation();
            }
        });

        // Maps
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then map is null and every display method
        // does nothing.
        mapFragment.getMapAsync(this);
    }

    /**
     * Display my location
     */
    private void displayMyLocation() {
        // Both the geocoded address and the map must be ready; a tap before either is silently
        // ignored.
        if (myLocationAddress != null) {
            if (map != null) {
                // Set textfield
                String displayText = myLocationAddress.getLocality() + ", " + myLocationAddress
                        .getCountryName();
                cityTextField.setText(displayText);
                cityTextField.dismissDropDown();

                // Set values
                newCity.latitude = myLocation.getLatitude();
                newCity.longitude = myLocation.getLongitude();
                newCity.name = displayText;
                newCity.locationForced = false;
                addButton.setEnabled(true);

                // Map
                LatLng position = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .position(position);

                // Removing the previous marker keeps a single marker on the map.
                if (marker != null)
                    marker.remove();

                marker = map.addMarker(markerOptions);

                // Zoom 14 with a one-second animation, the same framing as an address search.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(position, 14);
                map.animateCamera(center, 1000, null);
            }
        }
    }

    /**
     * Display location : Center the map on the address and add marker.
     *
     * @param address
     */
    private void displayLocation(Address address) {
        if (map != null) {
            // Enabled before the try, so the button stays enabled even if reading the address
            // below throws.
            addButton.setEnabled(true);

            try {
                LatLng position = new LatLng(address.getLatitude(), address.getLongitude());

                newCity.latitude = position.latitude;
                newCity.longitude = position.longitude;
                newCity.name = NiceWeatherUtilities.createFormattedAddressFromAddress(address);

                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .position(position);

                if (marker != null)
                    marker.remove();

                marker = map.addMarker(markerOptions);

                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(position, 14);
                map.animateCamera(center, 1000, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Display a starting location
     *
     * @param lat
     * @param lng
     */
    private void displayLocation(double lat, double lng) {
        // A coordinate of exactly 0 on either axis counts as unset and nothing is shown. Unlike
        // the other display methods, this one neither removes an old marker nor animates; it runs
        // when the map first becomes ready, at zoom 12.
        if (map != null && lat != 0 && lng != 0) {
            LatLng position = new LatLng(lat, lng);
            MarkerOptions marker = new MarkerOptions()
                    .draggable(false)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                    .position(position);
            // The local MarkerOptions shadows the field, hence this.marker.
            this.marker = map.addMarker(marker);
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(position, 12);
            map.moveCamera(center);
        }
    }

    /**
     * Google API Client
     */

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Get current location
        myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // getLastLocation may return null; then the button stays disabled and no geocoding starts.
        if (myLocation != null) {
            myLocationButton.setEnabled(true);
            new GetAddress().execute();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    /**
     * Task to get the address from location
     */
    private class GetAddress extends AsyncTask<String, Integer, Long> {

        protected Long doInBackground(String... params) {
            List<Address> addresses = new ArrayList<>();
            // When no platform geocoding backend exists, or when the lookup throws, the
            // coordinates go to NiceWeatherUtilities.getLocationsFromCoords instead.
            if (Geocoder.isPresent()) {
                try {
                    Geocoder gc = new Geocoder(AddCityActivity.this);
                    // Asks for at most one result.
                    addresses = gc.getFromLocation(myLocation.getLatitude(),
                            myLocation.getLongitude(), 1);
                } catch (Exception e) {
                    addresses = NiceWeatherUtilities.getLocationsFromCoords(myLocation.getLatitude(),
                            myLocation.getLongitude());
                }

                // getFromLocation gives null when nothing matches or no backend answers.
                if (addresses != null && addresses.size() > 0)
                    myLocationAddress = addresses.get(0);
            } else {
                // Fallback when no Geocoder is present
                addresses = NiceWeatherUtilities.getLocationsFromCoords(myLocation.getLatitude(),
                        myLocation.getLongitude());
                if (addresses.size() > 0)
                    myLocationAddress = addresses.get(0);
            }

            // The Long result is unused; the work is done in the shared myLocationAddress.
            return null;
        }

        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Auto-centers on the device only for an unsaved city or one whose coordinates are
            // both 0, so editing a located city keeps its saved position; this runs on the UI
            // thread, where displayMyLocation may touch views.
            if (newCity.getId() == null || (newCity.latitude == 0 && newCity.longitude == 0))
                displayMyLocation();
        }

    }

}
