/*
 * Builds a fresh ViewModel factory on each call and wires it with repositories from
 * RepositoryProvider. The activity goes to the factory, while the ads and config repositories get
 * the application context.
 */
package com.fenledex.vpn.viewmodel

import android.app.Activity
import com.fenledex.vpn.App
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.viewmodel.factory.HomeModelFactory
import com.fenledex.vpn.viewmodel.factory.SplashModelFactory

object CustomViewModelProvider {



    fun providerHomeModel(context: Activity):HomeModelFactory{
      return  HomeModelFactory(
          context,
          RepositoryProvider.providerConnectInfoRepository(),
          RepositoryProvider.providerAdsRepository(App.applicationContext)
      )
    }

    /**
     * The splash factory gets a config repository on top of the two that the home factory gets.
     * The arguments are passed in the order activity, connect, ads, config.
     */
    fun providerSplashModel(context: Activity):SplashModelFactory{
        return  SplashModelFactory(
            context,
            RepositoryProvider.providerConnectInfoRepository(),
            RepositoryProvider.providerAdsRepository(App.applicationContext),
            RepositoryProvider.providerConfigRepository(App.applicationContext)
        )
    }
}
