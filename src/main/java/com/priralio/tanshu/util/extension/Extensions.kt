package com.priralio.tanshu.util.extension

import android.app.Activity
import android.view.View

/** Sets one click listener on all the given views. */
fun Activity.registerOnClickListener(views: Array<out View>, listener: (View) -> Unit) {
    val clickListener = View.OnClickListener { listener(it) }
    views.forEach { it.setOnClickListener(clickListener) }
}

// Both forms compile to (Activity, View[], Function1) on the JVM, so this one gets its own name.
@JvmName("registerOnClickListenerVararg")
fun Activity.registerOnClickListener(vararg views: View, listener: (View) -> Unit) {
    registerOnClickListener(views, listener)
}
