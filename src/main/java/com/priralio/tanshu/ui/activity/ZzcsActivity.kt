/*
 * Shows the intro screen for a paid test and runs the purchase flow for it. It loads the test
 * config from a URL saved in SPUtils under serviceRefId, falling back to the bundled loyal.json.
 * It then asks the server which services the user owns, to set mBought, and updateView switches
 * the button between an unlock-with-price label and start or retake. Buying goes getPayListInfo,
 * then startPay, then the WeChat or Alipay request. The purchase is re-checked through
 * getThirdService from onRestart, the sticky "wechatpay" EventBus event, UiMessage id 1 or a
 * successful Alipay status. The EventBus and UiMessageUtils registrations made in onCreate are
 * removed in onDestroy.
 */
package com.priralio.tanshu.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.UiMessageUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.bean.EventBusBean
import com.priralio.tanshu.bean.response.AlipayRes
import com.priralio.tanshu.bean.response.ThirdServiceRes
import com.priralio.tanshu.bean.response.UploadConfigRes
import com.priralio.tanshu.bean.response.WXPayRes
import com.priralio.tanshu.bean.response.ZzcsRes
import com.priralio.tanshu.http.ApiCallBack
import com.priralio.tanshu.http.ApiService
import com.priralio.tanshu.http.HttpHelper
import com.priralio.tanshu.ui.dialog.PayTypeDialogFragment
import com.priralio.tanshu.util.LoadDialogUtils
import com.priralio.tanshu.util.PayResult
import com.priralio.tanshu.util.ProjectUtils
import com.priralio.tanshu.util.UserManager
import com.priralio.tanshu.util.WXUtils
import com.priralio.tanshu.util.extension.registerOnClickListener
import com.blankj.utilcode.util.ToastUtils
import kotlinx.android.synthetic.main.activity_zzcs.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

class ZzcsActivity : BaseActivity(), UiMessageUtils.UiMessageCallback {
    /**
     * Last saved score, read from preferences in updateView; -1 means no stored result. It is
     * passed on to the result screen.
     */
    var sumScore = 0
    /**
     * Stays false until a successful getThirdService finds serviceRefId in validList; a failed
     * check keeps the previous value.
     */
    private var mBought = false
    /**
     * Replaced by the remote or bundled config; its introConfig drives the texts, and the whole
     * object is passed to the test and result screens.
     */
    var zzcs = ZzcsRes()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zzcs)
        BarUtils.setStatusBarColor(this, ColorUtils.getColor(R.color.ff5d56b0))
        EventBus.getDefault().register(this)
        initEvent()
        // getZzcsConfig opens the loading dialog here; the getThirdService call at the end of its
        // chain closes it.
        getZzcsConfig()
        UiMessageUtils.getInstance().addListener(this)
    }

    override fun onPause() {
        super.onPause()
        LoadDialogUtils.closeDialog()
    }

    override fun onRestart() {
        super.onRestart()
        // Re-checks ownership when the user comes back to this screen, for example from a payment
        // app; logged-out users keep the current view.
        if (UserManager.getInstance().isLogin) {
            getThirdService(true)
        }
    }

    override fun onDestroy() {
        UiMessageUtils.getInstance().removeListener(this)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered when it
     * registers; only the "wechatpay" message triggers a refresh.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun wechatPayDone(eventBusBean: EventBusBean) {
        if (TextUtils.equals(eventBusBean.message, "wechatpay")) {
            getThirdService(true)
        }
    }


    private fun initView() {
        val introConfig = zzcs.introConfig
        tv_title.text = introConfig.mainTitle
        tv_desc.text = introConfig.secondaryTitle
        tv_bottom_des.text = introConfig.introText
        SpanUtils.with(tv_check_result)
            .append(getString(R.string.check_test_result))
            .setUnderline()
            .create()
    }

    private fun initEvent() {
        registerOnClickListener(
            iv_back,
            btn_zzcs,
            tv_check_result
        ) {
            when (it.id) {
                R.id.iv_back -> {
                    finish()
                }
                R.id.btn_zzcs -> {
                    // checkIsLogin(true) gates both paths: an owner starts the test with the
                    // loaded config, anyone else goes to the payment channel lookup.
                    if (checkIsLogin(true)) {
                        if (mBought) {
                            ZzcsTestActivity.start(mActivity, zzcs)
                        } else {
                            getPayListInfo()
                        }
                    }
                }
                R.id.tv_check_result -> {
                    // The link itself is only visible when mBought is true and a score of 0 or
                    // more is stored.
                    ZzcsResultActivity.start(this@ZzcsActivity, sumScore, zzcs)
                }
            }
        }
    }

    private fun updateView() {
        val sp: SPUtils =
            SPUtils.getInstance(UserManager.getInstance().refId)
        sumScore = sp.getInt("zzcs_sum_score", -1) //-1 代表未作测试
        if (mBought) {
            tv_price_tip.visibility = View.GONE
            // A stored 0 counts as a finished test ("test again" plus result link); only the -1
            // default shows "start test".
            if (sumScore >= 0) {
                btn_zzcs.text = getString(R.string.test_again)
                tv_check_result.visibility = View.VISIBLE
            } else {
                btn_zzcs.text = getString(R.string.start_test)
                tv_check_result.visibility = View.GONE
            }
        } else {
            tv_check_result.visibility = View.GONE
            val introConfig = zzcs.introConfig
            // The button reads unlockButtonText followed by "¥" and the price, so a price of 9.9
            // shows "…¥9.9".
            SpanUtils.with(btn_zzcs)
                .append(introConfig.unlockButtonText + "¥" + introConfig.price)
                .create()
            SpanUtils.with(tv_price_tip)
                .append(introConfig.unlockTextTip)
                .append("¥" + introConfig.originalPrice).setStrikethrough()
                .create()
            tv_price_tip.visibility = View.VISIBLE
        }
    }


    private fun getZzcsConfig() {
        LoadDialogUtils.showLoadingDialog(this)
        // The config URL can be overridden in the default preferences under serviceRefId;
        // otherwise the built-in address is used.
        val url = SPUtils.getInstance().getString(
            serviceRefId,
            "https://download.app.example/thirdservice/loyalTest001.json"
        )
        HttpHelper.getApiService().getZzcsConfig(url).enqueue(object : ApiCallBack<ZzcsRes>() {
            override fun onSuccess(result: ZzcsRes) {
                // updateView is not needed here: every path through getThirdService ends in
                // updateView.
                this@ZzcsActivity.zzcs = result
                initView()
                getThirdService(false)
            }

            override fun onFail(code: Int, msg: String?) {
                super.onFail(code, msg)
                // Falls back to the bundled config so the screen still has texts and prices when
                // the download fails.
                val fromAssets: String = ProjectUtils.getFromAssets("loyal.json")
                zzcs = GsonUtils.fromJson(fromAssets, ZzcsRes::class.java)
                initView()
                updateView()
                getThirdService(false)
            }
        })
    }


    private fun getThirdService(isShowDialog: Boolean) {
        // When logged out, this closes the dialog left open by getZzcsConfig and renders the
        // not-bought state.
        if (!UserManager.getInstance().isLogin) {
            LoadDialogUtils.closeDialog()
            updateView()
            return
        }
        // Callers from the config load pass false because their own dialog is already showing.
        if (isShowDialog) {
            LoadDialogUtils.showLoadingDialog(this, "加载中")
        }
        val apiService: ApiService = HttpHelper.getApiService()
        apiService.thirdService.enqueue(object : ApiCallBack<ThirdServiceRes>() {
            override fun onSuccess(thirdServiceRes: ThirdServiceRes) {
                LoadDialogUtils.closeDialog()
                mBought = thirdServiceRes.validList.contains(serviceRefId)
                updateView()
            }

            override fun onFail(code: Int, msg: String?) {
                super.onFail(code, msg)
                LoadDialogUtils.closeDialog()
                updateView()
            }
        })
    }

    /**
     * 获取微信支付宝支付通道
     */
    private fun getPayListInfo() {
        LoadDialogUtils.showLoadingDialog(this, "加载中")
        val apiService: ApiService = HttpHelper.getApiService()
        val call: Call<ArrayList<UploadConfigRes>> = apiService.restMeta
        addCall(call)
        call.enqueue(object : ApiCallBack<ArrayList<UploadConfigRes>>() {
            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                LoadDialogUtils.closeDialog()
            }

            override fun onSuccess(datas: ArrayList<UploadConfigRes>) {
                LoadDialogUtils.closeDialog()
                for (i in datas.indices) {
                    val data = datas[i]
                    // Only the first entry with this key is used. Its value is a comma list:
                    // "alipay" pays directly, while "wechatpay,alipay" opens the chooser
                    // preselected with extra.defaultX. An empty value splits to one empty item
                    // that startPay ignores.
                    if (TextUtils.equals(data.key, "v2_available_paytype")) {
                        val value = data.value
                        val split = value.split(",".toRegex())
                            .toTypedArray()
                        if (split.size == 1) {
                            val payType = split[0]
                            startPay(payType)
                        } else {
                            val extra = data.extra
                            val defaultX = extra.defaultX
                            // trim { it <= ' ' } strips leading and trailing spaces and control
                            // characters from the default type.
                            PayTypeDialogFragment.newInstance(value, defaultX.trim { it <= ' ' })
                                .show(supportFragmentManager, "PayTypeDialogFragment")
                        }
                        // If no entry has the key, the dialog is closed and nothing else happens.
                        break
                    }
                }
            }
        })
    }


    fun startPay(payType: String) {
        // Any other payType string matches no branch and does nothing.
        when (payType) {
            "wechatpay", "weapp" -> {
                requestPayByWX()
            }
            "alipay" -> {
                requestPayByAli()
            }
        }
    }


    /**
     * 发起微信支付
     */
    private fun requestPayByWX() {
        LoadDialogUtils.showLoadingDialog(this)
        val params: MutableMap<String, Any> = HashMap()
        params["serviceRefid"] = serviceRefId
        HttpHelper.getApiService().wechatpay(params)
            .enqueue(object : ApiCallBack<WXPayRes>() {
                override fun onSuccess(wxPayRes: WXPayRes) {
                    LoadDialogUtils.closeDialog()
                    UserManager.getInstance().order_refid = wxPayRes.order_refid
                    wxPayRes.setExtData(serviceRefId)//给方便判断支付是哪里发起
                    // The outcome is not awaited here; ownership is re-checked later by
                    // wechatPayDone, handleMessage or onRestart.
                    WXUtils.payWechat(applicationContext, wxPayRes)
                }

                override fun onFail(code: Int, msg: String) {
                    LoadDialogUtils.closeDialog()
                    super.onFail(code, msg)
                }
            })
    }

    /**
     * @des 发起支付宝支付
     */
    private fun requestPayByAli() {
        LoadDialogUtils.showLoadingDialog(this)
        val params: MutableMap<String, Any> = HashMap()
        params["serviceRefid"] = serviceRefId
        HttpHelper.getApiService().alipay(params).enqueue(object : ApiCallBack<AlipayRes>() {
            override fun onSuccess(t: AlipayRes) {
                LoadDialogUtils.closeDialog()
                UserManager.getInstance().order_refid = t.order_refid
                excutePayByAli(t.orderString)
            }

            override fun onFail(code: Int, msg: String) {
                super.onFail(code, msg)
                LoadDialogUtils.closeDialog()
            }
        })
    }

    private fun excutePayByAli(orderInfo: String) {
        // Alipay's SDK call blocks, so it runs off the main thread and reports back on it
        val payRunnable = Runnable {
            val alipay = PayTask(this@ZzcsActivity)
            // payV2 blocks until the user finishes or leaves Alipay and returns its result map.
            val result = alipay.payV2(orderInfo, true)
            // The result goes back to the UI thread because it shows toasts and getThirdService
            // updates views.
            runOnUiThread(PayResultRunnable(result))
        }
        Thread(payRunnable).start()
    }

    /**
     * Declared inner so run() can call the activity's getThirdService.
     */
    private inner class PayResultRunnable(private val result: Map<String, String>) : Runnable {
        override fun run() {
            val payResult = PayResult(result)
            val resultInfo = payResult.result
            val resultStatus = payResult.resultStatus
            //important 如果这个字段为空的话或者其他的状态，都判读为支付失败。一定要用9000 来进行判读
            if (!TextUtils.isEmpty(resultStatus) && TextUtils.equals(resultStatus, "9000")) {
                ToastUtils.showLong(R.string.pay_suc_tip)
                // false skips the loading dialog for this quiet refresh after a payment.
                getThirdService(false)
            } else {
                ToastUtils.showLong(R.string.pay_fail_tip)
            }
        }
    }

    override fun handleMessage(localMessage: UiMessageUtils.UiMessage) {
        // Only id 1 triggers a refresh; other message ids are ignored.
        if (localMessage.id == 1) {
            getThirdService(true)
        }
    }

    companion object {
        /**
         * Used as the preferences key for the config URL, as the id looked up in validList and as
         * the serviceRefid payment parameter.
         */
        const val serviceRefId = "loyalTest001"
    }
}
