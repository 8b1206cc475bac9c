/*
 * Static helpers that read device identifiers and network details, plus an asset reader, a
 * clipboard writer and a cached user agent. The IMEI, MAC, IP and asset methods return "" on the
 * specific exceptions they catch instead of throwing. The only stored value is the user agent,
 * which getUserAgent saves in SPUtils after its first successful WebView lookup.
 */
package com.priralio.tanshu.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Device identifiers sent with login requests, plus asset and clipboard helpers.
 */
public class ProjectUtils {

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // From API 26, ANDROID_ID differs per app signing key and user, so other apps may see a
        // different value on the same device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * "" when the app may not read the IMEI (always the case for ordinary apps from API 29).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists only from API 26, so older versions fall back to getDeviceId.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDefaultIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * MAC of wlan0 as "AA:BB:CC:DD:EE:FF", or "" when there is none.
     */
    public static String macAddress() {
        try {
            // getByName returns null when the device has no interface with that name.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Formatting a byte with %02X prints it as unsigned. For example, the byte -85
                // (0xAB) prints as "AB", and 5 prints as "05".
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    /**
     * First non-loopback IPv4 address of an interface that is up, or "".
     */
    public static String getIPAddress(Context context) {
        try {
            // Interfaces are checked in the order the platform lists them, so on a device with
            // several active networks the result depends on that order.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The WebView user agent, stored under "user_agent" after the first lookup.
     */
    public static String getUserAgent(Context context) {
        // An empty value means no user agent has been cached yet.
        String userAgent = SPUtils.getInstance().getString("user_agent");
        if (TextUtils.isEmpty(userAgent)) {
            try {
                // Only the WebView result is cached. If the lookup throws, the system property is
                // returned uncached and the lookup is tried again on the next call.
                userAgent = WebSettings.getDefaultUserAgent(context);
                SPUtils.getInstance().put("user_agent", userAgent);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    /**
     * The asset file as UTF-8 text, or "" when it cannot be read.
     */
    public static String getFromAssets(String fileName) {
        // try-with-resources closes the asset stream on both success and failure. The application
        // context is used, so no Context parameter is needed.
        try (InputStream in = Utils.getApp().getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are decoded only after the whole file is read, so a multi-byte UTF-8 character
            // split across two reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static void clipTextData(Context context, String label, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is a description of the clip; the text is what gets pasted.
        cm.setPrimaryClip(ClipData.newPlainText(label, text));
    }
}
