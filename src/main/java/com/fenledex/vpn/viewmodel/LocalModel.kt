/*
 * A ViewModel built on connect, ads and config repositories, which also declares a listener
 * interface for ad loading.
 */
package com.fenledex.vpn.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository

class LocalModel(
    private val context: Context,
    private val connectRepository: ConnectRepository,
    private val adsRepository: AdsRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {

    companion object {
        /**
         * Lives in the companion, so every LocalModel sees one shared value. It starts as
         * "00:00:00" and is separate from ConnectReportModel.connectTimes.
         */
        var connectTimes = "00:00:00"
    }
    interface LoadAdListener{
        fun onfinish()

        fun onFailed()
    }


}
