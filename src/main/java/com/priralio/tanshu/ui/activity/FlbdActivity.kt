/*
 * Sells one fixed service, keyed by serviceRefId, and opens FlbdCourseActivity once the server
 * lists that service as bought. getThirdService asks the server which services are valid, sets
 * mBought and relabels tv_pay. It runs on every onStart, after a UiMessage with id 1, after a
 * "wechatpay" EventBusBean, and after a successful Alipay result. A tap on tv_pay while not bought
 * calls getPayListInfo, which reads the allowed pay types from server meta and either pays at once
 * or opens PayTypeDialogFragment. startPay requests a WeChat or Alipay order and stores its
 * order_refid in UserManager, and the Alipay SDK call runs on its own thread and reports back on
 * the main looper.
 */
package com.priralio.tanshu.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UiMessageUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.bean.EventBusBean
import com.priralio.tanshu.bean.response.AlipayRes
import com.priralio.tanshu.bean.response.ThirdServiceRes
import com.priralio.tanshu.bean.response.UploadConfigRes
import com.priralio.tanshu.bean.response.WXPayRes
import com.priralio.tanshu.http.ApiCallBack
import com.priralio.tanshu.http.HttpHelper
import com.priralio.tanshu.ui.dialog.PayTypeDialogFragment
import com.priralio.tanshu.util.LoadDialogUtils
import com.priralio.tanshu.util.PayResult
import com.priralio.tanshu.util.StatusBarUtil
import com.priralio.tanshu.util.UserManager
import com.priralio.tanshu.util.WXUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FlbdActivity : BaseActivity(), UiMessageUtils.UiMessageCallback {

    /**
     * False until a thirdService reply lists serviceRefId, and while it is false a tap on tv_pay
     * starts payment instead of opening the course. A failed refresh does not reset it, so the
     * last known state stays.
     */
    private var mBought = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setTransparent(this, true)
        setContentView(R.layout.activity_flbd)
        // Registered here and unregistered in onDestroy, so wechatPayDone can fire for the whole
        // life of the activity, not just while it is visible.
        EventBus.getDefault().register(this)

        findViewById<TextView>(R.id.tv_pay).setOnClickListener {
            // checkIsLogin(true) gates both branches, and mBought is read only after that check
            // passes.
            if (checkIsLogin(true)) {
                if (mBought) {
                    startActivity(Intent(mActivity, FlbdCourseActivity::class.java))
                } else {
                    getPayListInfo()
                }
            }
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Paired with removeListener in onDestroy, and handleMessage reacts only to id 1.
        UiMessageUtils.getInstance().addListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Runs without a loading dialog each time the screen comes back, so a purchase made
        // elsewhere updates the button; it does nothing while logged out.
        getThirdService()
    }

    override fun onDestroy() {
        UiMessageUtils.getInstance().removeListener(this)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun handleMessage(localMessage: UiMessageUtils.UiMessage) {
        if (localMessage.id == 1) {
            getThirdService(true)
        }
    }

    /**
     * Sticky: an event posted before register() in onCreate is still delivered at registration.
     * Only the message "wechatpay" triggers a refresh, and other EventBusBean messages are
     * ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun wechatPayDone(eventBusBean: EventBusBean) {
        if (TextUtils.equals(eventBusBean.message, "wechatpay")) {
            getThirdService(true)
        }
    }

    private fun getThirdService(isShowDialog: Boolean = false) {
        val userManager = UserManager.getInstance()
        // Logged out means no request and no dialog, and mBought keeps its current value.
        if (!userManager.isLogin) return

        if (isShowDialog) {
            LoadDialogUtils.showLoadingDialog(this, "加载中")
        }
        val api = HttpHelper.getApiService()
        api.thirdService.enqueue(object : ApiCallBack<ThirdServiceRes>() {
            override fun onSuccess(result: ThirdServiceRes) {
                LoadDialogUtils.closeDialog()
                // Bought only if validList contains the exact serviceRefId string, and the label
                // switches between the view text and the price text to match.
                mBought = result.validList.contains(serviceRefId)
                if (mBought) {
                    findViewById<TextView>(R.id.tv_pay).text = "查看宝典"
                } else {
                    findViewById<TextView>(R.id.tv_pay).text = "限时优惠  ¥19.9"
                }
            }

            override fun onFail(code: Int, msg: String?) {
                super.onFail(code, msg)
                // On failure the button label and mBought stay as they were.
                LoadDialogUtils.closeDialog()
            }
        })
    }

    private fun getPayListInfo() {
        LoadDialogUtils.showLoadingDialog(this, "加载中")
        val api = HttpHelper.getApiService()
        val call = api.getRestMeta()
        addCall(call)
        call.enqueue(object : ApiCallBack<ArrayList<UploadConfigRes>>() {
            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                LoadDialogUtils.closeDialog()
            }

            override fun onSuccess(result: ArrayList<UploadConfigRes>) {
                LoadDialogUtils.closeDialog()
                // Only the first entry whose key is "v2_available_paytype" is used, because the
                // return below leaves onSuccess and not just this lambda. If no entry has that
                // key, the loading dialog closes and nothing else happens.
                result.forEach {
                    if (TextUtils.equals("v2_available_paytype", it.key)) {
                        val value = it.value
                        // Kotlin split keeps empty pieces. "alipay,wechatpay" gives two types and
                        // the chooser dialog, "alipay" gives one and pays at once, and "" gives
                        // [""], which startPay ignores.
                        val payTypes = value.split(",".toRegex()).toTypedArray()
                        if (payTypes.size == 1) {
                            startPay(payTypes[0])
                        } else {
                            val defaultType = it.extra.defaultX
                            // Requires extra.defaultX to be non-null whenever more than one type
                            // is offered. Trims chars <= ' ' from both ends: " alipay " becomes
                            // "alipay", and all-blank becomes "".
                            val trimmedDefault = defaultType!!.trim { it <= ' ' }
                            // The dialog receives the full comma-separated value as it is, not the
                            // split array.
                            PayTypeDialogFragment.newInstance(value, trimmedDefault).show(
                                supportFragmentManager,
                                "PayTypeDialogFragment"
                            )
                        }
                        return
                    }
                }
            }
        })
    }

    fun startPay(payType: String) {
        // "weapp" and "wechatpay" both use WeChat, and any other type, including "", falls through
        // with no action and no message.
        when (payType) {
            "weapp", "wechatpay" -> {
                // 微信支付
                requestPayByWX()
            }

            "alipay" -> {
                requestPayByAli()
            }
        }
    }

    private fun requestPayByWX() {
        LoadDialogUtils.showLoadingDialog(this)
        val params: MutableMap<String, Any> = HashMap()
        // The same constant goes into extData and is what getThirdService checks in validList, so
        // the order and the bought check stay tied to one id.
        params["serviceRefid"] = serviceRefId

        val api = HttpHelper.getApiService()
        val call = api.wechatpay(params)
        call.enqueue(object : ApiCallBack<WXPayRes>() {
            override fun onSuccess(result: WXPayRes) {
                LoadDialogUtils.closeDialog()
                val userManager = UserManager.getInstance()
                // order_refid is stored before the WeChat app is launched. No result is handled
                // here; the screen refreshes when a "wechatpay" EventBusBean or a UiMessage with
                // id 1 arrives.
                userManager.order_refid = result.order_refid
                result.extData = serviceRefId
                WXUtils.payWechat(applicationContext, result)
            }

            override fun onFail(code: Int, msg: String) {
                LoadDialogUtils.closeDialog()
                super.onFail(code, msg)
            }
        })
    }

    private fun requestPayByAli() {
        LoadDialogUtils.showLoadingDialog(this)
        val params: MutableMap<String, Any> = HashMap()
        params["serviceRefid"] = serviceRefId
        val api = HttpHelper.getApiService()
        val call = api.alipay(params)
        call.enqueue(object : ApiCallBack<AlipayRes>() {
            override fun onSuccess(result: AlipayRes) {
                LoadDialogUtils.closeDialog()
                val userManager = UserManager.getInstance()
                // Follows the WeChat path and stores order_refid before the Alipay SDK runs.
                userManager.order_refid = result.order_refid
                excutePayByAli(result.orderString)
            }

            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                LoadDialogUtils.closeDialog()
            }
        })
    }

    /**
     * 支付宝支付
     */
    private fun excutePayByAli(orderInfo: String) {
        // payV2 blocks until the user finishes in the Alipay UI, so it runs on a new thread and
        // not on the main thread.
        Thread(PayRunnable(this, orderInfo)).start()
    }

    /**
     * Holds the activity until payV2 returns, then posts the result map to the main looper, where
     * PayResultRunnable shows a toast and may call getThirdService.
     */
    internal class PayRunnable(val activity: FlbdActivity, private val order: String) : Runnable {
        override fun run() {
            val alipay = PayTask(activity)
            val result = alipay.payV2(order, true)
            Handler(Looper.getMainLooper()).post(PayResultRunnable(this, result))
        }
    }

    internal class PayResultRunnable(private val outer: PayRunnable, private val resultMap: Map<String, String>) :
        Runnable {
        override fun run() {
            val payResult = PayResult(resultMap)
            val resultInfo = payResult.result // 同步返回需要验证的信息
            val resultStatus = payResult.resultStatus
            // Only a resultStatus of exactly "9000" counts as success. Any other status, including
            // an empty one, shows the failure toast and triggers no refresh.
            if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "9000")) {
                ToastUtils.showLong(R.string.pay_suc_tip)
                // Refreshes without the loading dialog, and on success the button switches to the
                // view-course label in getThirdService's onSuccess.
                outer.activity.getThirdService()
            } else {
                ToastUtils.showLong(R.string.pay_fail_tip)
            }
        }
    }

    companion object {
        /**
         * Sent as serviceRefid in both pay requests and matched against validList to decide
         * mBought.
         */
        const val serviceRefId = "strategy001"
    }
}
