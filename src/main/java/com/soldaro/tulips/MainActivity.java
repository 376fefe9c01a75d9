/*
 * Hosts one fragment in R.id.fragment_container, chosen when the activity is first created:
 * WelcomeFragment while no shop id is saved in the first_start preferences, otherwise
 * WebViewFragment with that id as its "id_market" argument. Later events go only to whichever
 * fragment the container holds at that moment: permission results to WelcomeFragment, new intents
 * to WebViewFragment, and back presses to any fragment implementing IOnBackPressed, which may
 * consume them.
 */
package com.soldaro.tulips;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A recreated activity gets its fragment back from the fragment manager, so a fragment is
        // added only on the first creation; replacing again would discard the restored one.
        if (savedInstanceState == null) {
            String id_market = getSharedPreferences(getString(R.string.first_start), Context.MODE_PRIVATE)
                    .getString(getString(R.string.first_start_key), null);
            if (id_market == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, new WelcomeFragment(), "WELCOME_FRAGMENT").commit();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("id_market", id_market);
                WebViewFragment webViewFragment = new WebViewFragment();
                webViewFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, webViewFragment, "WEBVIEW_FRAGMENT").commit();
            }
        }
    }

    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getShownFragment();
        if (fragment instanceof WelcomeFragment) {
            // An empty grantResults, as for a cancelled request, counts as refused; requestCode is
            // not checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((WelcomeFragment) fragment).getLocation();
            } else {
                ((WelcomeFragment) fragment).getStore(null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent rather than the one that launched the
        // activity.
        setIntent(intent);
        Fragment fragment = getShownFragment();
        if (fragment instanceof WebViewFragment) {
            ((WebViewFragment) fragment).onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getShownFragment();
        // Default handling, which can finish the activity, runs only when the fragment does not
        // implement IOnBackPressed or returns false.
        if (!(fragment instanceof IOnBackPressed) || !((IOnBackPressed) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
