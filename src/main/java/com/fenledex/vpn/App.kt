package com.fenledex.vpn

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.data.MemoryCache
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.GlobalContent
import com.tencent.mmkv.MMKV
import org.strongswan.android.security.LocalCertificateKeyStoreProvider
import java.security.Security

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // MMKV first: the device id and every setting below are kept in it.
        MMKV.initialize(this)
        App.applicationContext = this
        device_id = GetSomeUniqueKeys.getUniqueId(this)
        // the day/night choice of the home screen's switch (HomeFragment.switchDarkMode)
        if (MMKV.mmkvWithID("vpn_settings").decodeInt("dark_mode", 1) == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        // The "LocalCertificateStore" KeyStore that MainActivity writes the CA into.
        Security.addProvider(LocalCertificateKeyStoreProvider())
    }

    companion object {
        lateinit var applicationContext: Context

        /** Memory cache of the loaded ads, created on first use by AdsMemoryCache. */
        @JvmField
        var sLocalCache: MemoryCache<AdsCacheData.AdCachePosition, AdsMemoryCache.Value>? = null

        @JvmField
        var connection_status = GlobalContent.ConnectStatus.DISCONNECTED

        /** Protocol chosen on the home screen (0 = auto), asked of the server with the node's config. */
        @JvmField
        var agreement = 0

        /** True from MainActivity's start until a node is chosen: no connection report then. */
        @JvmField
        var firstRun = false

        @JvmField
        var vpnProcessIsStart = false

        @JvmField
        var device_id = ""

        @JvmField
        var canShowSpAd = true

        /** In auto mode, set while the OpenVPN engine carries the connection. */
        @JvmField
        var autoStatusIsOp = false

        /** Set while the screens are recreated for a day/night switch: no connection report then. */
        @JvmField
        var switchNightMode = false
    }
}
