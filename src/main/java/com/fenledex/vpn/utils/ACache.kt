package com.fenledex.vpn.utils

import android.content.Context
import java.io.File

/**
 * Strings kept in files under the cache dir, each with a lifetime in seconds; an expired entry
 * reads as absent and is deleted.
 */
class ACache private constructor(private val dir: File) {

    fun put(key: String, value: String, saveTime: Int) {
        File(dir, key).writeText("${System.currentTimeMillis() + saveTime * 1000L}\n$value")
    }

    fun getAsString(key: String): String? {
        val file = File(dir, key)
        if (!file.exists()) return null
        val text = file.readText()
        if (text.substringBefore('\n').toLong() < System.currentTimeMillis()) {
            file.delete()
            return null
        }
        return text.substringAfter('\n')
    }

    companion object {
        @JvmStatic
        fun get(context: Context): ACache = ACache(File(context.cacheDir, "ACache").apply { mkdirs() })
    }
}
