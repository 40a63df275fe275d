/*
 * Holds one IP location result. The float coordinates are kept only as Float.toString text, e.g.
 * 51.5 → "51.5".
 */
package com.fenledex.vpn.dao

/**
 * The IP location lookup's result (app/v2/ip/get/<ip>).
 */
class LocalInfoBean(
    val country_code: String?,
    val country: String?,
    val city: String?,
    lat: Float,
    lon: Float,
    val ip: String? = null,
    val region: String? = null
) {
    val latitude = lat.toString()
    val longitude = lon.toString()
}
