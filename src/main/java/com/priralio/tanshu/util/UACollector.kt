package com.priralio.tanshu.util

import com.priralio.tanshu.bean.UserActionReq
import com.priralio.tanshu.http.HttpHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends user actions to the server one at a time. The result is ignored.
 */
class UACollector private constructor() {

    /** Refid sent with each action; the logged-in user's refid is used while it is null. */
    var userRefId: String? = null

    fun sendUserAction(data: UserActionReq.Data) {
        val req = UserActionReq(userRefId ?: UserManager.getInstance().refId, listOf(data))
        HttpHelper.getApiService().sendUserAction(req).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {}

            override fun onFailure(call: Call<Void>, t: Throwable) {}
        })
    }

    companion object {
        private val collector by lazy { UACollector() }

        fun getInstance(): UACollector = collector
    }
}
