/*
 * Backs the home screen: it turns OpenVPN status and byte-count callbacks and strongSwan state
 * callbacks into LiveData, writing each value on the UI thread of the Activity it holds, and
 * passes config downloads and status reports through to ConnectRepository. initCoreOP registers
 * the OpenVPN listeners and destroyOP removes them, while the strongSwan state is read only after
 * setSWServiceInstens has supplied the service. It also picks cached banner or native ads, opens
 * the report screen and interstitials, and loads flag icons. sycPeerInfo pings the groups and
 * child nodes of AdsCacheData.peersInfoList on a 40-thread pool, then stores one copy in list
 * order and one sorted by delay.
 */
package com.fenledex.vpn.viewmodel

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.onDecodeFileFinish
import com.fenledex.vpn.api.onUpDateConnectStatus
import com.fenledex.vpn.dao.ServerInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.ui.activity.ConnectReportsActivity
import com.fenledex.vpn.ui.activity.ErrorActivity
import com.fenledex.vpn.ui.fragment.main.HomeFragment
import com.fenledex.vpn.ui.view.GlideRoundTransform
import com.fenledex.vpn.utils.GlideApp
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.LocalThreadPools
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.AdView
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.strongswan.android.logic.VpnStateService
import per.goweii.anylayer.AnyLayer

/**
 * Implements the OpenVPN state and byte-count listeners and the strongSwan state listener itself,
 * so this same instance is what initCoreOP registers and destroyOP removes.
 */
class HomeModel(
  var context: Activity,
  private val connectRepository: ConnectRepository,
  private val adsRepository: AdsRepository,
) : ViewModel() ,
    VpnStatus.StateListener,
    VpnStatus.ByteCountListener,
    VpnStateService.VpnStateListener {

  companion object {
    /**
     * Shared across instances; connectTime starts from this value when a model is built, and later
     * updates come from AdsCacheData.StringCountDown through setConnectTime.
     */
    var connectTimes: String = "00:00:00"
  }

  /**
   * Last OpenVPN state accepted by updateState; stays null until a callback passes its agreement
   * check.
   */
  var mState: String? = null

  private val adLoadManager: AdLoader = AdLoader.getInstance()

  val connectStatus = MutableLiveData(GlobalContent.ConnectStatus.DISCONNECTED)
  val autoConnects = MutableLiveData(false)
  val loadingViewShow = MutableLiveData(false)
  val enableButton = MutableLiveData(true)
  val showCancelButton = MutableLiveData(false)
  val connectTime = MutableLiveData(connectTimes)

  /**
   * Raw OpenVPN state name, starting at NOPROCESS; only updateState writes it, on the UI thread.
   */
  var opVPNStatus = MutableLiveData("NOPROCESS")
  var swVPNStatus = MutableLiveData(VpnStateService.State.DISABLED)

  var mService: VpnStateService? = null

  fun setLoadingViewStatue(show: Boolean) {
    // Posting through runOnUiThread lets these setters be called from any thread, since
    // LiveData.value may only be set on the main thread.
    context.runOnUiThread { loadingViewShow.value = show }
  }

  fun setConnectTime(){
    context.runOnUiThread { connectTime.value = AdsCacheData.StringCountDown }
  }

  fun onConnectStatue(): MutableLiveData<GlobalContent.ConnectStatus> {
    context.runOnUiThread {
      // Copies the global App.connection_status; off the UI thread the write is only posted, so
      // the returned LiveData may still hold the old value when this returns.
      connectStatus.value = App.connection_status
    }
    return connectStatus
  }

  fun setButtonStatue(enable: Boolean) {
    context.runOnUiThread { enableButton.value = enable }
  }

  fun showCancelButton(show: Boolean){
    context.runOnUiThread { showCancelButton.value = show }
  }

  fun vpnProcessIsStart(start: Boolean) {
    context.runOnUiThread{
      // The flag is also written on the UI thread, so a caller on another thread sees the new
      // value only after the posted block has run.
      App.vpnProcessIsStart = start
      Log.d("PROCESS_","----$start")
    }
  }

  fun onOPStatueChange(): MutableLiveData<String> {
    return opVPNStatus
  }

  fun onSWStatueChange(): MutableLiveData<VpnStateService.State> {
    return swVPNStatus
  }

  fun showToast(activity: Activity, duration: Long, message: Int) {
    activity.runOnUiThread {
      AnyLayer.toast(activity)
          .duration(duration)
          .marginBottom(300)
          .message(message)
          .show()
    }
  }

  /**
   * 服务器配置文件获取
   */
  fun getDecodeFileFromServer(type: Int, fileStatus: onDecodeFileFinish) {
    connectRepository.getConnectFile(context, type, fileStatus)
  }

  fun setSWServiceInstens(mService: VpnStateService){
    this.mService = mService
  }

  /**
   * 注册vpn状态和流量监听
   */
  fun initCoreOP() {
    VpnStatus.addStateListener(this)
    VpnStatus.addByteCountListener(this)
  }

  fun destroyOP(){
    VpnStatus.removeStateListener(this)
    VpnStatus.removeByteCountListener(this)
  }


  /**
   * 自动连接时或被动连接时候服务器状态返回
   */
  override fun updateState(
      state: String?,
      logmessage: String?,
      localizedResId: Int,
      level: ConnectionStatus?,
      intent: Intent?,
  ) {
    context.runOnUiThread {
      // && binds tighter than ||, so the state is taken when agreement is 1 or 3, or when it is 0
      // and autoStatusIsOp is set; any other case drops the callback.
      if(App.agreement == 1 || App.agreement == 3 || App.agreement == 0 && App.autoStatusIsOp){
        opVPNStatus.value = state
        mState = state
        LogUtils.d("OP_STATUS","-----$state")
      }
    }
  }

  /**
   * 更新连接服务器状态
   */
  fun upDateConnectStatus(type: Int, status: onUpDateConnectStatus) {
    // This overload sends an empty failure reason.
    connectRepository.upDateConnectStatus(context, type, "", status)
  }

  /**
   * 更新连接服务器状态
   */
  fun upDateConnectStatus(type: Int, failureReason: String, status: onUpDateConnectStatus) {
    connectRepository.upDateConnectStatus(context, type, failureReason, status)
  }

  /**
   * 更新服务器连接状态通知
   */
  fun updateNotification(city: String, description: String) {
    val notification: Notification = Utils.getMyActivityNotification(context, city, description)
    val notificationManager = context
        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The fixed id makes each update replace the previous notification instead of adding one.
    notificationManager.notify(HomeFragment.NOTIFICATION_ID, notification)
  }


  /**
   * 启动计时器
   */
  @Synchronized
  fun startConnectTimer() {
    // Keeps no timer of its own; it only broadcasts update_connect_info_broadcast with
    // connect_type 0.
    val intent_updata = Intent("update_connect_info_broadcast")
    intent_updata.putExtra("connect_type",0)
    context.sendBroadcast(intent_updata)
  }


  /**
   * 关闭计时器
   */
  @Synchronized
  fun stopConnectTimer() {
    // The stop flag is set before connect_stop is broadcast, so a receiver handling the broadcast
    // already sees it.
    AdsCacheData.timerTaskStop = true
    val intent = Intent("connect_stop")
    context.sendBroadcast(intent)
  }

  /**
   * 图片加载
   */
  fun loadIcon(view: ImageView, url: String) {
    // The view's tag records the last url requested for it, and a repeat call with the same url
    // returns without reloading; the tag must be null or a String, or the cast throws.
    if(view.tag != null) {
      val tag = view.tag as String
      if(tag == url) {
        return
      }
    }
    view.tag = url
    if(url.contains("http")) {
      GlideApp.with(App.applicationContext)
          .load(url)
          .error(R.drawable.ic_logo_app)
          .transform(
              GlideRoundTransform(
                  context, 8, 0,
                  1, context.resources.getColor(R.color.gnt_gray), 15
              )
          )
          .into(view)
    } else {
      val image = getAssetsImage(url.lowercase())
      // When the asset is missing, getAssetsImage returns null and nothing is loaded, but the tag
      // already holds the url, so a retry with that url returns early.
      image?.let {
        GlideApp.with(App.applicationContext)
            .load(it)
            .error(R.drawable.ic_logo_app)
            .transform(
                GlideRoundTransform(
                    context, 8, 0,
                    1, context.resources.getColor(R.color.gnt_gray), 15
                )
            )
            .into(view)
      }
    }
  }

  private fun getAssetsImage(country: String): Bitmap? {
    try {
      val input = context.assets.open("flags/${country}@3x.png")
      // use closes the asset stream even if decoding throws.
      return input.use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return null
  }

  fun animUp(target: Any): ObjectAnimator {
    // Moves 20 px up and back over 2 s, repeating until the caller cancels the returned animator.
    val animator = ObjectAnimator.ofFloat(target, "translationY", 0f, -20f, 0f)
    animator.duration = 2000
    animator.repeatCount = ValueAnimator.INFINITE
    animator.repeatMode = ValueAnimator.RESTART
    animator.start()
    return animator
  }

  fun animDown(target: Any): ObjectAnimator {
    // Mirror of animUp, moving down by 20 px.
    val animator = ObjectAnimator.ofFloat(target, "translationY", 0f, 20f, 0f)
    animator.duration = 2000
    animator.repeatCount = ValueAnimator.INFINITE
    animator.repeatMode = ValueAnimator.RESTART
    animator.start()

    return animator
  }

  @Synchronized
  fun showAdForBannerAdMob() : AdView? {
    val mmkv  = MMKV.mmkvWithID("vpn_settings")
    // The ad_can_show setting counts as true when it has never been written.
    val adCanShow = mmkv.decodeBool("ad_can_show", true)
    val isFinish = if (AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.BANNER4NORMAL)) {
      AdsMemoryCache.get(AdsCacheData.AdCachePosition.BANNER4NORMAL)?.myBannerAd?.isFinish ?: false
    } else {
      false
    }
    if (adCanShow && isFinish) {
      LogUtils.d("ADS_MEM_TEST","准备展示--banner-admob")
      val bannerAd = AdsMemoryCache.get(AdsCacheData.AdCachePosition.BANNER4NORMAL)?.myBannerAd
      // SUBUSER suppresses the banner even when one is ready.
      if (bannerAd != null && !AdsCacheData.SUBUSER) {
        return if (bannerAd.isFinish) {
          bannerAd.adMobBannerAd
        } else {
          null
        }
      }
    }
    return null
  }

  @Synchronized
  fun showAdForNativeBannerAdMob() : AdsMemoryCache.Value? {
    val checkAdShowConfig = Utils.checkAdShowConfig(AdsCacheData.Position.MAINBANNERAD)
    val isDCFinish = if (AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.NATIVE4DC)) {
      AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4DC)?.mMyNativeAD?.isFinish ?: false
    } else {
      false
    }
    val isCFinish = if (AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.NATIVE4C)) {
      AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4C)?.mMyNativeAD?.isFinish ?: false
    } else {
      false
    }
    if (checkAdShowConfig && !AdsCacheData.SUBUSER) {
      // NATIVE4C is preferred over NATIVE4DC, and neither is returned once
      // HomeFragment.bannerAdShowed is set.
      if (isCFinish && !HomeFragment.bannerAdShowed) {
        return AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4C)
      }
      // After each position that isn't returned, a new native load is requested from AdLoader, so
      // a null result after both checks has requested two loads.
      adLoadManager.loadAdByType(AdsCacheData.AdType.NATIVEAD)
      if (isDCFinish && !HomeFragment.bannerAdShowed) {
        return AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4DC)
      }
      adLoadManager.loadAdByType(AdsCacheData.AdType.NATIVEAD)
    }
    return null
  }

  @Synchronized
  fun showAd(fragment: Fragment, position: AdsCacheData.Position, showAd: Boolean = true, showCRA: Boolean, showCRAType: Int = 0) {
    // The report screen opens only when showCRA is set, App.firstRun and App.switchNightMode are
    // both false and the fragment is attached; its result comes back under request code 275.
    if(showCRA) {
      if (!App.firstRun) {
        if (!App.switchNightMode) {
          if (fragment.context != null) {
            val intent = Intent(fragment.context, ConnectReportsActivity::class.java)
            intent.putExtra("extra_show_type", showCRAType)
            fragment.startActivityForResult(intent, 275)
          }
        }
      }
    }

    // The interstitial check is independent of the report screen, so one call can start both.
    if (Utils.checkAdShowConfig(position) && showAd) {
      fragment.activity?.let {
        adLoadManager.showInterstitialAd(position, it)
      }
    }
  }
  /**
   * 显示错误弹窗
   */
  fun showErrorDialog() {
    val dialog = AnyLayer.dialog(context)
        .contentView(R.layout.layout_dialog_block)

    dialog.cancelableOnClickKeyBack(true)
    dialog.cancelableOnTouchOutside(true)
    dialog.backgroundColorRes(R.color.dialog_background)
    // Back and the tv_ok button both just dismiss, and touching outside cancels as well.
    dialog.onBackClick {
      dialog.dismiss()
    }
    dialog.onClick({ _, _ ->
      dialog.dismiss()
    }, R.id.tv_ok)


    dialog.show()
  }

  fun destroyAds(){
  }

  fun setConnectData(){
  }

  fun showConnectErrorDialog(message: String) {
    val intent =
        Intent(context, ErrorActivity::class.java)
    context.startActivity(intent)
  }


  /**
   * 上传下载流量更新
   */
  override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
    // The values are running totals; a callback where either is zero leaves the previous totals in
    // AdsCacheData, and the per-interval diffs are not used.
    if (`in`!=0L&&out!=0L) {
      AdsCacheData.upload = out
      AdsCacheData.download = `in`
    }
  }

  /**
   * 记录vpn连接状态
   */
  override fun stateChanged() {
    // Does nothing until setSWServiceInstens has supplied the service.
    context.runOnUiThread {
      mService?.let {
        swVPNStatus.value = it.state
      }
    }
  }

  override fun setConnectedVPN(uuid: String?) {

  }

  /**
   * 同步节点信息
   */
  fun sycPeerInfo() {
    // With an empty peer list no test starts.
    if(AdsCacheData.peersInfoList.isEmpty()) {
      return
    }
    testSpeed()
  }

  @Synchronized
  private fun testSpeed() {
    // Only one test runs at a time.
    if(AdsCacheData.speedTestIsRunning) {
      return
    }
    // A filled default list means a test has already finished, and a test only starts while
    // disconnected.
    if(!AdsCacheData.peersInfoListWithDelayDefult.isEmpty() ||
        App.connection_status != GlobalContent.ConnectStatus.DISCONNECTED) {
      return
    }
    // Cleared here; if speedTestTag is set during the run, the loop stops submitting after the
    // current group.
    AdsCacheData.speedTestTag = false
    // Set here, in this synchronized call, so a second call made before the task starts returns.
    AdsCacheData.speedTestIsRunning = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // This block only submits ping tasks; the whenComplete stage then polls futureList until
      // every future is done before it copies, sorts and clears speedTestIsRunning. whenComplete
      // also runs after the empty-list return, so the flag is cleared on that path too.
      CompletableFuture.runAsync {
        if(AdsCacheData.peersInfoList == null || AdsCacheData.peersInfoList.isEmpty()) {
          return@runAsync
        }
        for (pos in AdsCacheData.peersInfoList.indices) {
          val serverInfo = AdsCacheData.peersInfoList[pos]
          //顶级节点
          val topNode = serverInfo.nodeIp
          // A group's own node is tested with type 0 and child index 0, and each child with type 1
          // and its index; speedTest uses these to decide where to write the delay.
          speedTest(topNode, pos, 0,0)
          val childrenNode = serverInfo.childrenNode
          for (i in childrenNode.indices){
            val node = childrenNode[i]
            val nodeIp = node.nodeIp
            speedTest(nodeIp, pos, i,1)
          }
          if(AdsCacheData.speedTestTag) {
            return@runAsync
          }
        }
      }.whenComplete { t, exception ->
        // 等待所有测速任务完成
        while (true) {
          var allDone = true
          for (future in futureList) {
            if (!future.isDone) {
              allDone = false
              break
            }
          }
          if (allDone) {
            // The ArrayList copies hold the same ServerInfo objects, so delays that sortList sets
            // on groups also show in the default-order list; only the order differs.
            AdsCacheData.peersInfoListWithDelayDefult = ArrayList(AdsCacheData.peersInfoList)
            AdsCacheData.peersInfoListWithDelaySpeed = ArrayList(AdsCacheData.peersInfoList)
            sortList()
            AdsCacheData.speedTestIsRunning = false
            Log.d("SPEED_HOME","执行完成")
            break
          }
        }
      }
    } else {
      // Same steps as the CompletableFuture path, run as one task on LocalThreadPools; here the
      // empty-list case clears speedTestIsRunning itself.
      val runnable = Runnable {
        if(AdsCacheData.peersInfoList == null || AdsCacheData.peersInfoList.isEmpty()) {
          AdsCacheData.speedTestIsRunning = false
          return@Runnable
        }
        for (pos in AdsCacheData.peersInfoList.indices) {
          val serverInfo = AdsCacheData.peersInfoList[pos]
          //顶级节点
          val topNode = serverInfo.nodeIp
          speedTest(topNode, pos, 0,0)
          val childrenNode = serverInfo.childrenNode
          for (i in childrenNode.indices){
            val node = childrenNode[i]
            val nodeIp = node.nodeIp
            speedTest(nodeIp, pos, i,1)
          }
          if(AdsCacheData.speedTestTag) {
            break
          }
        }
        // 等待所有测速任务完成
        while (true) {
          var allDone = true
          for (future in futureList) {
            if (!future.isDone) {
              allDone = false
              break
            }
          }
          if (allDone) {
            AdsCacheData.peersInfoListWithDelayDefult = ArrayList(AdsCacheData.peersInfoList)
            AdsCacheData.peersInfoListWithDelaySpeed = ArrayList(AdsCacheData.peersInfoList)
            sortList()
            AdsCacheData.speedTestIsRunning = false
            Log.d("SPEED_HOME","执行完成")
            break
          }
        }
      }
      LocalThreadPools.getInstance(context).execute(runnable)
    }
  }



  private fun sortList() {
    // Example: children with delays 80, 35 and 10000 are reordered to 35, 80, 10000 and the group
    // takes delay 35, while a group without children keeps its own ping result. The groups are
    // then sorted by that delay, smallest first.
    if(AdsCacheData.peersInfoListWithDelaySpeed == null || AdsCacheData.peersInfoListWithDelaySpeed.isEmpty()) {
      return
    }
    for (pos in AdsCacheData.peersInfoListWithDelaySpeed.indices) {
      val childrenNode = AdsCacheData.peersInfoListWithDelaySpeed[pos].childrenNode
      //先对子列表排序，排序完成赋值给顶级节点
      Collections.sort(childrenNode, Comparator<ServerInfo.ChildrenNodeBean> { o1, o2 ->
        o1.delay.compareTo(o2.delay)
      })
      if(AdsCacheData.peersInfoListWithDelaySpeed[pos].childrenNode.isNotEmpty()){
        AdsCacheData.peersInfoListWithDelaySpeed[pos].delay = childrenNode[0].delay
      }else{
        AdsCacheData.peersInfoListWithDelaySpeed[pos].delay = AdsCacheData.peersInfoListWithDelaySpeed[pos].delay
      }
      AdsCacheData.peersInfoListWithDelaySpeed[pos].childrenNode = childrenNode
    }

    Collections.sort(AdsCacheData.peersInfoListWithDelaySpeed, Comparator<ServerInfo> { o1, o2 ->
      o1.delay.compareTo(o2.delay)
    })
  }
  /**
   * These two fields must be declared before threadPool: property initializers run in order, so
   * setThread's writes to them would otherwise be reset to 0 and false.
   */
  private var conThread = 0
  private var hasRunning = false
  private var threadPool: ExecutorService = setThread()

  /**
   * Holds every submitted ping future; testSpeed waits on all of them, including those from
   * earlier runs, which are already done.
   */
  private val futureList: MutableList<Future<*>> = ArrayList()

  /**
   * 测速线程池
   */
  private fun setThread(): ExecutorService {
    val factory: ThreadFactory = ThreadFactory { r -> Thread(r) }
    // The pool runs 40 pings at once and queues the rest, so no submit is refused however many
    // nodes there are. Its threads end after a second without work, so none outlive the model.
    val workQueue: BlockingQueue<Runnable> = LinkedBlockingQueue<Runnable>()
    hasRunning = true
    conThread = 40
    return ThreadPoolExecutor(
        conThread, conThread, 1L, TimeUnit.SECONDS, workQueue, factory
    ).apply { allowCoreThreadTimeOut(true) }
  }
  /**
   * Runs one ping on threadPool and records its average round-trip time, in whole milliseconds,
   * into the matching group or child delay; 10000 marks a node that gave no result.
   */
  private fun speedTest(ip: String, indexGroup: Int, indexChild: Int, type: Int) {
    val runnable = Runnable {
      try {
        val host = ip.trim()
        // Rejecting a leading dash or embedded whitespace keeps the address from being read as a
        // ping option; the exception leads to the 10000 value.
        if (host.isEmpty() || host.startsWith("-") || host.any { it.isWhitespace() }) {
          throw IllegalArgumentException("invalid host: $ip")
        }
        // Four echo requests 0.2 s apart, each waiting at most 1 s for a reply.
        val p = Runtime.getRuntime().exec(
            arrayOf("ping", "-c", "4", "-i", "0.2", "-W", "1", host)
        )
        val reader = BufferedReader(InputStreamReader(p.inputStream))
        var inputLine = ""
        // Stays 10000 when no line contains avg, for example when every request is lost.
        var time = 10000
        while (reader.readLine()?.also { inputLine = it} != null) {
          if(inputLine.contains("avg")) {
            // For a summary line such as rtt min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms, the
            // first slash from index 20 is at 29 and the next dot at 32, so the substring is 23
            // and the fraction is dropped.
            val timeStart = inputLine.indexOf("/", 20)
            val timeEnd = inputLine.indexOf(".", timeStart)
            val average = inputLine.substring(timeStart + 1, timeEnd)
            println("延迟:" + ip + "------" + average)
            time = average.toInt()
          }
        }
        reader.close()
        p.destroy()
        // An index that no longer exists throws into the catch block, which checks the bounds
        // before writing 10000.
        if (type == 0){
          AdsCacheData.peersInfoList[indexGroup].delay = time
        }else{
          if (AdsCacheData.peersInfoList[indexGroup].childrenNode.size > indexChild){
            val node = AdsCacheData.peersInfoList[indexGroup].childrenNode[indexChild]
            node.delay = time
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
        println("延迟:$ip------超时$e")
        if (AdsCacheData.peersInfoList.size > indexGroup){
          if (type == 0){
            AdsCacheData.peersInfoList[indexGroup].delay = 10000
          }else{
            if (AdsCacheData.peersInfoList[indexGroup].childrenNode.size > indexChild) {
              val node =
                AdsCacheData.peersInfoList[indexGroup].childrenNode[indexChild]
              node.delay = 10000
            }

          }
        }
      }
    }
    // The future is added on the submitting thread, so futureList already holds it when the submit
    // loop ends.
    val future = threadPool.submit(runnable)
    futureList.add(future)
  }

}
