/*
 * Sets up the app's main screen: on create it marks the first run, imports a CA certificate
 * bundled in the assets into the strongSwan local certificate store, and then loads the trusted
 * certificates on a background thread. On resume it records, once, the time of the first visit in
 * a shared MMKV store. The back key notifies the home fragment by broadcast if a connection is
 * still in progress, then exits. Every activity started from here gets the same randomly chosen
 * enter animation.
 */
package com.fenledex.vpn.ui.activity

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.api.BackHandledInterface
import com.fenledex.vpn.ui.fragment.main.HomeFragment
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.Utils
import com.tencent.mmkv.MMKV
import java.io.BufferedInputStream
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Calendar
import org.strongswan.android.logic.TrustedCertificateManager

class MainActivity : SubBaseActivity(), BackHandledInterface {

    var fragment: HomeFragment? = null
    private val subInfo: HashMap<String, Boolean> = HashMap()
    var anims = intArrayOf(
        R.anim.slide_up, R.anim.slide_down, R.anim.slide_left, R.anim.slide_right
    )
    // Index into anims of the transition used when starting activities
    var animIndex = (Math.random() * 3).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.firstRun = true
        setContentView(R.layout.main_activity)
        // The import runs synchronously and resets the trusted certificate manager before the load
        // task is queued, so the load runs after the reset.
        importCertificate()
        LoadCertificatesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        Utils.checkIsIron()
    }

    override fun onResume() {

        super.onResume()
        // MULTI_PROCESS_MODE lets other processes of the app read the same store.
        val store = MMKV.mmkvWithID("vpn_settings", MMKV.MULTI_PROCESS_MODE)
        val currentTimeMillis = Calendar.getInstance().timeInMillis
        val saveTimeInMillis = store.decodeLong("save_time_in_millis", 0)
        // decodeLong returns the default 0 only while the key is absent, so the first recorded
        // time is never overwritten.
        if (saveTimeInMillis == 0L) {
            store.encode("save_time_in_millis", currentTimeMillis)
        }

    }

    override fun setSelectedFragment(selectedFragment: HomeFragment?) {
        fragment = selectedFragment
    }

    private fun importCertificate() {
        // A null result means the asset could not be parsed, and nothing is stored.
        val ca = parseCertificate() ?: return
        storeCertificate(ca)
    }

    private fun storeCertificate(ca: X509Certificate): Boolean {
        var success = false
        try {
            val store = KeyStore.getInstance("LocalCertificateStore")
            store.load(null, null)

            store.setCertificateEntry(null, ca)             //ca证书

            // Resetting the manager makes its next load read the stores again, including the
            // certificate just added.
            TrustedCertificateManager.getInstance().reset()
            success = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return success
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun parseCertificate(): X509Certificate? {
        // FileNotFoundException is caught below, but any other IOException from opening the asset
        // propagates to onCreate.
        val `is` = BufferedInputStream(assets.open("ca"))
        try {
            val factory = CertificateFactory.getInstance("X.509")
            return factory.generateCertificate(`is`) as X509Certificate

        } catch (e: CertificateException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    override fun exit() {
        super.exit()
        App.canShowSpAd = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // After exiting, the key is still passed to super.onKeyDown, so default back handling also
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (App.connection_status == GlobalContent.ConnectStatus.CONNECTING) {
                val intent = Intent("home_fragment_broadcast")
                // broadcast_type 1 is the value the receiver of home_fragment_broadcast checks for
                // this case.
                intent.putExtra("broadcast_type", 1)
                sendBroadcast(intent)
            }
            exit()
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Every activity started from here uses the same enter animation anims[animIndex], with
        // slide_no for the outgoing screen.
        overridePendingTransition(anims[animIndex], R.anim.slide_no)
    }

    inner class LoadCertificatesTask : AsyncTask<Void?, Void?, TrustedCertificateManager>() {

        /**
         * The returned manager is not used, because the task defines no onPostExecute; the call
         * exists for its loading side effect.
         */
        override fun doInBackground(vararg params: Void?): TrustedCertificateManager {

            return TrustedCertificateManager.getInstance().load()
        }
    }
}
