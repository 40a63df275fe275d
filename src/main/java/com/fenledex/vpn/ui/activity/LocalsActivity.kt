/*
 * Shows the network location of the device: IP, flag, city, country, region, coordinates, and a
 * map centred on those coordinates in a WebView. When the connection status is CONNECTED, initData
 * first shows the IP and flag stored in MMKV. It then asks ConfigRepository for location info,
 * passing the stored IP when connected or an empty IP otherwise, and overwrites the fields on
 * success. The refresh icon reruns initData. finish posts a BACKAD event on EventBus at most once
 * per activity, and only when the ad config allows it.
 */
package com.fenledex.vpn.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.LocalInfoListenerInterface
import com.fenledex.vpn.dao.LocalInfo
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.ui.view.GlideRoundTransform
import com.fenledex.vpn.utils.GlideApp
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.Utils
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class LocalsActivity : BaseActivity() {

    /**
     * The single %s receives "latitude,longitude". For example, 48.85 and 2.35 produce
     * center=48.85,2.35.
     */
    private val mapUrl = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12"

    private val adLoadManager = AdLoader.getInstance()

    private var adsRepository: AdsRepository? = null
    private var configRepository: ConfigRepository? = null
    private var llback: LinearLayout? = null
    private var ivRefresh: ImageView? = null
    private var tvIp: TextView? = null
    private var ivFlag: ImageView? = null
    private var tvCity: TextView? = null
    private var tvCountry: TextView? = null
    private var tvRegion: TextView? = null
    private var tvLatitude: TextView? = null
    private var tvLongitude: TextView? = null
    private var pbLoading: ProgressBar? = null
    private var mWebView: WebView? = null
    private var value: AdsMemoryCache.Value? = null

    private var hasAds = false
    /**
     * Set on the first call to finish, so the BACKAD check and event run at most once.
     */
    private var flag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local)
        initProvide()
        initView()
        initData()
    }

    private fun initProvide() {
        adsRepository = RepositoryProvider.providerAdsRepository(this)
        configRepository = RepositoryProvider.providerConfigRepository(this)
    }

    private fun initData() {
        // Keys that are absent decode to the literal text NULL, which the check below treats as
        // missing.
        val mKV = MMKV.mmkvWithID("connection_data")
        var connect_ip= mKV.decodeString("server_ip", "NULL")
        // Lowercased because flag assets are looked up by lowercase name in their file path.
        var location = mKV.decodeString("image","NULL").lowercase(Locale.getDefault())

        // When connected, the stored IP and flag appear before the lookup answers. If either
        // stored entry is missing, both the flag and the IP views are hidden.
        if(App.connection_status==GlobalContent.ConnectStatus.CONNECTED){
            if (connect_ip.equals("NULL", ignoreCase = true) || location.equals("NULL", ignoreCase = true)){
                ivFlag?.visibility = View.GONE
                tvIp?.visibility = View.GONE
            }else{
                tvIp?.text = connect_ip
                tvIp?.visibility = View.VISIBLE
                loadIcon(ivFlag, location)
                ivFlag?.visibility = View.VISIBLE
            }
        }else{
            // When not connected, an empty IP is passed to getLocalInfo instead of the stored
            // server IP.
            connect_ip=""
        }

        // The callback writes to the views directly. onFailed does nothing, so after a failed
        // lookup the screen keeps whatever the stored values produced.
        configRepository?.getLocalInfo(connect_ip, object : LocalInfoListenerInterface {
            override fun onSuccess(localInfo: LocalInfo) {
                if(localInfo.localInfoFromMain.ip != null){
                    tvIp?.text = localInfo.localInfoFromMain.ip
                    tvIp?.visibility = View.VISIBLE
                }else{
                    tvIp?.visibility = View.GONE
                }

                if(localInfo.localInfoFromMain.country_code != null){
                    loadIcon(ivFlag, localInfo.localInfoFromMain.country_code.lowercase(Locale.getDefault()))
                    ivFlag?.visibility = View.VISIBLE
                }else{
                    ivFlag?.visibility = View.GONE
                }

                tvCity?.text = localInfo.localInfoFromMain.city
                tvCountry?.text = localInfo.localInfoFromMain.country
                tvRegion?.text = localInfo.localInfoFromMain.region
                tvLatitude?.text = localInfo.localInfoFromMain.latitude
                tvLongitude?.text = localInfo.localInfoFromMain.longitude

                if (mWebView != null) {
                    // The latitude and longitude are joined with a comma to fill the map template.
                    // mWebView is null only if WebView creation in initView threw.
                    mWebView?.loadUrl(String.format(mapUrl, localInfo.localInfoFromMain.latitude + "," + localInfo.localInfoFromMain.longitude))
                }
            }
            override fun onFailed() {}
        })
    }

    private fun initView() {
        llback = findViewById(R.id.ll_back)
        ivRefresh = findViewById(R.id.iv_refresh)
        tvIp = findViewById(R.id.tv_ip)
        ivFlag = findViewById(R.id.iv_flag)
        tvCity = findViewById(R.id.tv_city)
        tvCountry = findViewById(R.id.tv_country)
        tvRegion = findViewById(R.id.tv_region)
        tvLatitude = findViewById(R.id.tv_latitude)
        tvLongitude = findViewById(R.id.tv_longitude)
        pbLoading = findViewById(R.id.pb_loading)
        val llMap = findViewById<LinearLayout>(R.id.ll_map)
        // WebView construction and setup are wrapped, and any exception they throw is swallowed
        // without logging.
        try {
            mWebView = WebView(this)
            mWebView!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val webSettings: WebSettings = mWebView!!.settings
            webSettings.javaScriptEnabled = true //js可用
            // The progress bar is hidden by whichever comes first: progress reaching 100 here, or
            // onPageFinished below.
            mWebView!!.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        pbLoading?.visibility = View.GONE //加载完网页进度条消失
                    }
                }
            }
            mWebView!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    pbLoading?.visibility = View.GONE
                }
            }
            webSettings.setAppCacheEnabled(true)
        } catch (ex: Exception) {
        }
        llMap.addView(mWebView)

        llMap.setOnClickListener {  }
        // Touch listeners that return true on both the container and the WebView consume every
        // touch, so the map cannot be panned or zoomed. The empty click listeners do nothing.
        llMap.setOnTouchListener { _, _ -> true }

        mWebView?.setOnClickListener {  }
        mWebView?.setOnTouchListener { _, _ -> true }

        ivRefresh?.setOnClickListener {
            // Refresh reruns the whole flow: it re-reads MMKV and issues a new getLocalInfo
            // request.
            initData()
        }

        llback?.setOnClickListener{
            finish()
        }
    }

    //使用Glide显示任意格式图片
    private fun loadIcon(imageView: ImageView?, url: String?) {
        // Values containing "http" load as remote images. Any other value is treated as an asset
        // name and decoded from the flags folder. Both paths apply the same rounded
        // GlideRoundTransform and fall back to the app logo on a Glide error. A null url, or a
        // null decoded bitmap, leaves the view untouched.
        if (url == null) {
            return
        }
        // The tag holds the last value requested for this view. A repeat of the same value returns
        // early, so refreshing with an unchanged flag does not restart Glide.
        if (imageView?.tag != null && url == imageView.tag as String) {
            return
        }
        // The tag is set before any loading happens. So even when the asset cannot be read, the
        // same value passed later returns early.
        imageView?.tag = url
        if (url.contains("http")) {
            if (imageView != null) {
                GlideApp.with(this)
                    .load(url)
                    .error(R.drawable.ic_logo_app)
                    .transform(
                        GlideRoundTransform(
                            this,
                            8,
                            0,
                            1,
                            resources.getColor(R.color.gnt_gray),
                            15
                        )
                    )
                    .into(imageView)
            }
        } else {
            val drawableBitmap = getAssetsImage(url.lowercase(Locale.getDefault()))
            if (drawableBitmap != null && imageView != null) {
                GlideApp.with(this)
                    .load(drawableBitmap)
                    .error(R.drawable.ic_logo_app)
                    .transform(
                        GlideRoundTransform(
                            this,
                            8,
                            0,
                            1,
                            resources.getColor(R.color.gnt_gray),
                            15
                        )
                    )
                    .into(imageView)
            }
        }
    }

    private fun getAssetsImage(country: String): Bitmap? {
        var image: InputStream? = null
        var bitmap: Bitmap? = null
        try {
            image = assets.open("flags/${country}@3x.png")
            bitmap = image.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    companion object {
        private const val TAG = "ADS_L_"
    }

    override fun finish() {
        super.finish()
        // Only the first call to finish gets past this guard. Later calls return right after
        // super.finish().
        if(flag) return
        flag=true

        // The event is posted only when Utils.checkAdShowConfig allows BACKAD. MessageEvent
        // carries true and that position to EventBus subscribers.
        if(Utils.checkAdShowConfig(AdsCacheData.Position.BACKAD)){
            EventBus.getDefault().post(MessageEvent(true, AdsCacheData.Position.BACKAD))
        }

    }

}
