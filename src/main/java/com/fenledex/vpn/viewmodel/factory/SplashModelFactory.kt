/*
 * Lets a ViewModelProvider build a SplashModel from the activity and the connect, ads and config
 * repositories given to this factory, passed to its constructor in that order.
 */
package com.fenledex.vpn.viewmodel.factory

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.viewmodel.SplashModel

class SplashModelFactory(
    private val context: Activity,
    private val connectRepository: ConnectRepository,
    private val adsRepository: AdsRepository,
    private val configRepository: ConfigRepository
) : ViewModelProvider.Factory {

    /**
     * Every call builds a fresh SplashModel whatever modelClass names, so ask this factory for
     * SplashModel only.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SplashModel(context, connectRepository, adsRepository, configRepository) as T
}
