package com.fenledex.vpn.dao

/**
 * The location shown by LocalsActivity.
 */
class LocalInfo(val localInfoFromMain: LocalInfoBean)
