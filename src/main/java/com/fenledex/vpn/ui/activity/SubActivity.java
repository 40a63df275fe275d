/*
 * Runs a subscription screen where the user picks a weekly, monthly or yearly plan and starts the
 * purchase through the base activity's subscribe call. On a successful purchase, onSubSuccess
 * marks the user as subscribed, posts the purchase details to the server and stores start and end
 * times in MMKV, then closes the screen. A horizontal list of feature tips scrolls itself through
 * a Handler message loop that starts after layout, stops in onStop and resumes in onRestart. The
 * field index holds the chosen plan and is shared by the plan rows, which set it, and the
 * subscribe button, which reads it.
 */
package com.fenledex.vpn.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.fenledex.vpn.App;
import com.fenledex.vpn.R;
import com.fenledex.vpn.data.AdsCacheData;
import com.fenledex.vpn.utils.AppAPI;
import com.fenledex.vpn.utils.GetSomeUniqueKeys;
import com.fenledex.vpn.utils.LanguageUtils;
import com.fenledex.vpn.utils.LogUtils;
import com.fenledex.vpn.utils.SingleVolleyRequestQueue;
import com.fenledex.vpn.utils.XJsonObjectRequest;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import per.goweii.anylayer.AnyLayer;

public class SubActivity extends SubBaseActivity {

    /**
     * Message code for the auto-scroll loop; the handler ignores any other message.
     */
    private static final int MOVE = 26;
    public static final String UNSUBLINK = "app/v2/user/unsub";
    /**
     * Plan choice matching WEEK, MONTH and YEAR (0, 1, 2); starting at 2 means tapping subscribe
     * without touching a row buys the yearly SKU.
     */
    private int index = 2;

    private LinearLayout rlWeek, rlMonth, rlYear;
    private Button btnSub;
    private ImageView ivClose;
    private RecyclerView reTips;
    private TextView tvRestore, tvTerms, tvPrivacy;

    public static final String SUBLINK = "app/v2/user/sub";

    private BillingProcessor billingProcess;
    /**
     * Holds the SKU of the most recent subscribe tap, written after the subscribe call.
     */
    private String subSku = "";

    int[] styleBgs = new int[]{
            R.drawable.tips_sub_speed,
            R.drawable.tips_sub_stream,
            R.drawable.tips_sub_local,
            R.drawable.tips_sub_tech,
            R.drawable.tips_sub_encryption,
            R.drawable.tips_sub_linked,
            R.drawable.tips_sub_noad
    };

    int[] styleIcons = new int[]{
            R.drawable.ic_speed_sub,
            R.drawable.ic_hd_sub,
            R.drawable.ic_local_sub,
            R.drawable.ic_tech_sub,
            R.drawable.ic_encryption_sub,
            R.drawable.ic_device_sub,
            R.drawable.ic_no_ad_sub
    };

    /**
     * styleIcons and styleLabels are read by the same position, so they must stay equal in length
     * and order; the adapter uses styleLabels.length as its modulus, so a shorter icon array would
     * index out of range.
     */
    int[] styleLabels = new int[]{
            R.string.string_sub_connection_speed,
            R.string.string_sub_streaming_hd,
            R.string.string_sub_virtual_locations,
            R.string.string_sub_tech,
            R.string.string_sub_encryption,
            R.string.string_sub_linked,
            R.string.string_sub_no_ad
    };

    /**
     * Set true in onStop so the scroll loop stops rescheduling itself; cleared again in onRestart.
     */
    private boolean flag;
    private final static int WEEK = 0;
    private final static int MONTH = 1;
    private final static int YEAR = 2;

    // Keeps scrolling the tips list until the activity is stopped
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MOVE) {
                // Dropping queued MOVE messages first keeps only one tick chain alive, even if
                // onRestart posts a new tick while an older one is still pending.
                handler.removeMessages(MOVE);
                // While getScrollX() is 0, each tick moves 3 pixels; at one tick per 10 ms that is
                // about 300 pixels per second.
                reTips.scrollBy(reTips.getScrollX() + 3, reTips.getScrollY());
                if (!flag) {
                    handler.sendEmptyMessageDelayed(MOVE, 10);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void initView() {
        // The views must be found before initClick runs, because it attaches listeners to every
        // one of them.
        setContentView(R.layout.activity_sub_new);

        rlWeek = findViewById(R.id.rl_week);
        rlMonth = findViewById(R.id.rl_month);
        rlYear = findViewById(R.id.rl_year);
        btnSub = findViewById(R.id.btn_sub);
        ivClose = findViewById(R.id.iv_close);
        reTips = findViewById(R.id.re_tips);
        tvRestore = findViewById(R.id.tv_restore);
        tvTerms = findViewById(R.id.tv_terms);
        tvPrivacy = findViewById(R.id.tv_privacy);

        initClick();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        if (reTips != null) {
            // The layout manager, the adapter and the first scroll tick are deferred until the
            // view's message queue runs; scrolling then begins 500 ms later.
            reTips.post(new Runnable() {
                @Override
                public void run() {
                    reTips.setLayoutManager(linearLayoutManager);
                    reTips.setAdapter(new MyAdapter());

                    handler.sendEmptyMessageDelayed(MOVE, 500);
                }
            });
        }


    }


    @Override
    protected void onSubSuccess(Purchase purchase) {
        // A null purchase skips all recording, and any exception from reporting or recording is
        // caught, so the screen closes in every case.
        try {
            if (purchase != null) {
                AdsCacheData.SUBUSER = true;

                upDateSubStatus(purchase);
                recordSub(purchase);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();

    }



    /**
     * Keeps local subscription state in the "sub_user_info" MMKV store: "active" is set to "true",
     * "start_time" is written only when none is stored yet, and "end_time" is the purchase time
     * plus the plan length. For example, a yearly SKU bought at time T gives T plus 365 days. An
     * SKU that matches no case leaves "end_time" unchanged.
     */
    private void recordSub(Purchase purchase) {
        if (purchase != null) {
            String productId = purchase.getSku();
            Calendar calendar = Calendar.getInstance();
            long startTime = calendar.getTimeInMillis();
            // The current time is read into startTime before the calendar is moved to the purchase
            // time, which then serves as the base for end_time.
            calendar.setTimeInMillis(purchase.getPurchaseTime());
            MMKV mmkv = MMKV.mmkvWithID("sub_user_info");
            long serviceStartTime = mmkv.decodeLong("start_time", 0);
            mmkv.encode("active", "true");


            if (serviceStartTime == 0) {
                mmkv.encode("start_time", startTime);
            }
            switch (productId) {
                case "fastvpnpro.29.99.year.0dayfree.0grace":
                    calendar.add(Calendar.DAY_OF_YEAR, 365);
                    mmkv.encode("end_time", calendar.getTimeInMillis());
                    break;
                case "fastvpnpro.5.99.month.0dayfree.0grace":
                    calendar.add(Calendar.DAY_OF_YEAR, 30);
                    mmkv.encode("end_time", calendar.getTimeInMillis());
                    break;
                case "fastvpnpro.3.99.week.0dayfree.0grace":
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                    mmkv.encode("end_time", calendar.getTimeInMillis());
                    break;
            }
        }

    }

    /**
     * Sends one POST to the subscription endpoint with the device id, a fixed app id, the SKU, the
     * price, the currency, the auto-renew flag and the purchase time. Both the response and error
     * callbacks are empty, so the outcome has no effect on the screen.
     */
    private void upDateSubStatus(Purchase purchase) {
        String sku = purchase.getSku();
        String originalPrice = "0.0";
        String currency = "";

        // When the base activity has no details for this SKU, unitPrice is sent as "0.0".
        SkuDetails skuDetails = SubActivity.super.getSkuDetails(sku);
        if (skuDetails != null) {
            try {
                originalPrice = skuDetails.getOriginalPrice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String OrderJson = purchase.getOriginalJson();
        LogUtils.Companion.d("Billing", "OrderJson---" + OrderJson);
        boolean subStatus = purchase.isAutoRenewing();
        long subTime = purchase.getPurchaseTime();

        String uniqueId = GetSomeUniqueKeys.getUniqueId(this);
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", uniqueId);
        params.put("appId", "10081");
        params.put("subscribeId", sku);
        params.put("unitPrice", originalPrice);
        params.put("currency", currency);
        params.put("autoSubStatus", subStatus);
        params.put("subscribeTime", subTime);
        JSONObject json = new JSONObject(params);

        XJsonObjectRequest jsonObjectRequest = new XJsonObjectRequest(Request.Method.POST,
                AppAPI.API + SUBLINK, json, response -> {

        }, error -> {

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Every request carries the shared header map from GetSomeUniqueKeys.
                return GetSomeUniqueKeys.getHead();
            }
        };

        // The request goes onto the app-wide Volley queue and runs asynchronously, so this method
        // returns before the server answers.
        SingleVolleyRequestQueue.getInstance(SubActivity.this).addToRequestQueue(jsonObjectRequest);

    }


    private void initClick() {
        ivClose.setOnClickListener(v -> {
            finish();
        });

        // Each plan row marks itself selected, marks the other two unselected and updates index.
        // The yearly row always uses the "_top" background variants.
        rlWeek.setOnClickListener(v -> {
            rlWeek.setBackgroundResource(R.drawable.bg_sub_selected);
            rlMonth.setBackgroundResource(R.drawable.bg_sub_unselect);
            rlYear.setBackgroundResource(R.drawable.bg_sub_unselect_top);
            index = 0;
        });

        rlMonth.setOnClickListener(v -> {
            rlWeek.setBackgroundResource(R.drawable.bg_sub_unselect);
            rlMonth.setBackgroundResource(R.drawable.bg_sub_selected);
            rlYear.setBackgroundResource(R.drawable.bg_sub_unselect_top);
            index = 1;
        });

        rlYear.setOnClickListener(v -> {
            rlWeek.setBackgroundResource(R.drawable.bg_sub_unselect);
            rlMonth.setBackgroundResource(R.drawable.bg_sub_unselect);
            rlYear.setBackgroundResource(R.drawable.bg_sub_selected_top);
            index = 2;
        });

        // Shows a hint for 2.5 seconds, 300 px above the bottom, then hands the restore work to
        // the base activity.
        tvRestore.setOnClickListener(v -> {
            AnyLayer.toast(this)
                    .duration(2500)
                    .marginBottom(300)
                    .message(R.string.string_main_restore_text)
                    .show();
            restore();
        });

        tvTerms.setOnClickListener(v -> {
            // The app's chosen language code, lowercased, becomes the path segment before the
            // document name; for example, "en" gives doc/en/TermsOfService.html, which opens in
            // WebActivity.
            String text = LanguageUtils.getSetLocale(this).getLanguage().toLowerCase();
            String url = "https://docs.vpnapp.example/doc/" + text + "/TermsOfService.html";
            Intent intent = new Intent(SubActivity.this, WebActivity.class);
            intent.putExtra("intent_url", url);
            startActivity(intent);
        });
        tvPrivacy.setOnClickListener(v -> {
            String text = LanguageUtils.getSetLocale(this).getLanguage().toLowerCase();
            String url = "https://docs.vpnapp.example/doc/" + text + "/PrivacyPolicy.html";
            Intent intent = new Intent(SubActivity.this, WebActivity.class);
            intent.putExtra("intent_url", url);
            startActivity(intent);
        });

        btnSub.setOnClickListener(v -> {
            // When the base activity reports that billing is not ready, the user sees a long toast
            // and no purchase starts.
            if (!super.isReady()) {
                LogUtils.Companion.d("SUB", "In-app billing service is unavailable");
                Toast.makeText(App.applicationContext, getString(R.string.string_sub_error_no_gp), Toast.LENGTH_LONG).show();
                return;
            }
            // Maps index to the SKU used for the purchase; these strings must match the ones in
            // recordSub, or no end time is recorded.
            switch (index) {
                case WEEK:
                    subscribe("fastvpnpro.3.99.week.0dayfree.0grace");
                    subSku = "fastvpnpro.3.99.week.0dayfree.0grace";
                    break;
                case MONTH:
                    subscribe("fastvpnpro.5.99.month.0dayfree.0grace");
                    subSku = "fastvpnpro.5.99.month.0dayfree.0grace";
                    break;
                case YEAR:
                    subscribe("fastvpnpro.29.99.year.0dayfree.0grace");
                    subSku = "fastvpnpro.29.99.year.0dayfree.0grace";
                    break;

            }

        });

    }

    /**
     * Changes margins only when the view's layout params support margins, otherwise it does
     * nothing; requestLayout makes the new margins take effect.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }


    /**
     * Feeds the tips list, reusing the fixed label and icon arrays for every row.
     */
    class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new MyViewHolder(LayoutInflater.from(SubActivity.this).inflate(R.layout.sub_tips_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Wraps the position around the seven tips; for example, position 9 gives 9 % 7 = 2,
            // the virtual-locations label with the local icon.
            int i = position % styleLabels.length;
            holder.tvLabel.setText(getString(styleLabels[i]));
            holder.ivPhoto.setImageResource(styleIcons[i]);
        }

        // Large count so the tips appear to loop endlessly
        @Override
        public int getItemCount() {
            // Returns 100000 rows so the auto-scroll can run for a long time while the seven tips
            // repeat.
            return 100000;
        }


    }

    /**
     * Caches the icon and label views of one tip row so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivPhoto;
        private TextView tvLabel;
        private RelativeLayout clBg;

        public MyViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_icon);
            tvLabel = itemView.findViewById(R.id.tv_tips);
            clBg = itemView.findViewById(R.id.cl_bg);
        }
    }

    @Override
    protected void onRestart() {
        // Clearing flag before posting lets the new tick keep rescheduling itself; any duplicate
        // chain is merged by removeMessages in handleMessage.
        flag = false;
        handler.sendEmptyMessageDelayed(MOVE, 10);
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // A tick that is already queued still scrolls once, but it sees flag set and posts no
        // further tick.
        flag = true;
        super.onStop();
    }


}
