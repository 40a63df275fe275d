package com.fenledex.vpn.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LanguageUtils {
    @JvmField
    val SPANISH = Locale("es")
    @JvmField
    val PT = Locale("pt")
    @JvmField
    val AR = Locale("ar")
    @JvmField
    val FA = Locale("fa")
    @JvmField
    val IN = Locale("in")
    @JvmField
    val HI = Locale("hi")

    /** Indexed by AppConfiguration's language type; type 0 (the default) follows the system. */
    private val LANGUAGES = arrayOf(null, Locale.ENGLISH, Locale.CHINESE, Locale.FRENCH, SPANISH, PT, AR, FA, IN, HI)

    /** The app's language: the saved one, else the context's own. */
    @JvmStatic
    fun getSetLocale(context: Context): Locale =
        LANGUAGES.getOrNull(AppConfiguration.getLanguageType(context)) ?: context.resources.configuration.locales[0]

    /** The context with its resources in the app's language. */
    @JvmStatic
    fun wrapContext(context: Context): Context {
        val locale = getSetLocale(context)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return context.createConfigurationContext(config)
    }
}
