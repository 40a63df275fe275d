/*
 * Holds shared mutable state as public static fields that any class reads and writes directly: the
 * FileUsername and FilePassword strings, a ConfigInfo, traffic counters, countdown values, three
 * ServerInfo lists, banner views, ad records and ad counters. Nested enums give each ad type,
 * position and source a fixed integer code through getValue. Only the three flags at the end are
 * volatile; the other fields carry no cross-thread guarantees.
 */
package com.fenledex.vpn.data;

import com.fenledex.vpn.dao.AdsInfo;
import com.fenledex.vpn.dao.ConfigInfo;
import com.fenledex.vpn.dao.ServerInfo;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdsCacheData {
    public static String FileUsername = null;
    public static String FilePassword = null;
    public static long differenceT = 0;
    public static ConfigInfo configInfo;
    public static boolean VPN_UPLOAD_TAG = true;
    /**
     * These boxed Longs start at 0L rather than null, so unboxing them in arithmetic does not
     * throw before the first assignment.
     */
    public static Long upload = 0L;
    public static Long download = 0L;
    public static Long lastUpload = 0L;
    public static Long lastDownload = 0L;
    public static String StringCountDown;

    public static String StringCountDownForReport;
    public static long LongCountDown = 0;

    public static long LongDataUsage = 0;
    public static boolean SUBUSER = false;

    public static List<ServerInfo> peersInfoListWithDelaySpeed = new ArrayList<>();
    public static List<ServerInfo> peersInfoListWithDelayDefult = new ArrayList<>();
    public static List<ServerInfo> peersInfoList = new ArrayList<>();

    /**
     * The 1 is only an initial capacity; the list still grows when more views are added.
     */
    public static ArrayList<AdView> adListBanner = new ArrayList<>(1);
    public static ArrayList<AdsInfo> adsInfoList = new ArrayList<>();
    public static int adClickTimes = 0;
    public static int adImpressTimes = 0;

    static String PREF_USAGE = "daily_usage";
    public static final String EXTRA_AD_POSITION = "extra_ad_position";
    public static final String EXTRA_AD_TYPE = "extra_ad_type";
    public static final String EXTRA_AD_LEVEL = "extra_ad_level";
    public static final String EXTRA_AD_TOMAIN = "extra_ad_to_main";


    /**
     * getValue returns the code given in parentheses, which differs from ordinal(): INTERSTITIALAD
     * is declared second, so its ordinal() is 1, but its getValue() is 3.
     */
    public enum AdType implements Serializable {
        NULL(-1),
        INTERSTITIALAD(3),//插页
        NATIVEAD(0),//原生
        BANNERAD(1),//banner
        NATIVEBANNERAD(4),//原生横向
        OPENAD(5),
        REWARDEDAD(6);

        private Integer mValue;

        AdType(int value) {
            mValue = value;
        }

        public Integer getValue() {
            return mValue;
        }
    }

    /**
     * Codes are neither ordered nor contiguous: SPLASHADHOT is 56, and 3 and 5 are unused, so
     * getValue() and ordinal() cannot stand in for each other.
     */
    public enum Position implements Serializable {


        NULL(-1),
        SPLASHADCOLD(0),//启动冷广告
        SPLASHADHOT(56),//启动热广告
        CONNECTAD(1),//连接广告
        DISCONNECTAD(2),//断开连接的广告
        MAINBANNERAD(4),//主界面下面的 banner 广告
        LOCALAD(7),//本地广告
        CONNECTREPORTAD(6),//连接成功界面的 banner广告
        BACKAD(8);


        private Integer mValue;

        Position(int value) {
            mValue = value;
        }

        public Integer getValue() {
            return mValue;
        }
    }

    /**
     * 广告来源 Admob或者FB
     */
    public enum AdSource implements Serializable {
        /**
         * ADMOB has code 0 although it is declared third; NULL carries -1.
         */
        NULL(-1),
        FB(1),
        ADMOB(0),
        MAX(2);
        private Integer mValue;

        AdSource(int value) {
            mValue = value;
        }

        public Integer getValue() {
            return mValue;
        }
    }

    /**
     * 广告对应的位置
     */
    public enum AdCachePosition implements Serializable {
        /**
         * Carries no integer code; AdsMemoryCache uses these constants as the keys under which
         * loaded ads are put, fetched and removed.
         */
        INTERSTITIAL4DC,
        INTERSTITIAL4C,
        NATIVE4DC,
        NATIVE4C,
        BANNER4NORMAL
    }

    /**
     * volatile makes a write by one thread visible to others without locking.
     */
    public static volatile boolean speedTestTag = false;
    public static volatile boolean speedTestIsRunning = false;

    public static volatile boolean timerTaskStop = false;


}
