package com.priralio.tanshu.http;

import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A 2xx answer goes to onSuccess with its body; any other answer or a network failure goes to
 * onFail, which shows the message.
 */
public abstract class ApiCallBack<T> implements Callback<T> {

    public abstract void onSuccess(T t);

    public void onFail(int code, String msg) {
        ToastUtils.showShort(msg);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body());
            return;
        }
        String msg = response.message();
        try {
            BaseResponse error = new Gson().fromJson(response.errorBody().string(), BaseResponse.class);
            if (error != null && error.getMessage() != null) {
                msg = error.getMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        onFail(response.code(), msg);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (!call.isCanceled()) {
            onFail(-1, "网络异常，请稍后再试");
        }
    }
}
