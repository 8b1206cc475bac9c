/*
 * Runs the loyalty quiz from a serialized ZzcsRes. showQuestion rebuilds the option buttons for
 * questions[index], and each tap adds that option's score to sumScore and moves index on. After
 * the last question, the total is saved in preferences named by the user's refId, the result
 * screen starts and this one finishes. index and sumScore live only in fields, so they start at
 * zero whenever the activity is created.
 */
package com.priralio.tanshu.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SizeUtils
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity
import com.priralio.tanshu.bean.response.ZzcsRes
import com.priralio.tanshu.util.UserManager

/**
 * Asks the loyalty questions one at a time and adds up the scores of the chosen options.
 */
class ZzcsTestActivity : BaseActivity() {

    private lateinit var zzcs: ZzcsRes
    private var index = 0
    private var sumScore = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zzcs_test)
        initToolBar(findViewById(com.chuangao.airtag.R.id.toolbar), "忠诚度测试")
        zzcs = intent.getSerializableExtra("zzcs") as ZzcsRes
        showQuestion()
    }

    private fun showQuestion() {
        val questions = zzcs.questions
        val question = questions[index]
        // Progress is one-based, so the first of five questions reads "1/5".
        findViewById<TextView>(R.id.tv_progress).text = "${index + 1}/${questions.size}"
        findViewById<TextView>(R.id.tv_question).text = question.title

        val llOptions = findViewById<LinearLayout>(R.id.ll_options)
        // The previous question's buttons are removed first, so only the current options show.
        llOptions.removeAllViews()
        for (option in question.options) {
            val button = Button(this)
            button.text = option.text
            button.isAllCaps = false
            // Each listener captures its own option's score, so a tap adds exactly that value.
            button.setOnClickListener { onOptionClick(option.score) }
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // 12dp is converted to pixels for the current screen density.
            params.topMargin = SizeUtils.dp2px(12f)
            llOptions.addView(button, params)
        }
    }

    private fun onOptionClick(score: Int) {
        sumScore += score
        // With three questions, the third tap makes index 3, which equals the size and ends the
        // quiz.
        index++
        if (index < zzcs.questions.size) {
            showQuestion()
        } else {
            // Stored per user; ZzcsActivity reads it to offer the result and the retake.
            SPUtils.getInstance(UserManager.getInstance().refId).put("zzcs_sum_score", sumScore)
            ZzcsResultActivity.start(this, sumScore, zzcs)
            finish()
        }
    }

    companion object {
        fun start(context: Context, zzcs: ZzcsRes) {
            val intent = Intent(context, ZzcsTestActivity::class.java)
            intent.putExtra("zzcs", zzcs)
            context.startActivity(intent)
        }
    }
}
