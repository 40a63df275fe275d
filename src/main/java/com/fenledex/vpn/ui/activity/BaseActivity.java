/*
 * Base class for the app's screens. It wraps their context through LanguageUtils, registers each
 * live activity with the shared ActivityManager, and colours the status bar. The manager is
 * fetched in the constructor before any lifecycle call. onCreate adds the activity and onDestroy
 * removes it, so exit can reach every screen that is still alive. Language wrapping is applied
 * both when the base context is attached and when a configuration context is created.
 */
package com.fenledex.vpn.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.BaseContextWrappingDelegate;

import com.fenledex.vpn.R;
import com.fenledex.vpn.bus.ActivityManager;
import com.fenledex.vpn.utils.LanguageUtils;
import com.fenledex.vpn.utils.StatusBarUtil;
import com.tencent.mmkv.MMKV;

public class BaseActivity extends AppCompatActivity {

    public ActivityManager manager;
    private BaseContextWrappingDelegate baseContextWrappingDelegate;

    public BaseActivity() {
        manager = ActivityManager.getActivityManager();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 24 and above the base context is wrapped by LanguageUtils; older versions receive
        // the context unchanged.
        if (Build.VERSION.SDK_INT >= 24) {
            super.attachBaseContext(LanguageUtils.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // The wrapper is created once and then reused, so every call to getDelegate returns the
        // same delegate instance.
        if (baseContextWrappingDelegate == null) {
            baseContextWrappingDelegate = new BaseContextWrappingDelegate(super.getDelegate());
        }
        return baseContextWrappingDelegate;
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Contexts created for a new configuration are wrapped too, so they carry the same
        // language as the base context.
        return LanguageUtils.wrapContext(super.createConfigurationContext(overrideConfiguration));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager.putActivity(this);
        // 获取当前是否更改日夜模式
        int currentDarkMode = MMKV.mmkvWithID("vpn_settings").decodeInt("dark_mode", 1);
        // Any exception while styling the status bar is printed and ignored, so onCreate still
        // finishes.
        try {
            if (currentDarkMode == 2) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorBackground));
                StatusBarUtil.setStatusBarDarkMode(this, 3);
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorBackground));
                StatusBarUtil.setStatusBarDarkMode(this, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal comes after super.onDestroy, so the manager stops holding this activity once it
        // is destroyed.
        manager.removeActivity(this);
    }

    /***
     * 直接退出app
     */
    public void exit() {
        manager.exit();
    }
}
