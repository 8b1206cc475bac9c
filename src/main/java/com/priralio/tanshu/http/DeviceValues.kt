package com.priralio.tanshu.http

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.priralio.tanshu.util.ProjectUtils

/** Device identifiers that HeaderInterceptor sends. */
internal fun androidIdValue(): String = ProjectUtils.getAndroidId(Utils.getApp()) ?: ""

internal fun macAddressValue(): String? = ProjectUtils.macAddress()

internal fun imeiValue(): String? = ProjectUtils.getIMEI(Utils.getApp())

/** The push token stored when the push service registered this device. */
internal fun deviceTokenValue(): String? = SPUtils.getInstance().getString("device_token", null)
