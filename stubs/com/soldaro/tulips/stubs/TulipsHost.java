/*
 * The app's start here: Robolectric stands in for the phone. Starts the stand-in servers,
 * launches MainActivity as a phone would (location permission granted, GPS on, a position
 * near Torino given) and prints what the screen shows: the shops, the suggested one, and,
 * after the button, the page and cookies that the web view got. Run: see README.
 */
package com.soldaro.tulips.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;

import com.soldaro.tulips.MainActivity;
import com.soldaro.tulips.R;
import com.soldaro.tulips.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TulipsHost {

    /** Runs the main looper, as the phone would, until the condition holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A position that the location provider gives the app. */
    public static void givePosition(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        System.out.println("Stand-in: " + StandInServer.start());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        givePosition(45.07, 7.69);
        Spinner spinner = activity.findViewById(R.id.storeSpinner);
        idleUntil(() -> spinner.getVisibility() == View.VISIBLE);
        for (int i = 0; i < spinner.getCount(); i++) {
            System.out.println((i == spinner.getSelectedItemPosition() ? "> " : "  ") + spinner.getItemAtPosition(i));
        }

        activity.findViewById(R.id.goToTulipsButton).performClick();
        idleUntil(() -> activity.findViewById(R.id.webViewTulips) != null);
        WebView webView = activity.findViewById(R.id.webViewTulips);
        System.out.println("Pagina: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Cookie: " + CookieManager.getInstance().getCookie(Utils.TULIPS_URL));
    }
}
