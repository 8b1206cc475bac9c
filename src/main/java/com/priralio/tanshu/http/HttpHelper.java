/*
 * Hands every caller one shared Retrofit ApiService and rebuilds it whenever HttpConfig.HOST no
 * longer equals the host it was built for, so a changed portal takes effect on the next call. Each
 * build adds HeaderInterceptor and 15-second connect and read timeouts.
 */
package com.priralio.tanshu.http;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

/**
 * One ApiService for HttpConfig.HOST, built again when HOST changes. Callbacks run on the main
 * thread.
 */
public class HttpHelper {
    private static ApiService apiService;
    private static String apiHost;

    public static synchronized ApiService getApiService() {
        // Synchronized, so two threads that see a new HOST at the same time cannot interleave the
        // check, the build and the two assignments.
        if (apiService == null || !HttpConfig.HOST.equals(apiHost)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new HeaderInterceptor())
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(HttpConfig.HOST)
                    .client(client)
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService.class);
            // Recorded only after the build succeeds, so the next call compares against the host
            // this service really targets.
            apiHost = HttpConfig.HOST;
        }
        return apiService;
    }
}
