/*
 * Wraps android.util.Log so messages are written only in non-release builds, either under a fixed
 * default tag or under a tag the caller passes in. All methods live in the companion object. The
 * private constructor throws, so no instance is ever created.
 */
package com.fenledex.vpn.utils

import android.util.Log
import com.fenledex.vpn.BuildConfig

class LogUtils private constructor() {
    init {
        throw UnsupportedOperationException("cannot be instantiated")
    }

    companion object {
        private const val TAG = "HEHEVPN"
        /**
         * Computed once when the companion is loaded: any build type other than exactly "release"
         * (the check is case-sensitive) enables logging. Because this is a var, it can also be
         * switched at runtime.
         */
        var isDebug = !BuildConfig.BUILD_TYPE.equals("release")
        fun i(msg: String?) {
            if (isDebug) {
                // Null messages are dropped without any output, since the Log methods need a
                // non-null String.
                if (msg != null) {
                    Log.i(TAG, msg)
                }
            }
        }

        fun d(msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.d(TAG, msg)
                }
            }
        }

        fun e(msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.e(TAG, msg)
                }
            }
        }

        fun v(msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.v(TAG, msg)
                }
            }
        }

        fun w(msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.w(TAG, msg)
                }
            }
        }

        /**
         * The tag overloads use the same debug and null checks, but log under the caller's tag
         * instead of TAG.
         */
        fun i(tag: String, msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.i(tag, msg)
                }
            }
        }

        fun d(tag: String, msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.d(tag, msg)
                }
            }
        }

        fun e(tag: String, msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.e(tag, msg)
                }
            }
        }

        fun v(tag: String, msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.v(tag, msg)
                }
            }
        }

        fun w(tag: String, msg: String?) {
            if (isDebug) {
                if (msg != null) {
                    Log.w(tag, msg)
                }
            }
        }
    }
}
