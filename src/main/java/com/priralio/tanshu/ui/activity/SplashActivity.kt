/*
 * Runs the launch flow: it logs a "splash" analytics event, starts CommonIntentService actions
 * and, about one second later, shows the agreement dialog unless it was already accepted.
 * Accepting saves show_agreement_dialog and forwards to MainActivity, finishing this screen. On
 * the first launch the domain is fetched here directly, and a received portal replaces
 * HttpConfig's hosts before the meta action starts again. The agreementDialog field stops the
 * dialog from being built twice when several delayed calls arrive.
 */
package com.priralio.tanshu.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.blankj.utilcode.util.SPUtils
import com.priralio.tanshu.CommonIntentService
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.http.HttpConfig
import com.priralio.tanshu.http.HttpHelper
import com.priralio.tanshu.util.UserManager
import com.priralio.tanshu.window.AgreementDialog
import com.umeng.analytics.MobclickAgent
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

class SplashActivity : BaseActivity() {
    /**
     * Set once showAgreementDialog builds the dialog, and the guard at the top of that method
     * returns early whenever it is non-null.
     */
    var agreementDialog: AgreementDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        MobclickAgent.onEvent(mActivity, "splash")

        val mSPUtils = SPUtils.getInstance()
        // A missing key reads as true, which marks the first launch, and the flag is set to false
        // at once, before any request finishes.
        if (mSPUtils.getBoolean("isFirst", true)) {
            mSPUtils.put("isFirst", false)
            getDomain()
            CommonIntentService.startActionMeta(mActivity)
            // On first launch, getDomain's callbacks schedule showAgreementDialog again; only the
            // first call shows the dialog.
            Handler().postDelayed({ showAgreementDialog() }, 1000)
        } else {
            CommonIntentService.startActionDomain(this)
            CommonIntentService.startActionMeta(this)
            Handler().postDelayed({ showAgreementDialog() }, 1000)
        }

        if (!UserManager.getInstance().isLogin)
            oneKeyLoginSdkInit()
    }

    private fun getDomain() {
        val mApiService = HttpHelper.getApiService()
        val call = mApiService.getDomain(HttpConfig.getDomain())
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Non-200 replies and null bodies are dropped without any action here.
                if (response.code() == 200 && response.body() != null) {
                    // A body that is not JSON is ignored; the dialog scheduled in onCreate still shows.
                    val obj = try {
                        JSONObject(response.body()!!.string())
                    } catch (e: JSONException) {
                        return
                    }
                    val portal = obj.optString("portal")
                    // An empty or missing portal leaves the current hosts in place and schedules
                    // nothing extra.
                    if (!TextUtils.isEmpty(portal)) {
                        SPUtils.getInstance().put("domain", portal)
                        HttpConfig.APP_HOST = portal
                        // HOST is APP_HOST plus "/rest/", so a portal "p" yields "p/rest/", and
                        // the meta action then restarts against the new host.
                        HttpConfig.HOST =
                            String.format(Locale.CHINA, "%s/rest/", HttpConfig.APP_HOST)
                        CommonIntentService.startActionMeta(mActivity)
                        Handler().postDelayed({ showAgreementDialog() }, 1000)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                Handler().postDelayed({ showAgreementDialog() }, 1000)
            }
        })
    }

    /**
     * checkVisitorLogin and showSplashAds only forward, and the chain ends in goMain.
     */
    private fun checkVisitorLogin() {
        showSplashAds()
    }

    private fun showSplashAds() {
        goMain()
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }

    fun showAgreementDialog() {
        if (agreementDialog != null) return
        if (!SPUtils.getInstance().getBoolean("show_agreement_dialog")) {
            if (TextUtils.isEmpty(
                    SPUtils.getInstance().getString("toast_tips2_htmlUrl", null)
                )
            ) {
                val domain = SPUtils.getInstance()
                    .getString("domain", HttpConfig.getDefaultDomain())
                // domain must contain a '.': without one, indexOf gives -1 and substring(-1)
                // throws. For "x.y.z", ".y.z" is kept and placed between the fixed prefix and
                // path.
                val firstIndex = domain.indexOf('.', 0)
                val defaultHtmlUrl =
                    "https://download-prod" + domain.substring(firstIndex) + "/agreements/toast_tips_privacy_policy_ca.html"
                Log.i(TAG, "defaultHtmlUrl: $defaultHtmlUrl")
                // Written only when no URL is saved yet, so an existing value is kept.
                SPUtils.getInstance().put("toast_tips2_htmlUrl", defaultHtmlUrl)
            }
            agreementDialog =
                AgreementDialog(mActivity, object : AgreementDialog.OnAgreementCommitClickListener {
                    override fun onAgreementCommitClick() {
                        SPUtils.getInstance().put("show_agreement_dialog", true)
                        agreementDialog!!.dismiss()
                        checkVisitorLogin()
                    }
                })
            // Back and outside taps cannot dismiss the dialog, so only the commit button leads
            // onward.
            agreementDialog!!.setCancelable(false)
            // If the activity is finishing, the flow goes on without the dialog. agreementDialog
            // is already set, so later calls return early, and the agreement stays unsaved.
            if (isLiving()) {
                agreementDialog!!.show()
            } else {
                checkVisitorLogin()
            }
        } else {
            checkVisitorLogin()
        }
    }

    private fun isLiving(): Boolean {
        if (mActivity == null) {
            return false
        }
        return !mActivity.isFinishing
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
