/*
 * Shows the activity_regular_help layout and adds no behavior beyond what BaseActivity provides.
 */
package com.priralio.tanshu.ui.activity

import android.os.Bundle
import com.priralio.tanshu.R
import com.priralio.tanshu.base.BaseActivity

class RegularHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regular_help)
    }
}
