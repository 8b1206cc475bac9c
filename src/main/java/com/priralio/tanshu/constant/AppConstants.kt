/*
 * Two distinct bit flags, 1 and 2, so both can be OR-combined.
 */
package com.priralio.tanshu.constant

object AppConstants {
    /**
     * 登录成功
     */
    const val LOGIN_SUCCESS = 1

    /**
     * 通知成功
     */
    const val NOTIFICATION_SUCCESS = 1 shl 1
}
