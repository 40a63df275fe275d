/*
 * A ViewModel holding connect and config repositories, whose companion keeps a connection-time
 * string shared by every instance.
 */
package com.fenledex.vpn.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository

class ConnectReportModel(
    private val context: Context,
    private val connectRepository: ConnectRepository,
    private val configRepository: ConfigRepository
) : ViewModel() {


    companion object {
        var connectTimes : String = "00:00:00"
    }
}
