// Stand-in for the views that the retired kotlin-android-extensions plugin generated from
// layout/activity_zzcs.xml (import kotlinx.android.synthetic.main.activity_zzcs.*).
package kotlinx.android.synthetic.main.activity_zzcs

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.priralio.tanshu.R

/**
 * Each extension property runs findViewById again on every read and caches nothing. Reading a
 * property searches the content view the activity has at that moment for the R.id entry with the
 * same name as the property.
 */
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.btn_zzcs: Button get() = findViewById(R.id.btn_zzcs)
val Activity.tv_check_result: TextView get() = findViewById(R.id.tv_check_result)
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
val Activity.tv_desc: TextView get() = findViewById(R.id.tv_desc)
val Activity.tv_bottom_des: TextView get() = findViewById(R.id.tv_bottom_des)
val Activity.tv_price_tip: TextView get() = findViewById(R.id.tv_price_tip)
