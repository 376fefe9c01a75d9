/*
 * Shared constants with no behavior of their own, read by the other classes as fixed keys and
 * values. The AES group feeds Utility.decryptAES, the PREFERENCE group names the SharedPreferences
 * entries that Utility reads and writes, and the LANGUAGE group is matched in
 * Utility.checkLanguage. GET and POST become the request method of every ApiInfo that
 * NetworkManager builds. Changing a PREFERENCE value makes values saved under the old key
 * unreadable, since lookups go by exact string.
 */
package com.application.yongbao.util;

public class ConstantValue
{
    public static final String AES = "AES";
    public static final String TLS = "TLS";
    /**
     * Transformation passed to Cipher.getInstance in Utility.decryptAES; CBC needs the IV below,
     * and PKCS5PADDING strips padding on decrypt, so a mode that differs from the sender's makes
     * doFinal fail and decryptAES return null.
     */
    public static final String AES_MODE = "AES/CBC/PKCS5PADDING";
    /**
     * Key and IV are turned into bytes with UTF-8, so the key must encode to 16, 24 or 32 bytes
     * and the IV to exactly 16, or cipher.init throws and decryptAES returns null.
     */
    public static final String AES_KEY = "YOUR_AES_KEY_16B";
    public static final String AES_IV = "YOUR_AES_IV_16B_";

    /**
     * Website type codes are strings, not ints, and their numbers are not consecutive, so compare
     * them with equals rather than by order or arithmetic.
     */
    public static final String WEBSITE_TYPE_YB = "1";
    public static final String WEBSITE_TYPE_TF = "3";
    public static final String WEBSITE_TYPE_CY = "4";
    public static final String WEBSITE_TYPE_BV = "5";
    public static final String WEBSITE_TYPE_CX = "8";
    public static final String WEBSITE_TYPE_SE = "9";
    public static final String WEBSITE_TYPE_BJ = "11";
    public static final String WEBSITE_TYPE_BE = "14";
    public static final String WEBSITE_TYPE_MB = "15";
    public static final String WEBSITE_TYPE_MCW = "16";
    public static final String WEBSITE_TYPE_JB = "18";
    public static final String WEBSITE_TYPE_PB = "19";
    public static final String WEBSITE_TYPE_IW = "20";

    /**
     * BuildConfig.FLAVOR is "bj", the same value as APP_BJ.
     */
    public static final String APP_BJ = "bj";
    public static final String APP_BJSUB = "bjsub";
    public static final String APP_BV = "bv";
    public static final String APP_CX = "cx";
    public static final String APP_CY = "cy";
    public static final String APP_IW = "iw";
    public static final String APP_MB = "mb";
    public static final String APP_SE = "se";
    public static final String APP_TF = "tf";
    public static final String APP_JB = "jb";
    public static final String APP_PB = "pb";
    public static final String APP_BE = "be";
    public static final String APP_MCW = "mcw";
    public static final String APP_CYCP = "cycp";
    public static final String APP_YB = "yb";

    /**
     * Each key names one entry in the preferences file that Utility opens under the package name;
     * the getters there fall back to "" or false when the key is absent.
     */
    public static final String PREFERENCE_SESSION_ID = "preference_session_id";
    public static final String PREFERENCE_API_SERVER = "preference_api_server";
    public static final String PREFERENCE_LANGUAGE = "preference_language";
    public static final String PREFERENCE_USER_ID = "preference_user_id";
    public static final String PREFERENCE_BIOMETRIC_TOKEN = "preference_biometric_token";
    public static final String PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS = "preference_never_show_biometric_status";
    public static final String PREFERENCE_NEVER_REMINDER_STATUS = "preference_never_reminder_status";

    public static final String API_GET_APP_VERSION = "get_app_version";
    public static final String API_TEST_DOMAIN = "test_domain";
    public static final String API_GET_IP_INFO = "get_ip_info";
    public static final String API_KEEP_SESSION = "keep_session";

    public static final String ANDROID = "Android";

    public static final String APP_JSON = "application/json";

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String DEVICE_TYPE_IOS = "1";
    public static final String DEVICE_TYPE_ANDROID = "2";

    /**
     * Utility.checkLanguage maps exactly these three codes to locales; any other stored value
     * leaves the locale as it is.
     */
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_CN = "cn";
    public static final String LANGUAGE_VN = "vn";

    public static final String PARAMETER_OPENURL = "openurl";

    public static final String QUERY_OP = "op";

    /**
     * Three HTML table-cell fragments that differ in the resolved class and in the text Yes, No or
     * Checking...; as plain strings they only match page text exactly, quotes and attribute order
     * included.
     */
    public static final String DOH_STATUS_YES = "<td data-ref=\"isDoh\" class=\"resolved\">Yes</td>";
    public static final String DOH_STATUS_NO = "<td data-ref=\"isDoh\" class=\"resolved\">No</td>";
    public static final String DOH_STATUS_CHECKING = "<td data-ref=\"isDoh\">Checking...</td>";

    public static final String FALSE = "false";
    public static final String FALSE_0 = "0";

    public static final String TRUE_1 = "1";

    public static final String SOCKET_EXCEPTION = "SocketException";
    public static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
    public static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    public static final String EXCEPTION = "Exception";
    public static final String CONNECT_EXCEPTION = "ConnectException";

    /**
     * Five distinct codes from 995 to 999, all above the standard HTTP status range of 100 to 599.
     */
    public static final int CONNECT_CODE = 996;
    public static final int SOCKET_CODE = 997;
    public static final int UNKNOWN_HOST_CODE = 998;
    public static final int EXCEPTION_CODE = 999;
    public static final int SOCKET_TIMEOUT_CODE = 995;

    public static final int API_TIMEOUT_MILLIS = 5000;

    public static final String HTTP_KEEP_ALIVE = "http.keepAlive";

    public static final String UTF8 = "UTF-8";

    public static final String VERSION = "Version";
    public static final String COOKIE = "Cookie";
    public static final String USER_AGENT = "User-Agent";
    public static final String APP_NAME = "App-Name";
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * The trailing = lets a session id be appended directly to form a cookie pair such as
     * JSESSIONID=<id>.
     */
    public static final String JSESSIONID = "JSESSIONID=";

    /**
     * HTTPS is the bare scheme name while HTTP_PROTOCOL carries the :// separator, so the two are
     * not interchangeable when building or testing URLs.
     */
    public static final String HTTPS = "https";
    public static final String HTTP_PROTOCOL = "http://";
}
