/*
 * Retrofit interface: each method returns a Call that the caller enqueues, usually with
 * ApiCallBack. getDomain and getZzcsConfig take a full URL through @Url instead of a relative
 * path. Methods typed Call<Void> only signal success or failure.
 */
package com.priralio.tanshu.http;

import com.priralio.tanshu.bean.UserActionReq;
import com.priralio.tanshu.bean.reqest.LoginReq;
import com.priralio.tanshu.bean.response.AlipayRes;
import com.priralio.tanshu.bean.response.AllMessageRes;
import com.priralio.tanshu.bean.response.BaseRes;
import com.priralio.tanshu.bean.response.ContactRes;
import com.priralio.tanshu.bean.response.FriendsRes;
import com.priralio.tanshu.bean.response.LocationInfoRes;
import com.priralio.tanshu.bean.response.LoginRes;
import com.priralio.tanshu.bean.response.PermissionSettingRes;
import com.priralio.tanshu.bean.response.StayPointRes;
import com.priralio.tanshu.bean.response.ThirdServiceRes;
import com.priralio.tanshu.bean.response.UploadConfigRes;
import com.priralio.tanshu.bean.response.UserConfigInfo;
import com.priralio.tanshu.bean.response.WXPayRes;
import com.priralio.tanshu.bean.response.ZzcsRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The server's REST calls, relative to HttpConfig.HOST.
 */
public interface ApiService {

    @GET
    Call<ResponseBody> getDomain(@Url String url);

    /**
     * Returns the meta entries as a list of UploadConfigRes.
     */
    @GET("meta")
    Call<ArrayList<UploadConfigRes>> getRestMeta();

    @GET("guidance")
    Call<List<PermissionSettingRes>> getGuidance(@QueryMap Map<String, Object> param);

    /**
     * The phone number goes into the path. The answer type is BaseResponse, not BaseRes.
     */
    @POST("sms/{phone}")
    Call<BaseResponse> getSMSCode(@Path("phone") String phone);

    @POST("login")
    Call<LoginRes> login(@Body LoginReq req);

    @POST("login/visitor")
    Call<LoginRes> visitorLogin(@Body LoginReq req);

    /**
     * Reuses LoginReq as its body.
     */
    @POST("users/current/cancel")
    Call<BaseRes> cancelAccount(@Body LoginReq req);

    @GET("users/current/config")
    Call<UserConfigInfo> getMyCurrentConfig();

    @PUT("users/current")
    Call<BaseRes> putUserCurrent(@Body Map<String, String> map);

    /**
     * Sends one batch of actions; the response body is ignored.
     */
    @POST("users/current/actions")
    Call<Void> sendUserAction(@Body UserActionReq req);

    @GET("friends")
    Call<FriendsRes> getFriendList();

    @PUT("friends/{refid}")
    Call<BaseRes> modifyFriendName(@Path("refid") String refid, @Body Map<String, String> map);

    /**
     * Same path as getStayPoints; the query map decides which shape the server returns.
     */
    @GET("friends/{refid}/positions")
    Call<LocationInfoRes> getCarePersonPosition(@Path("refid") String refid, @QueryMap Map<String, Object> map);

    @GET("friends/{refid}/positions")
    Call<StayPointRes> getStayPoints(@Path("refid") String refid, @QueryMap Map<String, Object> map);

    /**
     * Same path as getMyStayPoints; the query map selects the track shape.
     */
    @GET("positions")
    Call<LocationInfoRes> getMyLocationInfos(@QueryMap Map<String, Object> map);

    @GET("positions")
    Call<StayPointRes> getMyStayPoints(@QueryMap Map<String, Object> map);

    @POST("care/requests")
    Call<BaseRes> careRequest(@Body Map<String, String> map);

    @GET("care/requests")
    Call<AllMessageRes> getALlCareMeRequest();

    /**
     * The map has Object values, so it can carry entries that are not strings.
     */
    @POST("care/requests/handle")
    Call<Void> handleCareMeRequest(@Body Map<String, Object> map);

    @GET("sos/contacts")
    Call<List<ContactRes>> getSOSContact();

    @POST("sos/contacts")
    Call<BaseRes> uploadSOSContact(@Body Map<String, String> map);

    /**
     * The refid is the one from a ContactRes.
     */
    @DELETE("sos/contacts/{refid}")
    Call<BaseRes> deleteSOSContact(@Path("refid") String refid);

    @POST("sos")
    Call<BaseRes> sendSOSRequest();

    @GET("thirdservice")
    Call<ThirdServiceRes> getThirdService();

    @POST("orders/wechatpay")
    Call<WXPayRes> wechatpay(@Body Map<String, Object> params);

    @POST("orders/alipay")
    Call<AlipayRes> alipay(@Body Map<String, Object> params);

    /**
     * Reports a failed payment; no body is expected back.
     */
    @POST("orders/failure")
    Call<Void> postPayFailure(@Body Map<String, Object> param);

    /**
     * Loads from a full URL, not from a path on the host.
     */
    @GET
    Call<ZzcsRes> getZzcsConfig(@Url String url);
}
