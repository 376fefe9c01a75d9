/*
 * Robolectric tests of MainActivity with a shop id already saved, so WebViewFragment is shown: the
 * home page, its cookies and notification channel, the JavaScript bridge's login round trip with
 * the local server, refused credentials, launch URLs, notification intents, the SSL error dialog
 * and back navigation. setUp starts that server and saves the shop id before each test; start()
 * then builds a new activity, so a second call in one test is a fresh launch that reads what the
 * previous one stored.
 */
package com.soldaro.tulips;

import static com.soldaro.tulips.stubs.TulipsHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldaro.tulips.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private ActivityController<MainActivity> controller;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Run before each test: start() reuses one server per JVM but resets the static
        // Utils.TULIPS_URL, which WelcomeFragmentTest.failedShopListOffersRetry points at a
        // failing path.
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so MainActivity.onCreate finds shop id "2" and shows
        // WebViewFragment instead of WelcomeFragment.
        context.getSharedPreferences(context.getString(R.string.first_start), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.first_start_key), "2").commit();
    }

    /** Starts the app with a shop chosen before, as a launch with the given intent. */
    private void start(Intent intent) {
        // Each call builds a new activity through create, start and resume; webView then refers to
        // its WebView, and preferences written by an earlier activity carry over.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        webView = controller.get().findViewById(R.id.webViewTulips);
    }

    private SharedPreferences loginData() {
        return controller.get().getSharedPreferences(controller.get().getString(R.string.login_data_key), Context.MODE_PRIVATE);
    }

    private String cookies() {
        // All cookies set for the shop's base URL as one "name=value; name=value" string.
        return CookieManager.getInstance().getCookie(Utils.TULIPS_URL);
    }

    @Test
    public void savedShopOpensHomeWithCookiesAndChannel() {
        start(null);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebViewFragment);
        assertEquals(Utils.TULIPS_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        // tulips_user is empty because no login is saved yet, and tulips_last_visited_new carries
        // the saved shop id.
        assertEquals("tulips_user=; tulips_cookie=tulips_cookie; tulips_popup=tulips_popup; tulips_last_visited_new=2", cookies());
        assertNotNull(controller.get().getSystemService(NotificationManager.class).getNotificationChannel("Tul_01"));
    }

    @Test
    public void bridgeSavesLoginAndNextStartLogsIn() throws Exception {
        start(null);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Only stores the fields; the login itself happens on the next start below.
        bridge.saveLoginData("mario.rossi@example.com", "tulipano", "customer", "1");

        start(null);
        // The page loads only once the login reply has come back, so the main looper is run until
        // a URL appears.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String token = loginData().getString(controller.get().getString(R.string.token_key), null);
        assertEquals("mario.rossi@example.com", StandInServer.TOKENS.get(token));
        assertTrue(cookies().startsWith("tulips_user=" + token + ";"));
        // The reply's customerCity is kept under topic_key.
        assertEquals("Milano", loginData().getString(controller.get().getString(R.string.topic_key), null));
        assertEquals(Utils.TULIPS_URL, shadowOf(webView).getLastLoadedUrl());

        bridge.logout();
        assertFalse(loginData().contains(controller.get().getString(R.string.username_key)));
        assertFalse(loginData().contains(controller.get().getString(R.string.token_key)));

        // A customer without a city: logged in, no city topic kept
        bridge.saveLoginData("luca.verdi@example.com", "margherita", "customer", "1");
        start(null);
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(Utils.TULIPS_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(cookies().startsWith("tulips_user=" + loginData().getString(controller.get().getString(R.string.token_key), null) + ";"));
        // logout() leaves topic_key in place, so its absence shows that this start removed the
        // earlier value because the reply had no customerCity.
        assertFalse(loginData().contains(controller.get().getString(R.string.topic_key)));
    }

    @Test
    public void refusedLoginLoadsNothingAndShowsError() throws Exception {
        start(null);
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).saveLoginData("mario.rossi@example.com", "sbagliata", "customer", "1");
        start(null);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // A refused login leaves the page unloaded and stores no token.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertFalse(loginData().contains(controller.get().getString(R.string.token_key)));
    }

    @Test
    public void launchUrlOpensTulipsPageOrHome() {
        start(new Intent().putExtra("URL", Utils.TULIPS_URL + "offerte"));
        assertEquals(Utils.TULIPS_URL + "offerte", shadowOf(webView).getLastLoadedUrl());
        // A link outside Utils.TULIPS_URL falls back to the home page.
        start(new Intent().putExtra("URL", "https://altro.example/pagina"));
        assertEquals(Utils.TULIPS_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newIntentShowsNotificationDialog() {
        start(null);
        // On a resumed activity this reaches MainActivity.onNewIntent, which forwards the title
        // and body extras to WebViewFragment.
        controller.newIntent(new Intent().putExtra("title", "Offerta").putExtra("body", "Tulipani a metà prezzo"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tulipani a metà prezzo", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sslErrorDialogProceedsOrCancels() {
        start(null);
        StringBuilder chosen = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                chosen.append("proceed ");
            }

            @Override
            public void cancel() {
                chosen.append("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_EXPIRED, new SslCertificate("tulips", "ca", new Date(), new Date()), Utils.TULIPS_URL);
        // The same handler serves both rounds: the positive button must call proceed() and the
        // negative one cancel(), so the log ends as "proceed cancel".
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Il certificato è scaduto."));
            dialog.getButton(button).performClick();
            // Runs the click's posted work, such as the dialog's dismissal, before the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("proceed cancel", chosen.toString());
    }

    @Test
    public void backGoesBackInHistoryElseClosesApp() {
        start(null);
        for (String page : new String[]{"", "prodotti", "carrello"}) {
            // Three entries put the current page on "carrello" with two before it, so the WebView
            // can go back.
            shadowOf(webView).pushEntryToHistory(Utils.TULIPS_URL + page);
        }
        controller.get().onBackPressed();
        // The fragment consumed the press with one goBack(), so MainActivity did not fall through
        // to finish.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        // A fresh activity has no history, so the press is not consumed and the activity finishes.
        start(null);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
