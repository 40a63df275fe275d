/*
 * Turns ad events into simple hooks for screens that show ads. In onCreate, after the superclass
 * call, the activity registers itself with AdsStatus and AdsGetConfigStatus, and it removes itself
 * again in onDestroy. Only state changes that arrive between those two calls are forwarded. Ad
 * load events pass their position, cache slot and ad type unchanged to one overridable no-op hook
 * per state. The config event reaches onAdConfigReady only when it reports FINISH.
 */
package com.fenledex.vpn.ui.activity

import android.os.Bundle
import com.fenledex.vpn.adapter.AdsGetConfigStatus
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.api.AdLoadListener
import com.fenledex.vpn.api.AdsConfigListener
import com.fenledex.vpn.data.AdsCacheData

open class BaseAdActivity : BaseActivity(), AdLoadListener, AdsConfigListener {

    /**
     * 创建Activity时调用，这里添加事件监听
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the activity registers itself as the listener, both onStateChange overloads
        // below receive the status changes. Each registration here is paired with a removal in
        // onDestroy.
        AdsStatus.addStateListener(this)
        AdsGetConfigStatus.addStateListener(this)
    }

    /**
     * 销毁Activity时调用，这里移除事件监听
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removing both listeners ends delivery of ad and config states to this activity once it
        // is destroyed.
        AdsStatus.removeStateListener(this)
        AdsGetConfigStatus.removeStateListener(this)
    }

    /**
     * 获取广告加载状态的回调方法
     * 根据状态分发到对应的回调
     */
    override fun onStateChange(
        state: AdLoadListener.State,
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        // Each handled state maps to exactly one hook with the same three arguments. For example,
        // LOADED for a position calls onAdLoad with that position, cache slot and type. A state
        // other than these six falls into the empty branch and is ignored.
        when (state) {
            AdLoadListener.State.LOADED -> onAdLoad(position, adCachePosition, type)
            AdLoadListener.State.SHOWED -> onAdShow(position, adCachePosition, type)
            AdLoadListener.State.FAILED -> onAdFailed(position, adCachePosition, type)
            AdLoadListener.State.CLOSE -> onAdClose(position, adCachePosition, type)
            AdLoadListener.State.NONE -> onAdNone(position, adCachePosition, type)
            AdLoadListener.State.CLICK -> onAdClick(position, adCachePosition, type)
            else -> {}
        }
    }

    /**
     * 获取广告配置的回调方法
     */
    override fun onStateChange(state: AdsConfigListener.State) {
        // Only FINISH is acted on, and every other config state is dropped. So onAdConfigReady
        // runs once for each FINISH received while the activity is registered.
        when (state) {
            AdsConfigListener.State.FINISH -> onAdConfigReady()
            else -> {}
        }
    }


    /**
     * 广告sdk 初始化完成
     */
    open fun onAdSdkInitialized() {}

    /**
     * 广告配置列表获取完成
     */
    open fun onAdConfigReady() {}

    /**
     * 广告加载成功
     */
    open fun onAdLoad(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}

    /**
     * 广告展示成功
     */
    open fun onAdShow(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}
    /**
     * 广告加载无数据
     */
    open fun onAdNone(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}
    /**
     * 广告加载失败
     */
    open fun onAdFailed(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}
    /**
     * 广告展示关闭
     */
    open fun onAdClose(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}
    /**
     * 广告点击
     */
    open fun onAdClick(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {}

}
