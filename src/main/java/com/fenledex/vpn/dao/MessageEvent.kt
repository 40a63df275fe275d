package com.fenledex.vpn.dao

import com.fenledex.vpn.data.AdsCacheData

/**
 * An EventBus event from a screen (clazz) or about an ad position (position). flag: for a screen,
 * true when it finished with a result (a node chosen, a retry); for a position, show its ad.
 */
class MessageEvent private constructor(
    val flag: Boolean,
    val clazz: Class<*>?,
    val position: AdsCacheData.Position?
) {
    constructor(flag: Boolean, clazz: Class<*>) : this(flag, clazz, null)
    constructor(flag: Boolean, position: AdsCacheData.Position) : this(flag, null, position)
}
