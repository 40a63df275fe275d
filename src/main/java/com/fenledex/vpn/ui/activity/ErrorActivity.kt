/*
 * Shows a screen with a back action, a retry action and a change-node action, and each of these
 * closes the screen. While the screen is open, a shimmering skeleton placeholder covers the ad
 * container if that view exists in the layout. onCreate fixes the order of setup: the ads
 * repository is obtained first, then the views are looked up, then the listeners and the skeleton
 * are wired. ERROR_CLOSE and TAG are public constants that other code can reference.
 */
package com.fenledex.vpn.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.fenledex.vpn.R
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.ui.fragment.main.HomeFragment
import java.io.IOException
import java.io.InputStream

class ErrorActivity : BaseActivity() {

    private val adLoadManager = AdLoader.getInstance()

    private var adsRepository: AdsRepository? = null

    private var llback: LinearLayout? = null
    private var retryConnect: TextView? = null
    private var changeNode: TextView? = null
    private var skeletonScreen: ViewSkeletonScreen? = null
    private var value: AdsMemoryCache.Value? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)
        initProvide()
        // initView has to run before initData, because initData uses non-null assertions on
        // retryConnect and changeNode. Those fields stay null until these lookups assign them.
        initView()
        initData()
    }

    private fun initProvide() {
        adsRepository = RepositoryProvider.providerAdsRepository(this)
    }

    private fun initData() {
        // 广告skeleton
        val root:ConstraintLayout?=findViewById(R.id.adview4max)
        // The shimmer skeleton is bound only when the layout has this container. A missing view
        // leaves skeletonScreen null.
        if(root!=null) {
            // Binds a skeleton layout over the container with a one-second shimmer cycle at a 30
            // degree angle. Calling show() displays it at once.
            skeletonScreen = Skeleton.bind(root)
                .load(R.layout.layout_skeleton_screen)
                .duration(1000)
                .shimmer(true)
                .angle(30)
                .show()
        }
        llback?.setOnClickListener {
            finish()
        }
        // Retry only closes this screen, which is the same effect as the back row.
        retryConnect!!.setOnClickListener {
            finish()
        }
        changeNode!!.setOnClickListener {
            // Opens ChooseActivity with the HomeFragment request code, then closes this screen
            // straight away.
            startActivityForResult(Intent(this, ChooseActivity::class.java), HomeFragment.REQUEST_CHOOSE)
            finish()
        }
    }

    private fun initView() {
        llback = findViewById(R.id.ll_back)
        retryConnect = findViewById(R.id.tv_retry_connect)
        changeNode = findViewById(R.id.tv_change_node)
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

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val ERROR_CLOSE = "fp_error_close"

        const val TAG = "ADS_E_"
    }

}
