/*
 * Adds a fixed set of identifying headers to every outgoing OkHttp request, then passes the
 * rebuilt request down the chain. Android id, MAC, IMEI, device token and app version are computed
 * lazily, once per interceptor instance. User agent and oaid are read from SPUtils on each request
 * until a non-null value turns up, then kept in fields. Authorization is added only while
 * UserManager reports a logged-in user.
 */
package com.priralio.tanshu.http

import android.os.Build
import android.util.Log
import com.blankj.utilcode.util.SPUtils
import com.priralio.tanshu.BuildConfig
import com.priralio.tanshu.FindToolerApplication
import com.priralio.tanshu.util.UserManager
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {


    companion object {
        private const val TAG = "HeaderInterceptor"
    }

    private val androidId by lazy { androidIdValue() }

    private val macAddress by lazy { macAddressValue() }

    private val appVersion by lazy { BuildConfig.VERSION_NAME }

    /**
     * A plain var, not lazy, so a null from storage is retried on the next request instead of
     * being fixed for the interceptor's lifetime.
     */
    private var ua: String? = null

    private val imei by lazy { imeiValue() }

    private var oaid: String? = null

    private val deviceToken by lazy { deviceTokenValue() }

    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()
        Log.v(TAG, "intercept url: ${chain.request().url}")

        // addHeader appends rather than replaces, so a header the caller already set is sent
        // twice.
        builder.addHeader("sw-mch", "ca")
        builder.addHeader("sw-app", "airtag")
        builder.addHeader("sw-product", "airtag")
        builder.addHeader("sw-os-type", "Android")
        builder.addHeader("sw-app_type", "app")
        builder.addHeader("sw-device-brand", Build.BRAND)
        builder.addHeader("sw-device-system-version", Build.VERSION.RELEASE)
        builder.addHeader("sw-androidid", androidId)

        imei?.also {
            builder.addHeader("sw-imei", it)
        }

        if (ua == null) {
            ua = SPUtils.getInstance().getString("user_agent", null)
        }

        ua?.also {
            builder.addHeader("sw-ua", it)
        }

        if (oaid == null) {
            oaid = SPUtils.getInstance().getString("oaid", null)
        }

        oaid?.also {
            builder.addHeader("sw-oaid", it)
        }

        deviceToken?.also {
            builder.addHeader("sw-device-token", it)
        }

        // The MAC header is skipped when the value is null or blank.
        macAddress?.takeIf { !it.isBlank() }?.also {
            builder.addHeader("sw-mac", it)
        }

        Log.e("OkHttp", "mainChannel--->${FindToolerApplication.channel}")
        // The same channel value fills both the channel and sub-channel headers.
        builder.addHeader("sw-channel", FindToolerApplication.channel)
        builder.addHeader("sw-sub-channel", FindToolerApplication.channel)

        builder.addHeader("sw-app-version", appVersion)

        builder.addHeader("Content-Type", "application/json")

        // Login state is checked per request, so a login or logout applies from the next call.
        if (UserManager.getInstance().isLogin) {
            builder.addHeader("Authorization", UserManager.getInstance().token)
        }

        return chain.proceed(builder.build())
    }
}
