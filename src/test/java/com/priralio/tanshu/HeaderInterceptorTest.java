/*
 * Checks the headers HeaderInterceptor adds by sending a request through it and capturing what
 * leaves it, first while logged out and then while logged in.
 */
package com.priralio.tanshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.priralio.tanshu.http.HeaderInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class HeaderInterceptorTest extends AppTestBase {

    /**
     * The request as it left HeaderInterceptor, set by the capturing interceptor in send.
     */
    private Request sent;

    private Request send() throws Exception {
        // Interceptors run in the order added, so the second one records the request after
        // HeaderInterceptor has changed it; the response is closed to free its connection.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(chain -> chain.proceed(sent = chain.request()))
                .build();
        client.newCall(new Request.Builder().url(server.baseUrl() + "/rest/meta").build()).execute().close();
        return sent;
    }

    @Test
    public void everyRequestCarriesTheAppHeadersAndTheTokenOnlyWhileLoggedIn() throws Exception {
        Request request = send();
        assertEquals("airtag", request.header("sw-app"));
        assertEquals("Android", request.header("sw-os-type"));
        assertEquals(Build.BRAND, request.header("sw-device-brand"));
        assertEquals(FindToolerApplication.channel, request.header("sw-channel"));
        assertEquals("2.0.0.4", request.header("sw-app-version"));
        assertNull(request.header("Authorization"));

        String token = login("13900000003").getToken();
        assertEquals(token, send().header("Authorization"));
    }
}
