/*
 * Lets a ViewModelProvider build a HomeModel from the activity, ConnectRepository and
 * AdsRepository given to this factory, which the default factory could not pass in.
 */
package com.fenledex.vpn.viewmodel.factory

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.viewmodel.HomeModel

class HomeModelFactory(
    private val context: Activity,
    private val connectRepository: ConnectRepository,
    private val adsRepository: AdsRepository
) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always builds a HomeModel, so ask this factory for HomeModel only.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        HomeModel(context, connectRepository, adsRepository) as T
}
