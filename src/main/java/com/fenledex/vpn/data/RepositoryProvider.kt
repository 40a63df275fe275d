/*
 * Gives callers one entry point to the connect, ads and config repositories; each call returns
 * that class's getInstance singleton, so repeated calls share one object.
 */
package com.fenledex.vpn.data

import android.content.Context
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository

/**
 * Hands out the repository singletons.
 */
object RepositoryProvider {
    fun providerConnectInfoRepository(): ConnectRepository = ConnectRepository.getInstance()

    fun providerAdsRepository(context: Context): AdsRepository = AdsRepository.getInstance(context)

    fun providerConfigRepository(context: Context): ConfigRepository = ConfigRepository.getInstance(context)
}
