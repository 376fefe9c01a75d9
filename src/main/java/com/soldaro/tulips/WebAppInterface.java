/*
 * Bridge the web page calls from JavaScript: its two @JavascriptInterface methods write the login
 * fields into, or remove them from, the private preferences file named by R.string.login_data_key,
 * which the tests read back when the app next starts.
 */
package com.soldaro.tulips;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class WebAppInterface {

    private final Context context;

    WebAppInterface(Context context) {
        this.context = context;
    }

    private SharedPreferences getLoginData() {
        return context.getSharedPreferences(context.getString(R.string.login_data_key), Context.MODE_PRIVATE);
    }

    // Chiamato dalla pagina dopo il login
    @JavascriptInterface
    public void saveLoginData(String username, String password, String role, String store) {
        // apply() updates the in-memory preferences at once and writes the disk in the background,
        // so a start right after this call already sees the values.
        getLoginData().edit()
                .putString(context.getString(R.string.username_key), username)
                .putString(context.getString(R.string.password_key), password)
                .putString(context.getString(R.string.role_key), role)
                .putString(context.getString(R.string.store_key), store)
                .apply();
    }

    // Chiamato dalla pagina al logout
    @JavascriptInterface
    public void logout() {
        // Also drops token_key, which this class never writes.
        getLoginData().edit()
                .remove(context.getString(R.string.username_key))
                .remove(context.getString(R.string.password_key))
                .remove(context.getString(R.string.role_key))
                .remove(context.getString(R.string.store_key))
                .remove(context.getString(R.string.token_key))
                .apply();
    }
}
