package com.fenledex.vpn.api

/**
 * Result of the start-up node list request (SplashModel.initAppConfig).
 */
interface onInitAppConfigFinish {
    fun onFinish(status: STATUS)

    enum class STATUS {
        SUCCESS, ERROR
    }
}
