package com.fenledex.vpn.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's one Volley queue. */
class SingleVolleyRequestQueue private constructor(context: Context) {

    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    /** Token and look-up requests always go to the network, never to Volley's response cache. */
    fun <T> addToRequestQueueForToken(request: Request<T>) {
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    companion object {
        @Volatile
        private var instance: SingleVolleyRequestQueue? = null

        @JvmStatic
        fun getInstance(context: Context): SingleVolleyRequestQueue = instance ?: synchronized(this) {
            instance ?: SingleVolleyRequestQueue(context).also { instance = it }
        }
    }
}
