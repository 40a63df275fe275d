/*
 * Drives the home screen's connect button through three states kept in App.connection_status:
 * connect asks HomeModel for a config, startEngine hands it to OpenVPN or strongSwan, and the
 * engines' observed states end the attempt as connected or failed. The engine and attempt fields
 * live in the companion, so a recreated fragment keeps them, and they let late config answers and
 * another engine's events be dropped. A main-thread Handler counts the connected seconds and is
 * started and stopped by HomeModel's broadcasts. The receiver, the strongSwan binding, EventBus
 * and the ad listeners are registered in onCreate and released in onDestroy, so the two must stay
 * paired.
 */
package com.fenledex.vpn.ui.fragment.main

import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.adapter.AdsGetConfigStatus
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.AdLoadListener
import com.fenledex.vpn.api.AdsConfigListener
import com.fenledex.vpn.api.BackHandledInterface
import com.fenledex.vpn.api.TKInfoListenerInterface
import com.fenledex.vpn.api.onDecodeFileFinish
import com.fenledex.vpn.api.onInitAppConfigFinish
import com.fenledex.vpn.api.onUpDateConnectStatus
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.databinding.HomeFragmentBinding
import com.fenledex.vpn.ui.activity.AboutActivity
import com.fenledex.vpn.ui.activity.ChooseActivity
import com.fenledex.vpn.ui.activity.FeedBackActivity
import com.fenledex.vpn.ui.activity.LocalsActivity
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.ui.activity.SplashActivity
import com.fenledex.vpn.ui.activity.SubActivity
import com.fenledex.vpn.ui.adview.NativeTemplateStyle
import com.fenledex.vpn.ui.adview.TemplateView
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.Utils
import com.fenledex.vpn.viewmodel.CustomViewModelProvider
import com.fenledex.vpn.viewmodel.HomeModel
import com.fenledex.vpn.viewmodel.SplashModel
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNService
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.strongswan.android.logic.VpnStateService

/**
 * The home screen: the chosen node, the protocol, connect and disconnect through HomeModel and the
 * engine that the server's config names (protocol 1 OpenVPN, 2 strongSwan), the connection timer,
 * the home ads and the ways to the other screens. On its first creation it runs the start-up
 * requests and shows SplashActivity over itself.
 */
class HomeFragment : Fragment(), AdLoadListener, AdsConfigListener {

    /**
     * Companion fields live as long as the process, so a fragment recreated by a night-mode switch
     * sees the same engine and attempt number as the one it replaces.
     */
    companion object {
        /** True once the home screen's ad slot holds an ad; HomeModel then offers no native ad. */
        var bannerAdShowed = false

        /** Connection reports to the server (upDateConnectStatus): connected, disconnected, failed. */
        private const val STATUS_CONNECTED = 1
        private const val STATUS_DISCONNECTED = 2
        private const val STATUS_FAILED = 3
        /**
         * The values of engine. 1 and 2 are also the type that the config answer carries, so
         * startEngine can switch on that type directly.
         */
        private const val ENGINE_NONE = 0
        private const val ENGINE_OPENVPN = 1
        private const val ENGINE_STRONGSWAN = 2
        /**
         * The request code used when ChooseActivity is started. The chosen node itself is picked
         * up in onMessageEvent.
         */
        const val REQUEST_CHOOSE = 273
        /** HomeModel.updateNotification's notification id. */
        const val NOTIFICATION_ID = 10001

        /** The engine carrying the current connection (ENGINE_*); like the status, it outlives a recreated screen. */
        private var engine = ENGINE_NONE
        /** Numbers the connection attempts, so the config answer of an abandoned attempt is dropped. */
        private var attempt = 0
    }

    private lateinit var binding: HomeFragmentBinding
    private lateinit var homeModel: HomeModel
    /**
     * A shared loader. This fragment asks it for fresh banner, interstitial and native ads after
     * shows and once the ad config is ready.
     */
    private val adLoader = AdLoader.getInstance()
    /**
     * Set only while the strongSwan state service is bound and returned a
     * VpnStateService.LocalBinder. startEngine fails the attempt when it is null, and stopEngine
     * then skips the disconnect.
     */
    private var swService: VpnStateService? = null
    /** The context the receiver and the engine binding are registered with. */
    private lateinit var appContext: Context
    /**
     * The connecting arrows' animators, kept so that showStatus and onDestroyView can cancel them
     * before a new state is drawn or the view goes.
     */
    private val arrowAnimators = ArrayList<ObjectAnimator>()
    /**
     * The callback for upDateConnectStatus reports whose completion needs no reaction.
     */
    private val noReport = object : onUpDateConnectStatus {
        override fun upDateFinish() {}
    }

    /**
     * Bound to the main looper, so tick updates the binding and AdsCacheData from the UI thread.
     */
    private val timeHandler = Handler(Looper.getMainLooper())

    /** One second of the connection: the time texts, the model, and the report screen's broadcast. */
    private val tick = object : Runnable {
        override fun run() {
            // The stop flag is checked every second, so setting timerTaskStop ends the chain at
            // the next tick without removeCallbacks.
            if (AdsCacheData.timerTaskStop) return
            // The counter is kept in AdsCacheData, not in the fragment, so a recreated screen goes
            // on from the same number.
            AdsCacheData.LongCountDown++
            setCountDown(AdsCacheData.LongCountDown)
            // The connection report screen listens for this broadcast to refresh its own time
            // display.
            App.applicationContext.sendBroadcast(Intent("fast_pro_connect_time_broadcast"))
            // Reposting itself gives a one-second chain. It ends only when removeCallbacks(tick)
            // runs or timerTaskStop is set.
            timeHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Registered on appContext in onCreate and removed in onDestroy, so it hears these actions for
     * the fragment's whole life, whether or not a view exists.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // HomeModel.startConnectTimer: the timer starts from zero
                "update_connect_info_broadcast" -> {
                    // Removing the old chain first keeps a repeated start from running two chains,
                    // which would count two seconds for every real one.
                    timeHandler.removeCallbacks(tick)
                    AdsCacheData.timerTaskStop = false
                    AdsCacheData.LongCountDown = 0
                    setCountDown(0)
                    // The first tick comes one second after the reset, so the display goes
                    // 00:00:00 then 00:00:01.
                    timeHandler.postDelayed(tick, 1000)
                }
                // HomeModel.stopConnectTimer
                "connect_stop" -> timeHandler.removeCallbacks(tick)
                // MainActivity's back key while connecting
                "home_fragment_broadcast" ->
                    if (intent.getIntExtra("broadcast_type", 0) == 1 &&
                        App.connection_status == GlobalContent.ConnectStatus.CONNECTING
                    ) cancelConnect()
                // ChooseActivity's refresh dialog: disconnect so the speed test can run
                "home_fragment_broadcast_stop" ->
                    if (App.connection_status != GlobalContent.ConnectStatus.DISCONNECTED) stopQuietly()
            }
        }
    }

    /**
     * Fills swService when the strongSwan state service binds and clears it when the service goes
     * away.
     */
    private val swConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // no binder when the host runs no services (Robolectric without a bound service set up)
            val vpnStateService = (service as? VpnStateService.LocalBinder)?.service ?: return
            swService = vpnStateService
            // The model gets the service and is registered for its state changes, which reach this
            // fragment through onSWStatueChange. onDestroy unregisters the same listener.
            homeModel.setSWServiceInstens(vpnStateService)
            vpnStateService.registerListener(homeModel)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // A lost service leaves swService null. A later strongSwan connect then fails with
            // NO_ENGINE_SERVICE.
            swService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as? BackHandledInterface)?.setSelectedFragment(this)
        // The model is scoped to this fragment, and CustomViewModelProvider's factory is handed
        // the activity to build it.
        homeModel = ViewModelProvider(this, CustomViewModelProvider.providerHomeModel(requireActivity()))
            .get(HomeModel::class.java)
        // After a recreation (night mode) the kept model still holds the old activity.
        homeModel.context = requireActivity()
        // Paired with homeModel.destroyOP in onDestroy.
        homeModel.initCoreOP()
        // The application context outlives the fragment. The same object must be used to
        // unregister and unbind in onDestroy.
        appContext = requireContext().applicationContext
        // BIND_AUTO_CREATE starts the state service if it is not running. The binding completes
        // later through swConnection, so swService can still be null when the first connect runs.
        appContext.bindService(Intent(appContext, VpnStateService::class.java), swConnection, Context.BIND_AUTO_CREATE)
        appContext.registerReceiver(receiver, IntentFilter().apply {
            addAction("update_connect_info_broadcast")
            addAction("connect_stop")
            addAction("home_fragment_broadcast")
            addAction("home_fragment_broadcast_stop")
        })
        // EventBus delivers MessageEvent here, and AdsStatus and AdsGetConfigStatus call the two
        // onStateChange overloads. All three are removed in onDestroy.
        EventBus.getDefault().register(this)
        AdsStatus.addStateListener(this)
        AdsGetConfigStatus.addStateListener(this)
        if (App.connection_status == GlobalContent.ConnectStatus.CONNECTED) {
            // a recreated screen keeps counting the running connection
            timeHandler.postDelayed(tick, 1000)
        }
        // Runs only on a fresh creation, not when the fragment is restored from saved state, so a
        // recreation does not repeat the start-up requests or the splash.
        if (savedInstanceState == null) {
            // The splash opens only on the app's first run. onResume clears App.firstRun once the
            // home screen shows.
            if (App.firstRun) startActivity(Intent(requireContext(), SplashActivity::class.java))
            startUp()
        }
    }

    /** The start-up requests: token, config and node list, install upload, ad config. */
    private fun startUp() {
        // The requests run side by side without waiting for one another: the token, the app config
        // with its node list, the install upload and the ad config.
        val configRepository = RepositoryProvider.providerConfigRepository(App.applicationContext)
        configRepository.getToken(object : TKInfoListenerInterface {
            override fun getTKInfo(tkInfo: String?) {
                // A null token leaves the stored token unchanged.
                if (tkInfo != null) GetSomeUniqueKeys.token = tkInfo
            }
        })
        // SplashModel is scoped to this fragment and used here only for the start-up calls.
        val splashModel = ViewModelProvider(this, CustomViewModelProvider.providerSplashModel(requireActivity()))
            .get(SplashModel::class.java)
        splashModel.initAppConfig(object : onInitAppConfigFinish {
            override fun onFinish(status: onInitAppConfigFinish.STATUS) {
                // The answer can arrive after the fragment has left MainActivity; it is then
                // dropped. runOnUiThread moves the rest onto the main thread.
                val host = activity as? MainActivity ?: return
                host.runOnUiThread {
                    if (status == onInitAppConfigFinish.STATUS.SUCCESS) {
                        // The view can be gone if the answer comes after onDestroyView, and
                        // showNode uses the binding.
                        if (view != null) showNode()
                        // Peer info is synced only while disconnected, as onResume does.
                        if (App.connection_status == GlobalContent.ConnectStatus.DISCONNECTED) homeModel.sycPeerInfo()
                    } else {
                        // Any status other than SUCCESS shows SplashModel's error dialog on the
                        // host activity.
                        splashModel.showErrorDialog(host)
                    }
                }
            }
        })
        splashModel.uploadInfo()
        configRepository.getAdsConfig()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = HomeFragmentBinding.inflate(inflater, container, false)
        // Lets the layout's binding expressions follow the model's LiveData for as long as the
        // view lives.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.setModel(homeModel)
        binding.setActivity(requireActivity())
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initClick()
        // Restores the highlight for the protocol chosen earlier, which App.agreement keeps across
        // screens.
        selectProtocol(App.agreement)
        // Every status change, from setStatus or from the model, redraws the button, texts and
        // animations.
        homeModel.connectStatus.observe(viewLifecycleOwner) { showStatus(it) }
        homeModel.onOPStatueChange().observe(viewLifecycleOwner) { state ->
            if (engine != ENGINE_OPENVPN) return@observe
            // Only CONNECTED and AUTH_FAILED act. AUTH_FAILED counts only while connecting, so a
            // late failure after a cancel changes nothing.
            if (state == "CONNECTED") onEngineConnected()
            else if (state == "AUTH_FAILED" && App.connection_status == GlobalContent.ConnectStatus.CONNECTING) engineFailed(state)
        }
        homeModel.onSWStatueChange().observe(viewLifecycleOwner) { state ->
            if (engine != ENGINE_STRONGSWAN) return@observe
            // Without a bound service the error is taken as NO_ERROR, so a DISABLED state cannot
            // count as a failure.
            val error = swService?.errorState ?: VpnStateService.ErrorState.NO_ERROR
            // strongSwan reports failure as DISABLED with an error state. DISABLED with NO_ERROR
            // is a normal stop and is ignored.
            if (state == VpnStateService.State.CONNECTED) onEngineConnected()
            else if (state == VpnStateService.State.DISABLED && error != VpnStateService.ErrorState.NO_ERROR &&
                App.connection_status == GlobalContent.ConnectStatus.CONNECTING
            ) engineFailed(error.name)
        }
        homeModel.onConnectStatue()
        // Fills the ad slot from an ad already cached. Ads loaded later reach showHomeAd again
        // through onStateChange.
        showHomeAd()
    }

    override fun onResume() {
        super.onResume()
        // the home screen shows: the start-up run and a night-mode switch are over, reports may open
        App.firstRun = false
        App.switchNightMode = false
        // The node may have been changed on another screen, so it is redrawn each time this screen
        // returns.
        showNode()
        if (App.connection_status == GlobalContent.ConnectStatus.DISCONNECTED) homeModel.sycPeerInfo()
    }

    private fun initClick() {
        // One button acts by status: it connects when disconnected, disconnects when connected and
        // cancels while connecting.
        binding.ivMainConnect.setOnClickListener {
            when (App.connection_status) {
                GlobalContent.ConnectStatus.DISCONNECTED -> connect()
                GlobalContent.ConnectStatus.CONNECTED -> disconnect()
                GlobalContent.ConnectStatus.CONNECTING -> cancelConnect()
            }
        }
        binding.btnMainConnect.setOnClickListener { cancelConnect() }
        // These indices must match the list order in selectProtocol.
        binding.tvAuto.setOnClickListener { selectProtocol(0) }
        binding.tvTcp.setOnClickListener { selectProtocol(1) }
        binding.tvUdp1.setOnClickListener { selectProtocol(2) }
        binding.tvUdp2.setOnClickListener { selectProtocol(3) }
        binding.tvIke.setOnClickListener { selectProtocol(4) }
        binding.llChangeProxy.setOnClickListener {
            // The chosen node comes back as a MessageEvent to onMessageEvent, not as an activity
            // result.
            startActivityForResult(Intent(requireContext(), ChooseActivity::class.java), REQUEST_CHOOSE)
        }
        binding.ivMainFeedback.setOnClickListener { open(FeedBackActivity::class.java) }
        binding.ivMainLocal.setOnClickListener { open(LocalsActivity::class.java) }
        binding.ivMainVip.setOnClickListener { open(SubActivity::class.java) }
        binding.tvVip.setOnClickListener { open(SubActivity::class.java) }
        binding.flSub.setOnClickListener { open(SubActivity::class.java) }
        binding.ivMainMenu.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }
        binding.navigationView.findViewById<TextView>(R.id.tv_nav_about).setOnClickListener {
            binding.drawerLayout.closeDrawers()
            open(AboutActivity::class.java)
        }
        binding.ivMainDark.setOnClickListener { switchDarkMode() }
    }

    /** Through the activity, so MainActivity's screen transition applies. */
    private fun open(screen: Class<*>) {
        requireActivity().startActivity(Intent(requireContext(), screen))
    }

    /** 0 auto, 1 TCP, 2 UDP 1, 3 UDP 2, 4 IKEv2: the protocol the next connection asks for. */
    private fun selectProtocol(agreement: Int) {
        // connect reads App.agreement when it asks the server for the config.
        App.agreement = agreement
        // Only the view whose index equals the protocol is highlighted; for example, agreement 2
        // highlights tvUdp1, the third entry.
        listOf(binding.tvAuto, binding.tvTcp, binding.tvUdp1, binding.tvUdp2, binding.tvIke).forEachIndexed { i, v ->
            v.setBackgroundResource(if (i == agreement) R.drawable.bg_protocol_selected else R.drawable.bg_protocol_normal)
        }
    }

    /** Dark mode ("vpn_settings" dark_mode: 1 light, 2 dark); the screens are recreated. */
    private fun switchDarkMode() {
        val settings = MMKV.mmkvWithID("vpn_settings")
        // Any stored value other than 2, the default 1 included, counts as light, so the first tap
        // turns dark mode on.
        val dark = settings.decodeInt("dark_mode", 1) != 2
        settings.encode("dark_mode", if (dark) 2 else 1)
        // Set before the switch so the recreated screens know the restart came from the theme
        // change. onResume clears it again.
        App.switchNightMode = true
        // Changing the default night mode recreates the started activities, this fragment's host
        // among them.
        AppCompatDelegate.setDefaultNightMode(
            if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    /** The chosen node ("connection_data"): its name and flag. */
    private fun showNode() {
        val node = MMKV.mmkvWithID("connection_data")
        val city = node.decodeString("city", "")
        // An empty or missing city shows the no-node text.
        binding.tvCity.text = if (city.isNullOrEmpty()) getString(R.string.string_no_node) else city
        // Without a stored image the flag already shown is left as it is.
        node.decodeString("image", null)?.let { homeModel.loadIcon(binding.ivCityIcon, it) }
    }

    private fun showStatus(status: GlobalContent.ConnectStatus) {
        // Each state change first cancels the arrow animators and puts the arrows back in place,
        // so only CONNECTING leaves them moving.
        arrowAnimators.forEach { it.cancel() }
        arrowAnimators.clear()
        binding.ivMainConnectIconTop.translationY = 0f
        binding.ivMainConnectIconBottom.translationY = 0f
        when (status) {
            GlobalContent.ConnectStatus.DISCONNECTED -> {
                binding.ivMainConnect.setBackgroundResource(R.drawable.bg_connect_off)
                binding.tvMessage.setText(R.string.string_status_disconnected)
                binding.tvConnectMessage.setText(R.string.string_tap_to_connect)
                binding.rbAmi.stopRippleAnimation()
            }
            GlobalContent.ConnectStatus.CONNECTING -> {
                binding.ivMainConnect.setBackgroundResource(R.drawable.bg_connect_connecting)
                binding.tvMessage.setText(R.string.string_status_connecting)
                binding.tvConnectMessage.setText(R.string.string_please_wait)
                binding.rbAmi.startRippleAnimation()
                arrowAnimators.add(homeModel.animUp(binding.ivMainConnectIconTop))
                arrowAnimators.add(homeModel.animDown(binding.ivMainConnectIconBottom))
            }
            GlobalContent.ConnectStatus.CONNECTED -> {
                binding.ivMainConnect.setBackgroundResource(R.drawable.bg_connect_on)
                binding.tvMessage.setText(R.string.string_status_connected)
                binding.tvConnectMessage.setText(R.string.string_tap_to_disconnect)
                binding.rbAmi.stopRippleAnimation()
            }
        }
    }

    private fun setStatus(status: GlobalContent.ConnectStatus) {
        // The status is written first, and then the model and the buttons follow: the main button
        // is enabled unless connecting, and the cancel button shows only while connecting.
        App.connection_status = status
        homeModel.onConnectStatue()
        homeModel.setButtonStatue(status != GlobalContent.ConnectStatus.CONNECTING)
        homeModel.showCancelButton(status == GlobalContent.ConnectStatus.CONNECTING)
    }

    private fun setCountDown(seconds: Long) {
        AdsCacheData.StringCountDown =
            String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        // The report screen reads its own copy of the time text.
        AdsCacheData.StringCountDownForReport = AdsCacheData.StringCountDown
        homeModel.setConnectTime()
    }

    /** Asks the server for the node's config for the chosen protocol; a blocked user gets the block dialog. */
    private fun connect() {
        // A blocked user is stopped before any state changes, so the button stays disconnected.
        if (Utils.checkIsIron()) {
            homeModel.showErrorDialog()
            return
        }
        // The attempt number is captured so that the callback can tell whether it still belongs to
        // the current attempt. A cancel, a stop and a new connect all raise the counter.
        val thisAttempt = ++attempt
        engine = ENGINE_NONE
        // The traffic counters start from zero for each new connection.
        AdsCacheData.upload = 0L
        AdsCacheData.download = 0L
        setStatus(GlobalContent.ConnectStatus.CONNECTING)
        homeModel.getDecodeFileFromServer(App.agreement, object : onDecodeFileFinish {
            override fun onFinish(type: Int?, file: String?, status: onDecodeFileFinish.STATUS) {
                // A null activity means the fragment has left its host, and the answer is then
                // dropped.
                activity?.runOnUiThread {
                    // only the first answer of the current attempt counts
                    if (thisAttempt != attempt || engine != ENGINE_NONE ||
                        App.connection_status != GlobalContent.ConnectStatus.CONNECTING
                    ) return@runOnUiThread
                    // A success without a file counts as FILENULLERROR; for example, SUCCESS with
                    // a null file goes to configFailed(FILENULLERROR).
                    if (status == onDecodeFileFinish.STATUS.SUCCESS && file != null) startEngine(type, file)
                    else configFailed(if (status == onDecodeFileFinish.STATUS.SUCCESS) onDecodeFileFinish.STATUS.FILENULLERROR else status)
                }
            }
        })
    }

    private fun startEngine(type: Int?, file: String) {
        val context = App.applicationContext
        when (type) {
            ENGINE_OPENVPN -> {
                engine = ENGINE_OPENVPN
                App.autoStatusIsOp = true
                homeModel.vpnProcessIsStart(true)
                // OpenVPN receives the config text as an intent extra. Its result arrives through
                // onOPStatueChange, which onViewCreated observes.
                context.startService(Intent(context, OpenVPNService::class.java).putExtra(OpenVPNService.EXTRA_CONFIG, file))
            }
            ENGINE_STRONGSWAN -> {
                // With no bound strongSwan service the attempt fails at once with reason
                // NO_ENGINE_SERVICE, before engine is set.
                val service = swService ?: return engineFailed("NO_ENGINE_SERVICE")
                engine = ENGINE_STRONGSWAN
                App.autoStatusIsOp = false
                homeModel.vpnProcessIsStart(true)
                // The config text goes to the bound service. Its result arrives through
                // onSWStatueChange.
                service.connect(file)
            }
            else -> engineFailed("UNKNOWN_PROTOCOL_$type")
        }
    }

    private fun stopEngine() {
        val context = App.applicationContext
        // Only the engine this fragment started is stopped. With ENGINE_NONE, for example during a
        // config request, no service is touched.
        when (engine) {
            ENGINE_OPENVPN -> context.startService(
                Intent(context, OpenVPNService::class.java).setAction(OpenVPNService.DISCONNECT_VPN)
            )
            ENGINE_STRONGSWAN -> swService?.disconnect()
        }
        // Cleared after the stop, so the observers ignore any later events from the stopped
        // engine.
        engine = ENGINE_NONE
        homeModel.vpnProcessIsStart(false)
    }

    private fun onEngineConnected() {
        // Only a connect in progress can become connected. A repeated CONNECTED event finds the
        // status already CONNECTED and returns.
        if (App.connection_status != GlobalContent.ConnectStatus.CONNECTING) return
        setStatus(GlobalContent.ConnectStatus.CONNECTED)
        val node = MMKV.mmkvWithID("connection_data")
        // the report and the location screen show the connected server's address
        node.encode("server_ip", node.decodeString("ip", "NULL"))
        // The model's start broadcast reaches the receiver, which resets the counter and starts
        // tick.
        homeModel.startConnectTimer()
        homeModel.updateNotification(node.decodeString("city", ""), getString(R.string.string_notification_connected))
        // Reported only after the state is CONNECTED, so stopQuietly later sends the matching
        // disconnect report.
        homeModel.upDateConnectStatus(STATUS_CONNECTED, noReport)
        // Shows the connect ad without the report. A new interstitial is then loaded so the next
        // show has one ready.
        homeModel.showAd(this, AdsCacheData.Position.CONNECTAD, showCRA = false)
        adLoader.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD)
    }

    /** The config could not be had (LINKERROR, BUSYERROR, JSONERROR, FILENULLERROR): the error screen. */
    private fun configFailed(status: onDecodeFileFinish.STATUS) {
        // No engine was started yet, so there is nothing to stop, only the status to reset.
        setStatus(GlobalContent.ConnectStatus.DISCONNECTED)
        // the repository reports a busy node itself
        if (status != onDecodeFileFinish.STATUS.BUSYERROR) homeModel.upDateConnectStatus(STATUS_FAILED, status.name, noReport)
        homeModel.showConnectErrorDialog(status.name)
    }

    /** The engine could not connect: the report, show type 2. */
    private fun engineFailed(reason: String) {
        // The engine is stopped first and engine cleared, so its later events cannot reach the
        // observers again.
        stopEngine()
        setStatus(GlobalContent.ConnectStatus.DISCONNECTED)
        homeModel.upDateConnectStatus(STATUS_FAILED, reason, noReport)
        // Only the report screen opens, as type 2, with no ad shown.
        homeModel.showAd(this, AdsCacheData.Position.CONNECTAD, showAd = false, showCRA = true, showCRAType = 2)
    }

    /** Cancel while connecting: the report, show type 1. */
    private fun cancelConnect() {
        // Raising attempt makes a config answer still on its way be dropped.
        attempt++
        stopEngine()
        setStatus(GlobalContent.ConnectStatus.DISCONNECTED)
        // Only the report screen opens, as type 1, with no ad shown.
        homeModel.showAd(this, AdsCacheData.Position.DISCONNECTAD, showAd = false, showCRA = true, showCRAType = 1)
    }

    /** Disconnect: the report (show type 0) with the disconnect interstitial. */
    private fun disconnect() {
        // stopQuietly reports the disconnect while the status is still CONNECTED; then the report
        // screen opens with the ad.
        stopQuietly()
        homeModel.showAd(this, AdsCacheData.Position.DISCONNECTAD, showCRA = true, showCRAType = 0)
        adLoader.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD)
    }

    /** Ends the connection or the attempt without the report screen: engine, timer, notification. */
    private fun stopQuietly() {
        // Only a real connection is reported as disconnected; an abandoned attempt is not
        // reported.
        if (App.connection_status == GlobalContent.ConnectStatus.CONNECTED) {
            homeModel.upDateConnectStatus(STATUS_DISCONNECTED, noReport)
        }
        // Raising attempt drops any config answer that is still pending, as cancelConnect does.
        attempt++
        stopEngine()
        // The model's stop broadcast makes the receiver remove tick.
        homeModel.stopConnectTimer()
        (App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        // The status goes to DISCONNECTED last, after the report and the engine stop have read the
        // old state.
        setStatus(GlobalContent.ConnectStatus.DISCONNECTED)
    }

    /**
     * ChooseActivity (or a report's retry) finished: a node chosen while connected waits in
     * "connection_data_cache" and replaces the current one; with flag set the app (re)connects.
     * BACKAD: the back interstitial.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (event.clazz == ChooseActivity::class.java) {
            // the old connection ends (and is reported) before the new node takes its place
            if (event.flag && App.connection_status != GlobalContent.ConnectStatus.DISCONNECTED) stopQuietly()
            val cache = MMKV.mmkvWithID("connection_data_cache")
            // The id key marks a node waiting in the cache. Without it the current node is kept.
            if (cache.containsKey("id")) {
                val node = MMKV.mmkvWithID("connection_data")
                // The string fields are copied one by one; a field missing from the cache is
                // written as null.
                for (key in arrayOf("id", "server_id", "link_wg", "link_op", "city", "country", "image", "service_id", "ip", "active")) {
                    node.encode(key, cache.decodeString(key))
                }
                // The int fields are copied only when present, so a missing one keeps its old
                // value.
                for (key in arrayOf("ping", "index_group", "index_child")) {
                    if (cache.containsKey(key)) node.encode(key, cache.decodeInt(key))
                }
                // Cleared so the same cached node is not applied a second time.
                cache.clearAll()
            }
            // The view can be gone when the event comes, and showNode uses the binding.
            if (view != null) showNode()
            // connect runs after the node is in place, so the config request is for the new node.
            if (event.flag) connect()
        } else if (event.position == AdsCacheData.Position.BACKAD && event.flag) {
            // The back interstitial shows only when the event's flag is set, with no report.
            homeModel.showAd(this, AdsCacheData.Position.BACKAD, showCRA = false)
        }
    }

    /** The ad config is ready: load the home's banner, the next interstitial and a native ad. */
    override fun onStateChange(state: AdsConfigListener.State) {
        // The three ad types are loaded only once the ad config has finished; other states are
        // ignored.
        if (state == AdsConfigListener.State.FINISH) {
            adLoader.loadAdByType(AdsCacheData.AdType.BANNERAD)
            adLoader.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD)
            adLoader.loadAdByType(AdsCacheData.AdType.NATIVEAD)
        }
    }

    override fun onStateChange(
        state: AdLoadListener.State,
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        // Only banner and native loads concern the home slot. Without a view the ad stays cached
        // until onViewCreated calls showHomeAd.
        if (state == AdLoadListener.State.LOADED && view != null &&
            (type == AdsCacheData.AdType.BANNERAD || type == AdsCacheData.AdType.NATIVEAD)
        ) showHomeAd()
    }

    /** The home's ad slot: the banner, else a native ad in the short template. */
    private fun showHomeAd() {
        // The slot is filled at most once per view. onDestroyView clears the flag.
        if (bannerAdShowed) return
        // A ready banner takes the slot first, and a native ad is used only when there is none.
        val banner = homeModel.showAdForBannerAdMob()
        if (banner != null) {
            (banner.parent as? ViewGroup)?.removeView(banner)
            binding.llAdview.removeAllViews()
            binding.llAdview.addView(banner)
            binding.llAdviewGroup.visibility = View.VISIBLE
            bannerAdShowed = true
            return
        }
        // A missing wrapper or AdMob native ad leaves the slot empty until the next load calls
        // this again.
        val myNativeAd = homeModel.showAdForNativeBannerAdMob()?.mMyNativeAD ?: return
        val nativeAd = myNativeAd.adMobNativeAd ?: return
        // its shows and clicks count for the home position, as the report does for its own
        myNativeAd.nativeAdLoader?.position = AdsCacheData.Position.MAINBANNERAD
        val template = TemplateView(requireContext())
        template.setStyles(NativeTemplateStyle.Builder().build().apply {
            // For example, adButtonStatus 1 gives the green button. With no position info the
            // value falls back to 2, the blue one.
            adButtonStyle = Utils.getPositionAdsInfo(AdsCacheData.Position.MAINBANNERAD)?.adButtonStatus ?: 2
            // TemplateView shows the ad body only when this value is 5.
            adType = AdsCacheData.AdType.NATIVEBANNERAD.value
        })
        template.setNativeAd(nativeAd)
        binding.llAdviewNative.addAdView(template)
        bannerAdShowed = true
    }

    override fun onDestroyView() {
        arrowAnimators.forEach { it.cancel() }
        arrowAnimators.clear()
        // The next view starts with an empty slot, so the flag must be reset for showHomeAd to
        // fill it.
        bannerAdShowed = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stops the tick chain. A recreated fragment starts its own in onCreate when the status is
        // CONNECTED.
        timeHandler.removeCallbacks(tick)
        AdsStatus.removeStateListener(this)
        AdsGetConfigStatus.removeStateListener(this)
        EventBus.getDefault().unregister(this)
        // The receiver and the binding are released on the same appContext they were registered
        // with in onCreate.
        appContext.unregisterReceiver(receiver)
        // The model stops listening before the service is unbound.
        swService?.unregisterListener(homeModel)
        appContext.unbindService(swConnection)
        homeModel.destroyOP()
        super.onDestroy()
    }
}
