package com.fenledex.vpn.api

import com.fenledex.vpn.dao.LocalInfo
import com.fenledex.vpn.dao.LocalInfoBean

/**
 * Result of the IP location lookup (ConfigRepository.getLocalInfo).
 */
interface LocalInfoListenerInterface {
    /**
     * Called by the lookup; hands its result on to onSuccess as the screen's LocalInfo.
     */
    fun localInfoSuccess(localInfoBean: LocalInfoBean) = onSuccess(LocalInfo(localInfoBean))

    fun onSuccess(localInfo: LocalInfo)

    fun onFailed()
}
