/*
 * Displays the score from the "score" extra and picks the first result in the serialized ZzcsRes
 * whose inclusive minScore to maxScore range holds it. start builds the intent with both extras.
 */
package com.priralio.tanshu.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.bean.response.ZzcsRes
import java.util.Locale

/**
 * Shows a loyalty test score with the result whose score range contains it.
 */
class ZzcsResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zzcs_result)
        initToolBar(findViewById(com.chuangao.airtag.R.id.toolbar), "测试结果")

        // A missing extra reads as 0.
        val score = intent.getIntExtra("score", 0)
        // The cast throws if the extra is absent; start always puts it.
        val zzcs = intent.getSerializableExtra("zzcs") as ZzcsRes
        findViewById<TextView>(R.id.tv_score).text =
            String.format(Locale.getDefault(), "得分：%d", score)
        // Without a matching range the result texts stay empty.
        zzcs.results.firstOrNull { score >= it.minScore && score <= it.maxScore }?.let {
            // With ranges 0–10 and 10–20, a score of 10 shows the first range, since both bounds
            // are inclusive and firstOrNull stops at the earliest match.
            findViewById<TextView>(R.id.tv_result_title).text = it.title
            findViewById<TextView>(R.id.tv_result_desc).text = it.desc
        }
    }

    companion object {
        fun start(context: Context, score: Int, zzcs: ZzcsRes) {
            val intent = Intent(context, ZzcsResultActivity::class.java)
            intent.putExtra("score", score)
            intent.putExtra("zzcs", zzcs)
            context.startActivity(intent)
        }
    }
}
