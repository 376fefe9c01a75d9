/*
 * Robolectric tests of a first start, when no shop id is saved and MainActivity shows
 * WelcomeFragment: each sets location permission and the GPS switch, may give a position, then
 * reads which shop the spinner preselects with the "(suggerito)" suffix. Positions become a city
 * through the geocoder path of the server that StandInServer.start() runs; a refused permission,
 * GPS left off, no position within WelcomeFragment.TIME_TO_GET_STORE or a failed geocoding all
 * lead to the Milano shop. The last test checks that the entry button saves the chosen id and
 * swaps in WebViewFragment.
 */
package com.soldaro.tulips;

import static com.soldaro.tulips.stubs.TulipsHost.givePosition;
import static com.soldaro.tulips.stubs.TulipsHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.soldaro.tulips.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    /**
     * Permission and GPS state are set before the activity is built because the fragment checks
     * both as soon as it starts.
     */
    private void start(boolean permission, boolean gps) {
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    private Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits for the shop list and gives the one shown as selected. */
    private String selectedShop() throws InterruptedException {
        Spinner spinner = activity.findViewById(R.id.storeSpinner);
        // The spinner becomes visible only once the shop list has arrived from the server.
        idleUntil(() -> spinner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goToTulipsButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.geolocationLayout).getVisibility());
        return spinner.getSelectedItem().toString();
    }

    @Test
    public void firstStartShowsWelcome() {
        start(true, true);
        assertTrue(shownFragment() instanceof WelcomeFragment);
    }

    @Test
    public void permissionGrantedLooksForPositionRefusedListsShops() throws Exception {
        start(false, true);
        // Without the permission the fragment asks for ACCESS_FINE_LOCATION at start.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not deliver a permission answer by itself, so the test grants it and
        // calls the callback directly; MainActivity ignores the requestCode 0.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Worked case: Roma's place is at 41.9028, 12.4964, so dLat is -0.0028 and dLng about
        // 0.0036 x cos 41.9° = 0.0027; the squared sum is far below 1, and the geocoder names
        // Roma.
        givePosition(41.9, 12.5);
        assertEquals("Tulips Roma (suggerito)", selectedShop());

        start(false, true);
        // A refusal makes MainActivity call getStore(null).
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void gpsOffDialogNoListsShops() throws Exception {
        start(true, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Il tuo GPS sembra essere disabilitato"));
        // No goes straight to the shop list without a position.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void gpsOffDialogYesOpensSettingsAndResumeGoesOn() throws Exception {
        start(true, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The activity never really left, so onResume is called by hand to imitate coming back
        // from the settings screen.
        shownFragment().onResume();
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void positionSuggestsShopOfItsCity() throws Exception {
        start(true, true);
        // Nearest place is Torino at 45.0703, 7.6869, about 0.01 degree away each way.
        givePosition(45.08, 7.70);
        assertEquals("Tulips Torino (suggerito)", selectedShop());
    }

    @Test
    public void noPositionInTimeSuggestsDefaultShop() throws Exception {
        start(true, true);
        // Advances the looper clock by the full wait with no position given, so the fragment's
        // timeout path runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WelcomeFragment.TIME_TO_GET_STORE));
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void failedGeocodingSuggestsDefaultShop() throws Exception {
        start(true, true);
        // Latitude 100 is out of range, so the geocoder answers 400 with INVALID_REQUEST.
        givePosition(100, 7.70);
        assertEquals("Tulips Milano (suggerito)", selectedShop());

        start(true, true);
        // Every place lies at latitude 41.9 or more, so dLat alone squares to at least 15, above
        // the limit of 1, and the reply is ZERO_RESULTS.
        givePosition(38.0, 5.0);
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void failedShopListOffersRetry() throws Exception {
        // The server has no context under guasto/, so its HttpServer answers the shop list request
        // with 404.
        Utils.TULIPS_URL = StandInServer.start() + "guasto/";
        start(false, true);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Puts Utils.TULIPS_URL back on the server root so that the retry succeeds.
        StandInServer.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Tulips Milano (suggerito)", selectedShop());
    }

    @Test
    public void enterSavesChosenShopAndOpensWebView() throws Exception {
        start(true, true);
        givePosition(45.08, 7.70);
        Spinner spinner = activity.findViewById(R.id.storeSpinner);
        idleUntil(() -> spinner.getVisibility() == View.VISIBLE);
        // Torino was suggested, yet position 1 is saved as id "2" below, so the saved id follows
        // the user's choice.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.goToTulipsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With first_start_key set, the next launch goes straight to WebViewFragment.
        assertEquals("2", activity.getSharedPreferences(activity.getString(R.string.first_start), Context.MODE_PRIVATE)
                .getString(activity.getString(R.string.first_start_key), null));
        assertTrue(shownFragment() instanceof WebViewFragment);
        assertEquals("2", shownFragment().getArguments().getString("id_market"));
    }
}
