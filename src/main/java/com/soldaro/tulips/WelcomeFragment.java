/*
 * Lets the user choose a store before the web view opens. It locks portrait and either requests
 * fine-location permission or starts location; one network fix is reverse-geocoded to a place name
 * that getStore uses to suggest a store from the list returned by the Tulips location endpoint. A
 * 10-second timeout, a disabled GPS, a declined prompt or a failed lookup all fall back to
 * getStore(null), which suggests the default id. The locationManager field doubles as a "still
 * waiting for a fix" flag: whichever of the fix or the timer runs first nulls it, and the other
 * then does nothing.
 */
package com.soldaro.tulips;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends Fragment implements LocationListener {

    private LocationManager locationManager;
    private static final int REQUEST_LOCATION_PERMISSION = 0;
    /**
     * Suggested when no store name contains the place name, or when no name is known.
     */
    private static final String DEFAULT_ID_STORE = "1";
    private Spinner spinner;
    private LinearLayout geolocationLayout;
    private TextView storeTextView;
    /**
     * Set only by spinner selection; stays null until setStore selects an entry.
     */
    private String id_market;
    private Button gotoTulipsButton;
    private Handler storeHandler;
    /**
     * Set when the user opens location settings, so onResume can fall back to getStore(null) if
     * GPS is still off on return.
     */
    private boolean gpsSettingsOpened = false;
    private Activity activity;
    /**
     * Value in milliseconds: 10 * 1000 = 10000.
     */
    public static final int TIME_TO_GET_STORE = 10 * 1000; // 10 secondi

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.welcome_fragment, container, false);

        activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            final SharedPreferences firstStart = activity.getSharedPreferences(getString(R.string.first_start), Context.MODE_PRIVATE);

            geolocationLayout = layout.findViewById(R.id.geolocationLayout);

            spinner = layout.findViewById(R.id.storeSpinner);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i maps to the same index in Utils.idStoresList, which getStore
                    // fills in step with storesList.
                    id_market = Utils.idStoresList.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            storeTextView = layout.findViewById(R.id.storeTextView);

            gotoTulipsButton = layout.findViewById(R.id.goToTulipsButton);
            gotoTulipsButton.setOnClickListener(view -> {
                // Saves the choice under first_start_key before navigating without delay.
                firstStart.edit().putString(getString(R.string.first_start_key), id_market).apply();
                goToTulips(id_market, 0);
            });

            // When permission is not yet granted, only the request is made here; location is not
            // started in this method.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            } else {
                getLocation();
            }
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dopo che ha aperto le impostazioni
        if (locationManager!= null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Zero minimum time and distance make the first available network fix reach
                // onLocationChanged.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                setTimerToGetStore(this);
            } else if (gpsSettingsOpened) {
                gpsSettingsOpened = false;
                getStore(null);
            }
        }

    }

    public void getLocation() {

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        //Check gps is enable or not
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            //GPS is already On then
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            setTimerToGetStore(this);
        }
    }

    /**
     * Posts to the current thread's looper; after 10 s, if no fix has arrived, updates are stopped
     * and the store list is fetched with no place name.
     */
    private void setTimerToGetStore(final LocationListener locationListener) {
        storeHandler = new Handler();
        storeHandler.postDelayed(() -> {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationManager = null;
                getStore(null);
            }
        }, TIME_TO_GET_STORE);
    }

    /**
     * Not cancelable, so the user must pick one of the two buttons.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Il tuo GPS sembra essere disabilitato, vuoi abilitarlo?")
                .setCancelable(false)
                .setPositiveButton("SI", (dialog, id) -> {
                    gpsSettingsOpened = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton("NO", (dialog, id) -> {
                    getStore(null);
                    dialog.cancel();
                });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void buildAlertMessageNoStores(final String store) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Impossibile caricare l'elenco dei negozi.")
                .setPositiveButton("Riprova", (dialog, id) -> getStore(store));

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The delay is in milliseconds. Replaces the container's fragment, tagged "WEBVIEW_FRAGMENT",
     * and adds it to the back stack so back returns here.
     */
    public void goToTulips(final String id_market, final int timeToWait) {
        Handler handler = new Handler();

        handler.postDelayed(() -> {

            Bundle bundle = new Bundle();
            bundle.putString("id_market", id_market);
            WebViewFragment webViewFragment = new WebViewFragment();
            webViewFragment.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, webViewFragment, "WEBVIEW_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();
        }, timeToWait);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The null check admits only the first fix; the pending timer is also removed so it cannot
        // trigger a second getStore.
        if (locationManager!= null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            storeHandler.removeCallbacksAndMessages(null);
            RequestQueue requestQueue = Volley.newRequestQueue(activity);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=YOUR_GEOCODING_API_KEY";

            // Request a string response from the provided URL.
            final StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    response -> {

                        try {
                            JSONObject geocodedJSONObject = new JSONObject(response);
                            JSONObject plusCode = geocodedJSONObject.getJSONObject("plus_code");
                            String compoundCode = plusCode.getString("compound_code");
                            // Traces e.g. "ABCD+EF Springfield, State, Country": split(",")[0] is
                            // "ABCD+EF Springfield", the first space is at index 7, so
                            // substring(8) gives "Springfield". A missing plus_code throws and
                            // falls back to getStore(null).
                            getStore(compoundCode.split(",")[0].substring(compoundCode.indexOf(" ") + 1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            getStore(null);
                        }
                    },
                    error -> getStore(null));

            // Add the request to the RequestQueue.
            requestQueue.add(stringRequest);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * POSTs with no form fields to "api/auth/location" and expects a JSON array of objects with
     * displayed_name and id.
     */
    public void getStore(final String store) {
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        String url =  Utils.TULIPS_URL + "api/auth/location";

        // Request a string response from the provided URL.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONArray jsonStores = new JSONArray(response);
                        String suggestedIdStore = DEFAULT_ID_STORE;

                        // Replaced on every successful response, so the spinner's index mapping
                        // always matches the latest list.
                        Utils.storesList = new ArrayList<>();
                        Utils.idStoresList = new ArrayList<>();

                        for (int i = 0; i < jsonStores.length(); i++) {
                            Utils.storesList.add(jsonStores.getJSONObject(i).getString("displayed_name"));
                            Utils.idStoresList.add(jsonStores.getJSONObject(i).getString("id"));
                            // Substring match; with several matches the last one wins, e.g. place
                            // "Roma" matching "Roma Nord" then "Roma Sud" suggests Roma Sud's id.
                            if (store != null && jsonStores.getJSONObject(i).getString("displayed_name").contains(store)) {
                                suggestedIdStore = jsonStores.getJSONObject(i).getString("id");
                            }
                        }

                        setStore(Utils.storesList, Utils.idStoresList, suggestedIdStore);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        buildAlertMessageNoStores(store);
                    }
                },
                error -> buildAlertMessageNoStores(store));

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Marks the suggested entry by appending a label to the same list the adapter shows, then
     * selects it, which fires onItemSelected and sets id_market. Hides the progress layout and
     * reveals the button.
     */
    public void setStore(final List<String> storesList, final List<String> idStoresList, final String suggestedIdStore) {
        ArrayAdapter spinnerAdapter = new ArrayAdapter(activity, R.layout.spinner_item, storesList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        storeTextView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        storesList.set(idStoresList.indexOf(suggestedIdStore), storesList.get(idStoresList.indexOf(suggestedIdStore)) + " (suggerito)");
        spinner.setSelection(idStoresList.indexOf(suggestedIdStore));
        geolocationLayout.setVisibility(View.GONE);
        gotoTulipsButton.setVisibility(View.VISIBLE);
    }
}
