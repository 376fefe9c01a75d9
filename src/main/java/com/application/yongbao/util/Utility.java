/*
 * Static helpers shared across the app. Some keep process-wide state in static fields: the
 * VersionInfo from the server and two UrlInfo lists, which testApiServer empties before asking
 * ApiManager to test each domain or IP from that VersionInfo. Others read and write single values
 * in the SharedPreferences file named after the package. The rest split long log text, post
 * timestamped lines to a Handler, compare version strings, decrypt AES text and apply the stored
 * language. setVersionInfo must run before testApiServer, which dereferences the stored
 * VersionInfo without a null check.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.R;
import com.application.yongbao.object.UrlInfo;
import com.application.yongbao.object.VersionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utility
{
    private static VersionInfo mVersionInfo;
    /**
     * Static and never replaced, so the getters hand out this same list object; whatever is added
     * through a returned reference is what later readers see.
     */
    private static List<UrlInfo> mUrlInfoList = new ArrayList<>();
    private static List<UrlInfo> mFailUrlInfoList = new ArrayList<>();

    public static VersionInfo getVersionInfo()
    {
        return mVersionInfo;
    }

    public static void setVersionInfo(VersionInfo versionInfo)
    {
        mVersionInfo = versionInfo;
    }

    public static List<UrlInfo> getUrlInfoList()
    {
        return mUrlInfoList;
    }

    public static void addUrlList(UrlInfo urlInfo)
    {
        mUrlInfoList.add(urlInfo);
    }

    public static void clearUrlList()
    {
        mUrlInfoList.clear();
    }

    public static List<UrlInfo> getFailUrlInfoList()
    {
        return mFailUrlInfoList;
    }

    public static void addFailUrlList(UrlInfo urlInfo)
    {
        mFailUrlInfoList.add(urlInfo);
    }

    public static void clearFailUrlList()
    {
        mFailUrlInfoList.clear();
    }

    public static String getSessionId(Context context)
    {
        // Opens the preferences file named after the package in MODE_PRIVATE; a missing key yields
        // the default "", so the result is "" both when nothing was saved and when an empty id was
        // saved.
        String sessionId = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_SESSION_ID, "");

        if (sessionId.isEmpty())
        {
            return "";
        }
        else
        {
            return sessionId;
        }
    }

    public static void setSessionId(Context context, String sessionId)
    {
        // commit writes synchronously, so the id is stored before this returns and the next header
        // request from NetworkManager picks it up through getSessionId.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(ConstantValue.PREFERENCE_SESSION_ID, sessionId).commit();
    }

    public static String getApiServer(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_API_SERVER, "");
    }

    public static void setApiServer(Context context, String server)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(ConstantValue.PREFERENCE_API_SERVER, server).commit();
    }

    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_LANGUAGE, "");
    }

    public static void setLanguage(Context context, String language)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(ConstantValue.PREFERENCE_LANGUAGE, language).commit();
    }

    public static String getUserId(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_USER_ID, "");
    }

    public static void setUserId(Context context, String userId)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(ConstantValue.PREFERENCE_USER_ID, userId).commit();
    }

    public static String getBiometricToken(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_BIOMETRIC_TOKEN, "");
    }

    public static void setBiometricToken(Context context, String biometricToken)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString(ConstantValue.PREFERENCE_BIOMETRIC_TOKEN, biometricToken).commit();
    }

    public static Boolean getNeverShowBiometricStatus(Context context)
    {
        // Defaults to false until setNeverShowBiometricStatus stores a value; the result is boxed
        // into a Boolean.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(ConstantValue.PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS, false);
    }

    public static void setNeverShowBiometricStatus(Context context, boolean neverShowStatus)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(ConstantValue.PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS, neverShowStatus).commit();
    }

    public static boolean getNeverReminderStatus(Context context)
    {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(ConstantValue.PREFERENCE_NEVER_REMINDER_STATUS, false);
    }

    public static void setNeverReminderStatus(Context context, boolean isNeverReminder)
    {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(ConstantValue.PREFERENCE_NEVER_REMINDER_STATUS, isNeverReminder).commit();
    }

    public static void longInfo(String TAG, String str)
    {
        // Recurses in 4000-character pieces so each Log.d call stays within that size; a
        // 9500-character string logs as 4000, 4000 and 1500. A null str throws
        // NullPointerException here.
        if (str.length() > 4000)
        {
            Log.d(TAG, str.substring(0, 4000));
            longInfo(TAG, str.substring(4000));
        }
        else
        {
            Log.d(TAG, str);
        }
    }

    public static void showLog(Handler handler, String text)
    {
        // With a null handler the call does nothing, so callers without a log view can pass null.
        if (handler != null)
        {
            Calendar cal = Calendar.getInstance();
            // The pattern includes milliseconds, so lines posted within the same second still show
            // their order.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String dateTime = dateTimeFormat.format(cal.getTime());
            Message logMessage = new Message();
            // The receiving Handler must test what == 99 and read the text from the show_log key
            // of the message data.
            logMessage.what = 99;
            Bundle bundle = new Bundle();
            bundle.putString("show_log", dateTime + " --- " + text);
            logMessage.setData(bundle);
            handler.sendMessage(logMessage);
        }
    }

    public static void testApiServer(ApiManager apiManager, boolean isUseDomain)
    {
        // Both lists are cleared before any test starts, so entries from an earlier round are
        // dropped.
        clearUrlList();
        clearFailUrlList();

        // true tests every entry of the domain list, false every entry of the IP list; both go
        // through the same testDomain call.
        if (isUseDomain)
        {
            List<String> domainList = getVersionInfo().getDomainList();
            for (int i = 0; i < domainList.size(); i++)
            {
                apiManager.testDomain(domainList.get(i));
            }
        }
        else
        {
            List<String> ipList = getVersionInfo().getIpList();
            for (int i = 0; i < ipList.size(); i++)
            {
                apiManager.testDomain(ipList.get(i));
            }
        }
    }

    public static boolean isNeedUpdate(Context context)
    {
        if (mVersionInfo != null)
        {
            // Removes the resource string a before comparing, matching the suffix NetworkManager
            // appends to VERSION_NAME; a server value of 1.15 with that suffix becomes 1.15, which
            // against 1.14 compares 15 with 14 and gives true.
            String version = mVersionInfo.getVersion().replace(context.getResources().getString(R.string.a), "");
            if (isNewerVersion(version, BuildConfig.VERSION_NAME))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    // Compares the versions part by part as numbers, so that 1.14 is newer than 1.2
    private static boolean isNewerVersion(String version, String current)
    {
        String[] versionParts = version.split("\\.");
        String[] currentParts = current.split("\\.");
        // Missing trailing parts count as 0, so 1.14.1 against 1.14 compares 1 with 0 on the third
        // step and is newer, while 1.14.0 against 1.14 finds no difference and returns false. A
        // non-numeric part makes Integer.parseInt throw NumberFormatException, which isNeedUpdate
        // does not catch.
        for (int i = 0; i < Math.max(versionParts.length, currentParts.length); i++)
        {
            int versionPart = i < versionParts.length ? Integer.parseInt(versionParts[i]) : 0;
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (versionPart != currentPart)
            {
                return versionPart > currentPart;
            }
        }
        return false;
    }

    public static String decryptAES(String value)
    {
        try
        {
            // value must be Base64 text of ciphertext made with the same key, IV and mode as set
            // up here.
            IvParameterSpec iv = new IvParameterSpec(ConstantValue.AES_IV.getBytes(ConstantValue.UTF8));
            SecretKeySpec secretKeySpec = new SecretKeySpec(ConstantValue.AES_KEY.getBytes(ConstantValue.UTF8), ConstantValue.AES);
            Cipher cipher = Cipher.getInstance(ConstantValue.AES_MODE);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            // Bad Base64, a wrong key length or bad padding all land in the catch, so the method
            // returns null instead of throwing and callers must check for null.
            byte[] original = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));
            // The decrypted bytes become text through the platform default charset.
            return new String(original);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public static void checkLanguage(Context context)
    {
        Resources resources = context.getResources(); // 獲得res資源物件
        Configuration config = resources.getConfiguration(); // 獲得設定物件
        String language = getLanguage(context);
        // Stored codes en, cn and vn become English, Chinese (China) and Vietnamese (Vietnam);
        // anything else, the "" default included, keeps the current locale, yet
        // updateConfiguration still runs.
        if (language.equals(ConstantValue.LANGUAGE_EN))
        {
            config.locale = Locale.ENGLISH; // 英文
        }
        else if (language.equals(ConstantValue.LANGUAGE_CN))
        {
            config.locale = Locale.CHINA; // 中文
        }
        else if (language.equals(ConstantValue.LANGUAGE_VN))
        {
            config.locale = new Locale("vi", "VN"); // 越南文
        }
        // Applies the locale to this context's Resources, so strings read from it afterwards come
        // from the matching language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
