package com.fenledex.vpn;

/**
 * Build constants that the Android build would generate; this Maven build makes the debug variant.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
