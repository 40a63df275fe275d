package com.fenledex.vpn.api

import com.fenledex.vpn.ui.fragment.main.HomeFragment

/**
 * Implemented by the activity hosting the home screen; the fragment reports itself through it.
 */
interface BackHandledInterface {
    fun setSelectedFragment(selectedFragment: HomeFragment?)
}
