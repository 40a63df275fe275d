package com.fenledex.vpn.utils

import android.app.Activity
import android.os.Build
import android.view.View

object StatusBarUtil {
    /** type 3: the system's own light status bar (dark icons), from Android 6.0. */
    @JvmStatic
    fun setStatusBarDarkMode(activity: Activity, type: Int) {
        if (type == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
