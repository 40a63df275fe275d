/*
 * Shows the VPN server list grouped by location, measures each node's ping delay and saves the
 * node the user picks. The list comes from AdsCacheData when it is already filled, otherwise from
 * stored JSON in AppConfiguration on a worker thread, and otherwise from a Volley request. A speed
 * test runs one ping task per node on threadPool and records each future in futureList. A
 * completion step then waits for all of them, copies AdsCacheData.peersInfoList into the default
 * and speed lists, sorts the speed list with sortList, and shows whichever list sortType selects.
 * Picking a node writes its data to MMKV and closes the screen; finish posts a MessageEvent once.
 */
package com.fenledex.vpn.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenledex.vpn.App;
import com.fenledex.vpn.R;
import com.fenledex.vpn.adapter.PeersListAdapter;
import com.fenledex.vpn.dao.MessageEvent;
import com.fenledex.vpn.dao.ServerInfo;
import com.fenledex.vpn.data.AdsCacheData;
import com.fenledex.vpn.utils.AppAPI;
import com.fenledex.vpn.utils.AppConfiguration;
import com.fenledex.vpn.utils.GetSomeUniqueKeys;
import com.fenledex.vpn.utils.GlobalContent;
import com.fenledex.vpn.utils.LanguageUtils;
import com.fenledex.vpn.utils.LocalThreadPools;
import com.fenledex.vpn.utils.SingleVolleyRequestQueue;
import com.fenledex.vpn.utils.Utils;
import com.fenledex.vpn.utils.XStringRequest;
import com.tencent.mmkv.MMKV;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;

import per.goweii.anylayer.AnyLayer;
import per.goweii.anylayer.DialogLayer;
import per.goweii.anylayer.Layer;

/**
 * The static fields (sortType, testisruning, speedTestTag, success) outlive one instance, so a
 * reopened screen sees the previous screen's sort mode and running flag.
 */
public class ChooseActivity extends BaseActivity {

    /**
     * Intent extra key; when true, the screen starts a speed test as soon as it has a server list.
     */
    public static final String RUN_SPEED_TEST = "run_speed_test";
    /**
     * Sent to mHandler ten seconds after a test starts; the handler only removes pending copies of
     * it.
     */
    private static final int SPEEDLOADING = 274;
    /**
     * Message that makes mHandler call testSpeed(true); posted with a delay so the list or the
     * stopped connection can settle first.
     */
    private static final int RUNSPEEDTEST = 275;
    /**
     * Set by getPeerInfo to tell whether writing the chosen node to MMKV threw.
     */
    private static boolean success;
    static int processors = Runtime.getRuntime().availableProcessors();
    /**
     * Raised by the stop button and checked by the ping loop after each group, so a stop ends
     * submission at the next group boundary. Pings already submitted still run.
     */
    private static volatile boolean speedTestTag = false;
    private static ExecutorService fixedThreadExecutor = Executors.newFixedThreadPool(processors + 1);
    /**
     * True from testSpeed() until the completion step; while set, new tests and sort clicks return
     * at once.
     */
    private static volatile boolean testisruning = false;
    /**
     * Chooses which cached result list initPeersList, the sort button and the completion step
     * show. DEFAULT keeps the server order and SORTED shows the fastest first.
     */
    private static State sortType = State.DEFAULT;
    /**
     * The list the adapter shows and that the click handlers index by group and child position. It
     * is often assigned one of the AdsCacheData lists by reference, so it shares that list object.
     */
    private List<ServerInfo> peersInfoList = new ArrayList<>();
    private PopupWindow mPopupWindow;
    private boolean sortbuttonisClick = false;
    private ImageView ivBack;
    private ExpandableListView elPeers;
    private PeersListAdapter myAdapter;
    private ImageView ivSpeedTest;
    private ImageView ivSort;
    private ConstraintLayout clSpeedTest;
    private ImageView ivStop;
    private Future<?> submit;
    private FrameLayout flLoading;
    private ImageView ivLoading;
    /**
     * Copy-on-write so the completion step can iterate it while the loop is still adding ping
     * futures from another thread.
     */
    private List<Future> futureList = new CopyOnWriteArrayList<>();

    /**
     * Becomes true only after a node is saved, and is carried in the MessageEvent that finish
     * posts.
     */
    private boolean dontShowAd = false;
    /**
     * Makes finish post its event once, even if finish is called again.
     */
    private boolean adFlag = false;

    /**
     * 40 fixed threads; the other pings wait in the queue, so no submit is refused however many
     * nodes there are.
     */
    private ExecutorService threadPool = setThread();

    /**
     * The node loop of the current test on Android N and later; the stop button cancels it and
     * clears the field.
     */
    private CompletableFuture<Void> future;

    /**
     * Copy of the RUN_SPEED_TEST extra, read again in onCreate, onNewIntent and onResume.
     */
    private boolean booleanExtra;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that the app has got past its first screen; onNewIntent does the same.
        App.firstRun = false;
        setContentView(R.layout.activity_choose);
        // Read before initPeersList, which decides from it whether to start a test.
        booleanExtra = getIntent().getBooleanExtra(RUN_SPEED_TEST, false);
        // initView must come first because initPeersList uses elPeers and flLoading.
        initView();
        initPeersList();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Re-reads the flag through getIntent(), as onResume does.
        super.onNewIntent(intent);
        App.firstRun = false;
        booleanExtra = getIntent().getBooleanExtra(RUN_SPEED_TEST, false);
    }


    /**
     * Picks one of three paths. If the cache holds a list and a result list for the current
     * sortType, it shows that list. If it holds a list but no such result, it shows a copy and
     * starts a quiet test. With no cached list it calls getPeerList. The adapter is created first,
     * on the empty list, so the view has an adapter before any data arrives.
     */
    private void initPeersList() {

        myAdapter = new PeersListAdapter(this, peersInfoList);
        elPeers.setAdapter(myAdapter);
        // PEERS信息有缓存的情况，直接对adapter进行赋值
        if (AdsCacheData.peersInfoList != null && !AdsCacheData.peersInfoList.isEmpty()) {
            // A fresh copy of the cached list; the branches below may swap it for a cached result
            // list, which is then shared by reference.
            peersInfoList = new ArrayList<>(AdsCacheData.peersInfoList);
            if (AdsCacheData.peersInfoListWithDelayDefult != null && !AdsCacheData.peersInfoListWithDelayDefult.isEmpty() && sortType == State.DEFAULT) {
                peersInfoList = AdsCacheData.peersInfoListWithDelayDefult;
            } else if (AdsCacheData.peersInfoListWithDelaySpeed != null && !AdsCacheData.peersInfoListWithDelaySpeed.isEmpty() && sortType == State.SORTED) {
                peersInfoList = AdsCacheData.peersInfoListWithDelaySpeed;
            } else {
                // With false, a connected VPN makes this a no-op (no dialog). Otherwise it runs
                // the test without the spinner or overlay.
                testSpeed(false);
            }
            myAdapter.setNewData(peersInfoList);
            myAdapter.notifyDataSetChanged();
            flLoading.setVisibility(View.GONE);
            if (booleanExtra) {
                // Runs testSpeed(true) one second later through mHandler, after the list has been
                // shown.
                mHandler.sendEmptyMessageDelayed(RUNSPEEDTEST, 1000);
            }
        } else {
            getPeerList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        booleanExtra = getIntent().getBooleanExtra(RUN_SPEED_TEST, false);
    }

    /**
     * Fetches the node list for this app id and device id. On status 200 it stores the raw
     * response, so getPeerList can use it next time, and puts the parsed list into peersInfoList
     * and a copy into AdsCacheData. The finished listener below refreshes the adapter and hides
     * the loading view when updateUi is true. It does this on success, on error and on a non-200
     * status alike; in those cases the list shown is whatever peersInfoList already held.
     */
    private void sycPeerInfo(boolean updateUi) {
        final String appId;
        // The app id depends on the store check and the Iron flag; only a store build that is not
        // Iron uses 10081.
        if (Utils.checkFromGP() && !AppConfiguration.getIsIron()) {
            appId = "10081";
        } else {
            appId = "10022";
        }
        final String url = AppAPI.API + "app/v2/vpsNode/list?appId=" + appId + "&deviceId=" + GetSomeUniqueKeys.getUniqueId(this);
        final XStringRequest stringRequest = new XStringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(response);
                            // getInteger returns an Integer; a missing status throws on unboxing
                            // and falls into the outer catch, so nothing is cached.
                            int status = jsonObject.getInteger("status");
                            if (status == 200) {
                                try {
                                    // The raw JSON is saved before the data array is parsed, so a
                                    // parse failure still leaves the response stored.
                                    AppConfiguration.putPeersInfoJson(ChooseActivity.this, response);
                                    List<ServerInfo> infoList = JSON.parseArray(jsonObject.getString("data"), ServerInfo.class);
                                    peersInfoList = infoList;
                                    AdsCacheData.peersInfoList = new ArrayList<>(infoList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are ignored here; the finished listener still runs for them and hides the
            // loading view.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return GetSomeUniqueKeys.getHead();
            }
        };
        SingleVolleyRequestQueue.getInstance(this).addToRequestQueue(stringRequest);

        // Volley calls this listener when a request finishes, whether it succeeded or failed. The
        // identity check ignores other requests on the shared queue. It removes itself in a later
        // step, as Volley is still looping over its listeners when it calls one.
        SingleVolleyRequestQueue.getInstance(this).getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                // Volley reports every request on the shared queue to this listener; only this
                // method's own request passes.
                if (request == stringRequest) {
                    mHandler.post(() -> SingleVolleyRequestQueue.getInstance(ChooseActivity.this).getRequestQueue().removeRequestFinishedListener(this));
                    // 在完成时执行的操作
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (updateUi) {
                                myAdapter.setNewData(peersInfoList);
                                myAdapter.notifyDataSetChanged();
                                flLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on LocalThreadPools. The stored response is read back; the string "NULL", in any case,
     * means nothing is stored and leads to a network fetch with the loading view shown. A stored
     * status of 200 fills peersInfoList and the cache. Any other status leaves both unchanged, but
     * the adapter is still refreshed and the loading view hidden.
     */
    private void getPeerList() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String peersInfoJson = AppConfiguration.getPeersInfoJson(ChooseActivity.this);
                if (!"NULL".equalsIgnoreCase(peersInfoJson)) {
                    JSONObject jsonObject = JSON.parseObject(peersInfoJson);
                    int status = jsonObject.getInteger("status");
                    if (status == 200) {
                        try {
                            List<ServerInfo> infoList = JSON.parseArray(jsonObject.getString("data"), ServerInfo.class);
                            peersInfoList = infoList;
                            AdsCacheData.peersInfoList = new ArrayList<>(infoList);
                            // Only a launch that asked for a speed test starts one here, on
                            // the UI thread, as it touches views.
                            if (booleanExtra) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        clSpeedTest.setVisibility(View.VISIBLE);
                                        testSpeed(true);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs on both status paths. For a non-200 status it shows the list
                    // peersInfoList already held, which on first load is the empty one.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            myAdapter.setNewData(peersInfoList);
                            myAdapter.notifyDataSetChanged();
                            flLoading.setVisibility(View.GONE);
                        }
                    });
                } else {
                    flLoading.setVisibility(View.VISIBLE);
                    sycPeerInfo(true);
                }

            }
        };
        LocalThreadPools.getInstance(this).execute(runnable);
    }


    /**
     * Submits one ping task to threadPool and records its future, so the completion step can wait
     * for it. Type 0 writes the delay to group indexGroup and type 1 to child indexChild of that
     * group, always in AdsCacheData.peersInfoList. Those ServerInfo objects are shared with the
     * lists copied from it, so their views see the same delays.
     */
    private void speedTest(String ip, int indexGroup, int indexChild, int type) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    Process p = null;
                    // A host starting with '-' would be read by ping as an option, so it is
                    // rejected and, like a blank one, stored as 10000 by the catch below.
                    if (ip == null || ip.trim().isEmpty() || ip.trim().startsWith("-")) {
                        throw new IllegalArgumentException("invalid host: " + ip);
                    }
                    // Four packets 0.2 s apart, each waiting at most one second for a reply; ping
                    // runs without a shell, with the host as a single argument.
                    p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "4", "-i", "0.2", "-W", "1", ip.trim()});
                    BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String str;
                    // 10000 is what remains when no summary line is found, for example when every
                    // packet is lost.
                    int speed = 10000;
                    while ((str = buf.readLine()) != null) {
                        // For "rtt min/avg/max/mdev = 23.456/31.789/40.012/5.678 ms" the first '/'
                        // from index 20 is at 29, the next '.' is at 32, and substring(30, 32)
                        // gives 31, the whole-millisecond part of the average.
                        if (str.contains("avg")) {
                            int i = str.indexOf("/", 20);
                            int j = str.indexOf(".", i);
                            speed = Integer.parseInt(str.substring(i + 1, j));
                        }
                    }
                    buf.close();
                    p.destroy();
                    if (type == 0) { //father
                        // A 10000 result overwrites the group only when it already holds 10000 or
                        // 10001, so a delay measured earlier survives a lost retest.
                        if (speed == 10000) {
                            if (AdsCacheData.peersInfoList.get(indexGroup).getDelay() == 10001 || AdsCacheData.peersInfoList.get(indexGroup).getDelay() == 10000) {
                                AdsCacheData.peersInfoList.get(indexGroup).setDelay(speed);
                            }
                        } else {
                            AdsCacheData.peersInfoList.get(indexGroup).setDelay(speed);
                        }
                    } else { //son
                        // Same rule for a child, with a size check because the child list may have
                        // changed since the index was taken.
                        if (speed == 10000) {
                            if (AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().size() > indexChild) {
                                final int delay = AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).getDelay();
                                if (delay == 10000 || delay == 10001) {
                                    AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).setDelay(speed);
                                }
                            }
                        } else {
                            if (AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().size() > indexChild) {
                                AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).setDelay(speed);
                            }
                        }
                    }
                    System.out.println("延迟:" + ip + "------" + speed + "--" + AdsCacheData.peersInfoList.get(indexGroup).getCnNodeName());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("延迟:" + ip + "------超时" + e.toString());
                    // Any exception, such as a rejected host or a failed parse, stores 10000
                    // directly, without the keep-previous rule above.
                    if (peersInfoList.size() >= indexGroup) {
                        if (type == 0) {
                            AdsCacheData.peersInfoList.get(indexGroup).setDelay(10000);
                        } else {
                            if (AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().size() > indexChild) {
                                AdsCacheData.peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).setDelay(10000);
                            }
                        }
                    }

                }
            }
        };
        Future<?> future = threadPool.submit(runnable);
        futureList.add(future);

    }


    /**
     * Saves the node at the clicked position as the connection target and closes the screen. A
     * group with no children stands for itself and uses its own links; otherwise the child at
     * indexChild is used. A VIP node for a user without a subscription opens SubActivity and saves
     * nothing. The group's child list must be non-null here.
     */
    private void getPeerInfo(int indexGroup, int indexChild) {
        if (peersInfoList == null || peersInfoList.isEmpty()) {
            flLoading.setVisibility(View.GONE);
            return;
        }
        String operator;
        String wg;
        if (peersInfoList.get(indexGroup).getChildrenNode().size() == 0) {
            operator = peersInfoList.get(indexGroup).getLink();
            wg = peersInfoList.get(indexGroup).getWgLink();
            if (peersInfoList.get(indexGroup).getIsVip() == 1 && !AdsCacheData.SUBUSER) {
                Intent intent = new Intent(this, SubActivity.class);
                startActivity(intent);
                return;
            }
        } else {
            operator = peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).getLink();
            wg = peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).getWgLink();
            if (peersInfoList.get(indexGroup).getChildrenNode().get(indexChild).getIsVip() == 1 && !AdsCacheData.SUBUSER) {
                Intent intent = new Intent(this, SubActivity.class);
                startActivity(intent);
                return;
            }
        }
        // While connected, the choice goes to the "connection_data_cache" store instead of
        // "connection_data", so the live connection's stored data is left as it is.
        if (peersInfoList.get(indexGroup).getChildrenNode().size() == 0) {
            try {
                MMKV connection_data = MMKV.mmkvWithID("connection_data");
                if (App.connection_status == GlobalContent.ConnectStatus.CONNECTED) {
                    connection_data = MMKV.mmkvWithID("connection_data_cache");
                } else {
                    connection_data = MMKV.mmkvWithID("connection_data");
                }
                connection_data.encode("id", peersInfoList.get(indexGroup).getId());
                connection_data.encode("server_id", peersInfoList.get(indexGroup).getServerId());
                connection_data.encode("link_wg", wg);
                connection_data.encode("link_op", operator);
                // City and country both receive the same localized node name.
                connection_data.encode("city", putString2LocalFather(peersInfoList, indexGroup));
                connection_data.encode("country", putString2LocalFather(peersInfoList, indexGroup));
                connection_data.encode("image", peersInfoList.get(indexGroup).getEnSimpleName());
                connection_data.encode("service_id", peersInfoList.get(indexGroup).getServerId());
                connection_data.encode("ip", peersInfoList.get(indexGroup).getNodeIp());
                connection_data.encode("ping", peersInfoList.get(indexGroup).getDelay());
                connection_data.encode("active", "true");
                success = true;
            } catch (Exception e) {
                success = false;
            }
        } else {
            List<ServerInfo.ChildrenNodeBean> childrenNode = peersInfoList.get(indexGroup).getChildrenNode();
            try {
                MMKV connection_data = MMKV.mmkvWithID("connection_data");
                if (App.connection_status == GlobalContent.ConnectStatus.CONNECTED) {
                    connection_data = MMKV.mmkvWithID("connection_data_cache");
                } else {
                    connection_data = MMKV.mmkvWithID("connection_data");
                }
                connection_data.encode("id", childrenNode.get(indexChild).getId());
                connection_data.encode("server_id", childrenNode.get(indexChild).getServerId());
                // Only the child path stores the group and child positions.
                connection_data.encode("index_group", indexGroup);
                connection_data.encode("index_child", indexChild);
                connection_data.encode("link_op", operator);
                connection_data.encode("link_wg", wg);
                connection_data.encode("city", putString2LocalSon(childrenNode, indexChild));
                connection_data.encode("country", putString2LocalSon(childrenNode, indexChild));
                connection_data.encode("image", peersInfoList.get(indexGroup).getEnSimpleName());
                connection_data.encode("service_id", childrenNode.get(indexChild).getServerId());
                connection_data.encode("ip", childrenNode.get(indexChild).getNodeIp());
                connection_data.encode("ping", childrenNode.get(indexChild).getDelay());
                connection_data.encode("active", "true");
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
        // On success dontShowAd is set before finish, so the posted MessageEvent carries true; a
        // failure shows a toast and keeps the screen open.
        if (success) {
            myAdapter.setNewData(peersInfoList);
            myAdapter.notifyDataSetChanged();
            myAdapter.setNewData(peersInfoList);
            myAdapter.notifyDataSetChanged();
            dontShowAd = true;
            finish();
        } else {
            Toast.makeText(App.applicationContext, getString(R.string.string_choose_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the group's node name in the app's chosen language. If the name for that language is
     * null it falls back to the English name, and to "" if that is null too. An empty list, a null
     * entry or a null child list also gives "". Each language constant maps to one getter of
     * getNodeNames(), used as named. The index i must be within the list.
     */
    private String putString2LocalFather(List<ServerInfo> infos, int i) {
        Locale localeCurrent = LanguageUtils.getSetLocale(this);
        String language = localeCurrent.getLanguage();
        String city;
        if (infos.isEmpty() || infos.get(i) == null || infos.get(i).getChildrenNode() == null) {
            city = "";
        } else if (Locale.ENGLISH.getLanguage().equals(language)) {
            city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
        } else if (Locale.CHINESE.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getCn() != null) {
                city = infos.get(i).getNodeNames().getCn();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (Locale.FRENCH.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getFr() != null) {
                city = infos.get(i).getNodeNames().getFr();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.SPANISH.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getEs() != null) {
                city = infos.get(i).getNodeNames().getEs();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.PT.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getPt() != null) {
                city = infos.get(i).getNodeNames().getPt();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.AR.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getSa() != null) {
                city = infos.get(i).getNodeNames().getSa();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.FA.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getIr() != null) {
                city = infos.get(i).getNodeNames().getIr();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.IN.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getId() != null) {
                city = infos.get(i).getNodeNames().getId();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.HI.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getIn() != null) {
                city = infos.get(i).getNodeNames().getIn();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else {
            city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
        }
        return city;
    }

    /**
     * Same lookup for a child node, without the null child-list check. The index i must be within
     * the list and getNodeNames() must be non-null.
     */
    private String putString2LocalSon(List<ServerInfo.ChildrenNodeBean> infos, int i) {
        Locale localeCurrent = LanguageUtils.getSetLocale(this);
        String language = localeCurrent.getLanguage();
        String city;
        if (infos.isEmpty() || infos.get(i) == null) {
            city = "";
        } else if (Locale.ENGLISH.getLanguage().equals(language)) {
            city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
        } else if (Locale.CHINESE.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getCn() != null) {
                city = infos.get(i).getNodeNames().getCn();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (Locale.FRENCH.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getFr() != null) {
                city = infos.get(i).getNodeNames().getFr();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.SPANISH.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getEs() != null) {
                city = infos.get(i).getNodeNames().getEs();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.PT.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getPt() != null) {
                city = infos.get(i).getNodeNames().getPt();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.AR.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getSa() != null) {
                city = infos.get(i).getNodeNames().getSa();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.FA.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getIr() != null) {
                city = infos.get(i).getNodeNames().getIr();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.IN.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getId() != null) {
                city = infos.get(i).getNodeNames().getId();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else if (LanguageUtils.HI.getLanguage().equals(language)) {
            if (infos.get(i).getNodeNames().getIn() != null) {
                city = infos.get(i).getNodeNames().getIn();
            } else {
                city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
            }
        } else {
            city = infos.get(i).getNodeNames().getEn() != null ? infos.get(i).getNodeNames().getEn() : "";
        }
        return city;
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        elPeers = findViewById(R.id.el_peers);
        ivSpeedTest = findViewById(R.id.iv_choose_speed);
        ivSort = findViewById(R.id.iv_choose_sort);
        clSpeedTest = findViewById(R.id.cl_speed_test);
        ivStop = findViewById(R.id.iv_test_stop);
        flLoading = findViewById(R.id.fl_loading);
        ivLoading = findViewById(R.id.iv_loading);
        this.mPopupWindow = new PopupWindow(this);
        // 返回
        ivBack.setOnClickListener(view -> finish());

        // An empty listener still makes the overlay take taps, so a tap on it while loading does
        // not fall through to the list beneath.
        flLoading.setOnClickListener(view -> {

        });
        // Ignored while a test runs. With results present, it toggles between the speed-sorted and
        // default lists and flips sortType. Otherwise sortList runs, which starts a test when no
        // sorted result exists yet.
        ivSort.setOnClickListener(view -> {

            if (testisruning) {
                return;
            }

            if (AdsCacheData.peersInfoListWithDelaySpeed != null && !AdsCacheData.peersInfoListWithDelaySpeed.isEmpty() && sortType == State.DEFAULT) {
                // 默认顺序的情况下，有现成的测速结果，直接切换到最快。
                if (myAdapter != null) {
                    peersInfoList = AdsCacheData.peersInfoListWithDelaySpeed;
                    sortType = State.SORTED;
                    myAdapter.setNewData(peersInfoList);
                    myAdapter.notifyDataSetChanged();
                }
                sortbuttonisClick = true;

            } else if (AdsCacheData.peersInfoListWithDelayDefult != null && !AdsCacheData.peersInfoListWithDelayDefult.isEmpty() && sortType == State.SORTED) {
                // 最快切换到默认
                if (myAdapter != null) {
                    sortType = State.DEFAULT;
                    peersInfoList = AdsCacheData.peersInfoListWithDelayDefult;
                    myAdapter.setNewData(peersInfoList);
                    myAdapter.notifyDataSetChanged();
                }
                sortbuttonisClick = true;
            } else {
                // 其他情况，排序，没有测速结果时重新测速。
                sortList();
            }
        });

        elPeers.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                getPeerInfo(groupPosition, childPosition);
                return true;
            }
        });

        elPeers.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // A group with zero or one child is chosen directly with child index 0, and
                // returning true keeps it from expanding. Larger groups return false and expand so
                // a child can be picked.
                if (peersInfoList != null && !peersInfoList.isEmpty() && peersInfoList.get(groupPosition).getChildrenNode() != null && peersInfoList.get(groupPosition).getChildrenNode().size() <= 1) {
                    getPeerInfo(groupPosition, 0);
                    return true;
                } else {
                    return false;
                }
            }
        });

        ivSpeedTest.setOnClickListener(view -> {
            // Passes true, so a connected VPN gets the refresh dialog and an idle one gets the
            // spinner and overlay.
            testSpeed(true);
        });

        // CompletableFuture.cancel ignores its interrupt flag. It completes the future with a
        // CancellationException, so the completion step starts straight away on a pool thread
        // while the loop keeps going until it checks speedTestTag.
        ivStop.setOnClickListener(view -> {
            // The overlay hides at once; on devices before N, only the flag stops the loop, as
            // there is no future to cancel.
            clSpeedTest.setVisibility(View.GONE);
            speedTestTag = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (future != null) {
                    future.cancel(false);
                    future = null;
                }
            }
        });


    }

    /**
     * When no speed list exists it starts a test and sets sortTag. Otherwise, for each group, the
     * children are sorted by ascending delay and the group takes its fastest child's delay. A
     * group without children keeps its own delay. The groups are then sorted by delay. Example:
     * children at 80, 35 and 10000 become 35, 80, 10000, and the group's delay becomes 35.
     */
    private void sortList() {
        if (testisruning) {
            return;
        }
        if (AdsCacheData.peersInfoListWithDelaySpeed == null || AdsCacheData.peersInfoListWithDelaySpeed.isEmpty()) {
            clSpeedTest.setVisibility(View.VISIBLE);
            testSpeed(true);
            sortTag = true;
        } else {
            for (int i = 0; i < AdsCacheData.peersInfoListWithDelaySpeed.size(); i++) {
                List<ServerInfo.ChildrenNodeBean> listSon = AdsCacheData.peersInfoListWithDelaySpeed.get(i).getChildrenNode();
                Collections.sort(listSon, new Comparator<ServerInfo.ChildrenNodeBean>() {
                    @Override
                    public int compare(ServerInfo.ChildrenNodeBean o1, ServerInfo.ChildrenNodeBean o2) {
                        return o1.getDelay() - o2.getDelay();
                    }
                });
                if (!AdsCacheData.peersInfoListWithDelaySpeed.get(i).getChildrenNode().isEmpty()) {
                    // The group's setDelay also shows in peersInfoListWithDelayDefult, because
                    // both lists hold the same ServerInfo objects; only the order of the outer
                    // list differs.
                    AdsCacheData.peersInfoListWithDelaySpeed.get(i).setDelay(listSon.get(0).getDelay());
                } else {
                    AdsCacheData.peersInfoListWithDelaySpeed.get(i).setDelay(AdsCacheData.peersInfoListWithDelaySpeed.get(i).getDelay());
                }
                AdsCacheData.peersInfoListWithDelaySpeed.get(i).setChildrenNode(listSon);
            }

            // Only the speed list's own order changes here; the default list keeps the server
            // order.
            Collections.sort(AdsCacheData.peersInfoListWithDelaySpeed, new Comparator<ServerInfo>() {
                @Override
                public int compare(ServerInfo o1, ServerInfo o2) {
                    return o1.getDelay() - o2.getDelay();
                }
            });
        }
        flLoading.setVisibility(View.GONE);
    }

    private void testSpeed(boolean refreshVpn) {
        // Cleared before the running check, so a call that returns early because a test is running
        // still un-stops that test's loop.
        speedTestTag = false;
        // 防止短时间内点击多次
        if (testisruning) {
            return;
        }

        // vpn已连接的情况弹窗提示刷新,未连接的时候直接测速
        if (App.connection_status == GlobalContent.ConnectStatus.CONNECTED) {
            if (refreshVpn) {
                showErrorDialog();
            }
        } else {
            // 开始转圈

            if (refreshVpn) {
                startAnim();
                clSpeedTest.setVisibility(View.VISIBLE);
            }
            testSpeed();
        }
    }

    /**
     * Starts the test without checks; callers go through testSpeed(boolean). On N and later, the
     * node loop runs on the common pool and a separate completion step builds the results. Before
     * N, a single LocalThreadPools task loops, waits and posts the results.
     */
    private void testSpeed() {
        testisruning = true;

        mHandler.sendEmptyMessageDelayed(SPEEDLOADING, 10000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // android N
            future = CompletableFuture.runAsync(() -> {
                if (AdsCacheData.peersInfoList == null || AdsCacheData.peersInfoList.isEmpty()) {
                    return;
                }
                // Each group's pings, for the group and then its children, are all submitted
                // before the stop flag is checked.
                for (int i = 0; i < AdsCacheData.peersInfoList.size(); i++) {
                    ServerInfo serverInfo = AdsCacheData.peersInfoList.get(i);
                    speedTest(serverInfo.getNodeIp(), i, 0, 0);
                    for (int ii = 0; ii < serverInfo.getChildrenNode().size(); ii++) {
                        speedTest(serverInfo.getChildrenNode().get(ii).getNodeIp(), i, ii, 1);
                    }

                    if (speedTestTag) {
                        break;
                    }
                }
            });
            // This runs on a pool thread, even when the stop button completes the future, and
            // spins until every ping in futureList is done. Only then are the result lists built
            // on the UI thread.
            future.whenCompleteAsync(new BiConsumer<Void, Throwable>() {
                @Override
                public void accept(Void unused, Throwable throwable) {
                    // 等待所有测速任务结束
                    boolean allDone = false;
                    while (!allDone) {
                        allDone = true;
                        for (Future<?> future1 : futureList) {
                            if (!future1.isDone()) {
                                allDone = false;
                                break;
                            }
                        }
                    }
                    Log.d("SPEED", "执行完成");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //将列表复制一份，用来固定延迟的升序。
                            AdsCacheData.peersInfoListWithDelayDefult = new ArrayList<>(AdsCacheData.peersInfoList);
                            AdsCacheData.peersInfoListWithDelaySpeed = new ArrayList<>(AdsCacheData.peersInfoList);

                            // Cleared before sortList, which returns early while a test is marked
                            // running.
                            testisruning = false;
                            sortList();
                            if (sortType == State.SORTED) {
                                sortTag = false;
                                // In sorted mode the screen shows the newly sorted list and clears
                                // sortTag; in default mode it shows the server order with the new
                                // delays.
                                peersInfoList = AdsCacheData.peersInfoListWithDelaySpeed;

                                if (myAdapter != null) {
                                    myAdapter.setNewData(AdsCacheData.peersInfoListWithDelaySpeed);
                                    myAdapter.notifyDataSetChanged();
                                }
                                sortbuttonisClick = true;
                            } else {
                                peersInfoList = AdsCacheData.peersInfoListWithDelayDefult;
                                if (myAdapter != null) {
                                    myAdapter.setNewData(AdsCacheData.peersInfoListWithDelayDefult);
                                    myAdapter.notifyDataSetChanged();
                                }
                            }

                            clSpeedTest.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            // before Android N
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (AdsCacheData.peersInfoList == null || AdsCacheData.peersInfoList.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < AdsCacheData.peersInfoList.size(); i++) {

                        ServerInfo serverInfo = AdsCacheData.peersInfoList.get(i);
                        String nodeIp = serverInfo.getNodeIp();
                        speedTest(nodeIp, i, 0, 0);
                        for (int ii = 0; ii < serverInfo.getChildrenNode().size(); ii++) {
                            String nodeIpSon = serverInfo.getChildrenNode().get(ii).getNodeIp();
                            speedTest(nodeIpSon, i, ii, 1);
                        }

                        if (speedTestTag) {
                            break;
                        }
                    }

                    // 等待所有测速任务结束
                    boolean allDone = false;
                    // Busy-waits on the worker thread until every future in futureList reports
                    // done.
                    while (!allDone) {
                        allDone = true;
                        for (Future<?> future1 : futureList) {
                            if (!future1.isDone()) {
                                allDone = false;
                                break;
                            }
                        }
                    }

                    // Cleared here as soon as the pings finish and again on the UI thread before
                    // sortList.
                    testisruning = false;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            //将列表复制一份，用来固定延迟的升序。

                            AdsCacheData.peersInfoListWithDelayDefult = new ArrayList<>(AdsCacheData.peersInfoList);
                            AdsCacheData.peersInfoListWithDelaySpeed = new ArrayList<>(AdsCacheData.peersInfoList);

                            testisruning = false;
                            sortList();
                            if (sortType == State.SORTED) {
                                sortTag = false;
                                peersInfoList = AdsCacheData.peersInfoListWithDelaySpeed;

                                if (myAdapter != null) {
                                    myAdapter.setNewData(AdsCacheData.peersInfoListWithDelaySpeed);
                                    myAdapter.notifyDataSetChanged();
                                }
                                sortbuttonisClick = true;
                            } else {
                                peersInfoList = AdsCacheData.peersInfoListWithDelayDefult;
                                if (myAdapter != null) {
                                    myAdapter.setNewData(AdsCacheData.peersInfoListWithDelayDefult);
                                    myAdapter.notifyDataSetChanged();
                                }
                            }
                            clSpeedTest.setVisibility(View.GONE);
                        }
                    });

                }
            };

            LocalThreadPools.getInstance(this).execute(runnable);
        }
    }

    /**
     * Core and maximum sizes are both 40; core threads too end after a second without work, so an
     * idle pool, and a closed screen's, holds none. Threads are named "DownloadTask#1",
     * "DownloadTask#2", and so on.
     */
    private ExecutorService setThread() {
        ThreadFactory msgNotifyThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "DownloadTask#" + mCount.getAndIncrement());
            }

        };
        // An unbounded queue, so with 40 core threads the pool never grows past 40 and the maximum
        // size has no effect.
        LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>();
        threadPool = new ThreadPoolExecutor(40, 40,
                1, TimeUnit.SECONDS, linkedBlockingQueue, msgNotifyThreadFactory
        );
        ((ThreadPoolExecutor) threadPool).allowCoreThreadTimeOut(true);
        return threadPool;
    }

    /**
     * Spins ivLoading about its centre once every 1.5 seconds, repeating until the view's
     * animation is cleared or replaced.
     */
    private void startAnim() {
        RotateAnimation rotateAnim = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lir = new LinearInterpolator();
        rotateAnim.setInterpolator(lir);
        rotateAnim.setDuration(1500);//设置动画持续周期
        rotateAnim.setRepeatCount(Animation.INFINITE);//设置重复次数
        rotateAnim.setFillAfter(true);//动画执行完后是否停留在执行完的状态
        rotateAnim.setStartOffset(10);//执行前的等待时间
        ivLoading.setAnimation(rotateAnim);
    }

    /**
     * Shown when a test is asked for while connected. OK sends the "home_fragment_broadcast_stop"
     * broadcast, shows the overlay and posts RUNSPEEDTEST after 1.5 seconds. If the connection
     * still reads as connected at that point, testSpeed(true) shows this dialog again instead of
     * testing. Cancel only hides the overlay.
     */
    private void showErrorDialog() {
        DialogLayer layer = AnyLayer.dialog(this)
                .contentView(R.layout.layout_dialog_refresh_vpn);
        layer.cancelableOnClickKeyBack(true);
        layer.cancelableOnTouchOutside(true);
        layer.backgroundColorRes(R.color.dialog_background);
        layer.onBackClick(new Layer.OnBackClickListener() {
            @Override
            public void onBackClick(Layer clickedLayer) {
                layer.dismiss();
            }
        });
        // 开始测速
        layer.onClick(new Layer.OnClickListener() {
            @Override
            public void onClick(Layer clickedLayer, View v) {
                layer.dismiss();
                Intent intent = new Intent("home_fragment_broadcast_stop");
                sendBroadcast(intent);
                clSpeedTest.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(RUNSPEEDTEST, 1500);
            }
        }, R.id.tv_ok);

        // 关闭
        layer.onClick(new Layer.OnClickListener() {
            @Override
            public void onClick(Layer clickedLayer, View v) {
                layer.dismiss();
                clSpeedTest.setVisibility(View.GONE);
            }
        }, R.id.tv_cancel);
        layer.show();
    }

    /**
     * Which cached order the list shows: DEFAULT for the server order and SORTED for fastest
     * first.
     */
    public enum State {
        DEFAULT,
        SORTED,
    }

    private boolean sortTag = false;

    /**
     * The Handler is created during field initialization, on the main thread, so its messages are
     * handled there. runOnUiThread inside it therefore runs its task at once.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SPEEDLOADING:
                    mHandler.removeMessages(SPEEDLOADING);
                    break;
                case RUNSPEEDTEST:
                    mHandler.removeMessages(RUNSPEEDTEST);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Goes through testSpeed(true), so the running check and the
                            // connected-VPN dialog still apply to delayed starts.
                            testSpeed(true);
                        }
                    });
                    break;
            }
        }
    };


    @Override
    public void finish() {
        super.finish();
        if (adFlag) {
            return;
        }
        adFlag = true;

        EventBus.getDefault().post(new MessageEvent(dontShowAd, ChooseActivity.class));
    }

}
