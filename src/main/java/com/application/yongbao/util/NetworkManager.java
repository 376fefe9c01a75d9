/*
 * Starts HTTP requests in the background: each public method packs its arguments into an ApiInfo
 * with GET or POST and hands it to a new NetworkAsyncTask on AsyncTask.THREAD_POOL_EXECUTOR, so
 * several requests can be in flight at once and each call returns before any response. The
 * callback given to the constructor goes into every ApiInfo, so one manager reports all its
 * requests to the same listener. The Header variants also attach the app version and the stored
 * session id.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.AsyncTask;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.R;
import com.application.yongbao.object.ApiInfo;

import java.net.URL;

public class NetworkManager
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Overwritten by every request method, so it holds only the most recent request; each running
     * task received its own ApiInfo as an execute argument.
     */
    private ApiInfo mApiInfo;
    private CustomCallBack mCustomCallBack;

    public NetworkManager(CustomCallBack customCallBack)
    {
        mCustomCallBack = customCallBack;
    }

    public void getRestful(String apiName, URL url)
    {
        // The plain form: no body, no encryption, null version and empty session id.
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, false, null, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    public void getRestfulWithData(String apiName, URL url, boolean isEncryption, String jsonObject)
    {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, isEncryption, jsonObject, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    public void getRestfulWithHeader(String apiName, URL url, Context context)
    {
        // The version sent is VERSION_NAME followed by the resource string a; Utility.isNeedUpdate
        // strips that same resource from the server version, so both sides use one format.
        String appVersion = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        // Empty string when no session has been saved yet, so the request still goes out, just
        // without a session value.
        String jsessionId = Utility.getSessionId(context);
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, false, null, appVersion, jsessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    public void postRestful(String apiName, URL url)
    {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, false, null, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    /**
     * isEncryption and the JSON body text pass through unchanged; what they do to the request is
     * decided when the task runs.
     */
    public void postRestfulWithData(String apiName, URL url, boolean isEncryption, String jsonObject)
    {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, isEncryption, jsonObject, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    public void postRestfulWithHeader(String apiName, URL url, Context context)
    {
        String appVersion = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        String jsessionId = Utility.getSessionId(context);
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, false, null, appVersion, jsessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }

    public void postRestfulWithDataHeader(String apiName, URL url, boolean isEncryption, String jsonObject, Context context)
    {
        String appVersion = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        String jsessionId = Utility.getSessionId(context);
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, isEncryption, jsonObject, appVersion, jsessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);   // 多執行緒去執行
    }
}
