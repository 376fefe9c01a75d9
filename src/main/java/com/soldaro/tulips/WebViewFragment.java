/*
 * Shows the Tulips site in a WebView, signing the user in first when saved credentials exist. On
 * view creation it registers the notification channel and the "all" push topic, then picks the
 * start page from a pending notification URL, an intent "URL" extra, or the base site URL. With a
 * stored username, requestToken posts the saved credentials, stores the returned token, syncs the
 * city topic, writes cookies and only then loads the page; without one, cookies are written with
 * an empty token and the page loads at once. Back presses walk the WebView history before
 * finishing the activity.
 */
package com.soldaro.tulips;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment implements IOnBackPressed{

    private WebView webView;
    /**
     * Id of the channel registered in createNotificationChannel.
     */
    private static final String TULIPS_CHANNEL_ID = "Tul_01";
    /**
     * Subscribed on every view creation, next to the per-city topic managed by updateTopic.
     */
    private static final String NOTIFICATION_TOPIC = "all";
    /**
     * Captured in onCreateView and used by most later helpers; if the fragment has no activity
     * then, all setup is skipped and only the bare layout is returned.
     */
    private Activity activity;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.webview_fragment, container, false);
        activity = getActivity();
        if (activity != null) {
            // Releases the portrait lock that WelcomeFragment sets, so the site can rotate.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            createNotificationChannel();
            subscribeToTopic(NOTIFICATION_TOPIC);
            webView = layout.findViewById(R.id.webViewTulips);
            // JavaScript must be on for the site's scripts and for the "Android" bridge added
            // below.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDatabaseEnabled(true);
            // Holds the saved credentials, token and topic; the presence of the username key alone
            // decides whether a login request is made.
            final SharedPreferences loginData = activity.getSharedPreferences(getString(R.string.login_data_key), Context.MODE_PRIVATE);
            Bundle extras = activity.getIntent().getExtras();

            // An intent with no action plus a set Utils.NOTIFICATION_LINK selects the notification
            // branch, which loads Utils.NOTIFICATION_URL.
            if (activity.getIntent().getAction() == null && Utils.NOTIFICATION_LINK != null) {
                if (loginData.contains(getString(R.string.username_key))) {
                    requestToken(loginData, Utils.NOTIFICATION_URL);
                } else {
                    setCookies("");
                    webView.loadUrl(Utils.NOTIFICATION_URL);
                }
                // Cleared right away; requestToken already received the URL as an argument, so
                // clearing before its asynchronous load does not change the page it opens.
                Utils.NOTIFICATION_URL = "";
            } else {
                // Only the "URL" extra acts; every other key is read and ignored.
                if (extras != null && !extras.keySet().isEmpty()) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (key.equals("URL")) {
                            String url = value.toString();
                            // A URL that does not start with the base site URL is replaced by the
                            // base URL, so an outside link opens the home page instead.
                            if (!isTulipsUrl(url)) {
                                url = Utils.TULIPS_URL;
                            }
                            if (loginData.contains(getString(R.string.username_key))) {
                                requestToken(loginData, url);
                            } else {
                                // Unlike setCookies, this only blanks the user cookie and leaves
                                // other existing cookies in place.
                                CookieManager.getInstance().setCookie(Utils.TULIPS_URL, "tulips_user=");
                                webView.loadUrl(url);
                            }
                        }
                    }
                } else if (loginData.contains(getString(R.string.username_key))) {
                    requestToken(loginData, Utils.TULIPS_URL);
                } else {
                    setCookies("");
                    webView.loadUrl(Utils.TULIPS_URL);
                }
            }

            // Exposes WebAppInterface to page scripts as the global object Android.
            webView.addJavascriptInterface(new WebAppInterface(activity), "Android");

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false keeps every link inside this WebView instead of handing it
                    // to another app.
                    return false;
                }

                // Lets the user decide whether to continue despite the certificate error
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The WebView waits until the handler receives proceed or cancel, which the
                    // two dialog buttons call.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String message = "Errore certificato SSL.";
                    // Codes not listed keep the generic message set above.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "Autorità di certificazione non attendibile.";
                            break;

                        case SslError.SSL_EXPIRED:
                            message = "Il certificato è scaduto.";
                            break;

                        case SslError.SSL_IDMISMATCH:
                            message = "Mancata corrispondenza del nome certificato.";
                            break;

                        case SslError.SSL_NOTYETVALID:
                            message = "Il certificato non è ancora valido.";
                            break;
                    }
                    message += " Vuoi proseguire comunque?";

                    builder.setTitle("Errore Certificato SSL");
                    builder.setMessage(message);
                    builder.setPositiveButton("continua", (dialogInterface, i) -> handler.proceed());

                    builder.setNegativeButton("annulla", (dialogInterface, i) -> handler.cancel());

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }

            });
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a notification link was opened and the link has since been cleared, the flag is
        // reset and the activity closed.
        if (Utils.NOTIFICATION_LINK_OPENED && Utils.NOTIFICATION_LINK == null)  {
            Utils.NOTIFICATION_LINK_OPENED = false;
            activity.finish();
        }
    }

    /**
     * Keeps the stored topic equal to the server's city. Cases: none stored and a city → store and
     * subscribe; stored "Roma" and city "Milano" → unsubscribe Roma, store and subscribe Milano;
     * same city → nothing; stored and city null → unsubscribe and remove; neither → nothing.
     */
    private void updateTopic(final SharedPreferences loginData, final String city) {
        if (!loginData.contains(activity.getString(R.string.topic_key)) && city != null) {
            loginData.edit().putString(activity.getString(R.string.topic_key), city).apply();
            subscribeToTopic(city);
        } else if (loginData.contains(activity.getString(R.string.topic_key)) && city != null &&
                !loginData.getString(activity.getString(R.string.topic_key), "").equals(city)) {
            unsubscribeToTopic(loginData.getString(activity.getString(R.string.topic_key), ""));
            loginData.edit().putString(activity.getString(R.string.topic_key), city).apply();
            subscribeToTopic(city);
        } else if (loginData.contains(activity.getString(R.string.topic_key)) && city == null) {
            unsubscribeToTopic(loginData.getString(activity.getString(R.string.topic_key), ""));
            loginData.edit().remove(activity.getString(R.string.topic_key)).apply();
        }
    }

    /**
     * Without Google Play services the subscription is skipped and, in this code, not retried.
     */
    private void subscribeToTopic(final String topic) {
        if (checkGooglePlayServices()) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void unsubscribeToTopic(final String topic) {
        if (checkGooglePlayServices()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    private boolean checkGooglePlayServices() {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Shows a dialog only for a non-empty "body" extra; a missing title gives a dialog with no
     * title.
     */
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                extras.get(key);
            }

            String title = extras.getString("title");
            String body = extras.getString("body");

            if (body != null && body.length() > 0) {
                if (activity != null) {
                    // Removes "body" from the activity's stored intent, not from the intent passed
                    // in here.
                    activity.getIntent().removeExtra("body");
                    showNotificationInADialog(title, body);
                }
            }
        }
    }

    private void showNotificationInADialog(String title, String body) {
        if (activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(title);
            builder.setMessage(body);
            builder.setPositiveButton("OK", (dialogInterface, i) -> dialogInterface.cancel());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds a fresh queue per call and stops it once its request finishes. POSTs the saved
     * credentials as form fields to "api/auth/login"; on success it reads data.token, saves it,
     * updates the topic from customerCity (JSON null becomes null), and sets cookies before
     * loadUrl so the first page request already carries the token. A parse failure only logs and a
     * network error only shows a toast; neither loads pageUrl.
     */
    private void requestToken(final SharedPreferences loginData, final String pageUrl) {
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        String url =  Utils.TULIPS_URL + "api/auth/login";

        // Request a string response from the provided URL.
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {

                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        JSONObject dataJSON = responseJSON.getJSONObject("data");
                        String token = dataJSON.getString("token");

                        loginData.edit().putString(getString(R.string.token_key), token).apply();

                        updateTopic(loginData, responseJSON.isNull("customerCity") ? null : responseJSON.getString("customerCity"));
                        setCookies(token);

                        webView.loadUrl(pageUrl);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> loginDataMap = new HashMap<>();

                // Absent preferences are sent as the literal text "null".
                loginDataMap.put("email", loginData.getString(getString(R.string.username_key), "null"));
                loginDataMap.put("password", loginData.getString(getString(R.string.password_key), "null"));
                loginDataMap.put("role", loginData.getString(getString(R.string.role_key), "null"));
                loginDataMap.put("store", loginData.getString(getString(R.string.store_key), "null"));
                loginDataMap.put("type", "normal");

                return loginDataMap;
            }
        };
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Prefix match against the base URL; false for a null url or a null or empty base.
     */
    private static boolean isTulipsUrl(final String url) {
        return url != null && Utils.TULIPS_URL != null && !Utils.TULIPS_URL.isEmpty()
                && url.startsWith(Utils.TULIPS_URL);
    }

    /**
     * Requires fragment arguments, which WelcomeFragment.goToTulips supplies. Wipes every WebView
     * cookie, then writes the user token cookie, two fixed-value cookies, and the last-visited
     * market only when id_market is non-empty, so a null id from an unselected spinner simply
     * omits it.
     */
    private void setCookies(final String token) {

        String id_market = getArguments().getString("id_market");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.setCookie(Utils.TULIPS_URL, "tulips_user="+token);
        cookieManager.setCookie(Utils.TULIPS_URL, "tulips_cookie=tulips_cookie");
        cookieManager.setCookie(Utils.TULIPS_URL, "tulips_popup=tulips_popup");
        if (id_market!=null && !id_market.isEmpty()) {
            cookieManager.setCookie(Utils.TULIPS_URL, "tulips_last_visited_new=" + id_market);
        }

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(TULIPS_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An index above 0 means an earlier page exists, so the WebView steps back and the press
        // is consumed; otherwise the activity finishes and false is returned.
        if (webView.copyBackForwardList().getCurrentIndex() > 0) {
            webView.goBack();
            return true;
        }
        activity.finish();
        return false;
    }


}
