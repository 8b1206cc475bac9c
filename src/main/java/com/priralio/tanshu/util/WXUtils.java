/*
 * Sends WeChat share and payment requests through the WeChat open SDK. shareToWX builds a web-page
 * message with a scaled app-logo thumbnail and sends it through an IWXAPI cached in a static
 * field. payWechat copies the server's prepay response into a PayReq and sends it through a new
 * IWXAPI made for that response's app id.
 */
package com.priralio.tanshu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blankj.utilcode.util.SPUtils;
import com.priralio.tanshu.R;
import com.priralio.tanshu.bean.response.WXPayRes;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXUtils {
    /**
     * Width and height in pixels of the square share thumbnail.
     */
    private static final int THUMB_SIZE = 150;
    private static IWXAPI api;

    public static void shareToWX(Context context, String url, String content, String title, int wxSceneType) {
        if (api == null) {
            // Created once with the app id stored in preferences; later calls reuse it even if
            // that stored id changes.
            api = WXAPIFactory.createWXAPI(context, SPUtils.getInstance().getString("wechatpay_appid"), false);
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.about_logo);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        // The full-size logo is freed once the scaled copy exists; bmpToByteArray then frees the
        // copy too.
        bitmap.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = wxSceneType;
        api.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // Gives a per-request id: type "webpage" at time 1234 ms gives "webpage1234", and a null
        // type gives just the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static void payWechat(Context context, WXPayRes res) {
        PayReq request = new PayReq();
        request.appId = res.getAppid();
        SPUtils.getInstance().put("wexin_appid", res.getAppid());
        request.partnerId = res.getPartnerid();
        request.prepayId = res.getPrepayid();
        request.nonceStr = res.getNoncestr();
        request.timeStamp = res.getTimestamp();
        request.packageValue = res.getPackageX();
        request.sign = res.getSign();
        request.extData = res.getExtData();
        IWXAPI api = WXAPIFactory.createWXAPI(context, res.getAppid());
        api.sendReq(request);
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect; the bitmap must not be
        // recycled before this call, which is why recycling comes after.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
