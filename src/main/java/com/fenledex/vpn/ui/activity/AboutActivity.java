/*
 * Shows the about screen: the app version, an about text drawn without underlines, and a hidden
 * panel that shows the device id and is revealed by rapid taps on the app icon. onCreate binds
 * every view in initView before initClick wires the listeners, so the listeners can use the bound
 * fields. mHits holds tap times between calls to onDisplaySettingButton and is reset once the
 * panel shows. onPause hides the panel again, so it has to be unlocked anew each time the screen
 * comes back.
 */
package com.fenledex.vpn.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fenledex.vpn.R;
import com.fenledex.vpn.utils.GetSomeUniqueKeys;
import com.fenledex.vpn.utils.Utils;

public class AboutActivity extends BaseActivity {

    private LinearLayout llback;
    private TextView tvAbout;
    private TextView tvVersion;
    private TextView copy;
    private TextView tvId;
    private ConstraintLayout clID;
    private ImageView ivICON;
    private String versionName;
    /**
     * Times of the last five icon taps, oldest at index 0; null before the first tap and again
     * after each reveal.
     */
    long[] mHits = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
        initClick();
    }

    private void initView() {
        llback = findViewById(R.id.ll_back);
        tvVersion = findViewById(R.id.tv_version_app);
        ivICON = findViewById(R.id.iv_icon_app);

        copy = findViewById(R.id.tv_copy);
        tvId = findViewById(R.id.tv_id);
        clID = findViewById(R.id.cl_device_id);
        tvAbout = findViewById(R.id.tv_about);

        // If the package lookup throws, the label falls back to V1.0.0 instead of showing no
        // version.
        try {
            versionName = Utils.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.0";
        }


        tvVersion.setText("V" + versionName);

        NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
        // Only a Spannable text can take the span; text of any other type keeps its default
        // styling.
        if (tvAbout.getText() instanceof Spannable) {
            Spannable mySpannable = (Spannable) tvAbout.getText();
            mySpannable.setSpan(noUnderlineSpan, 0, mySpannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 去掉下划线
     */
    public class NoUnderlineSpan extends UnderlineSpan {
        /**
         * Draws every character it covers in colorTextBlack with no underline; as an inner class
         * it reads the color through the activity's resources.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(getResources().getColor(R.color.colorTextBlack));
            tp.setUnderlineText(false);
        }
    }

    @Override
    protected void onPause() {
        // Hiding the panel on pause keeps the id off screen on return; showing it again needs
        // another round of taps.
        clID.setVisibility(View.GONE);
        super.onPause();
    }

    private void initClick() {
        llback.setOnClickListener(view -> {
            finish();
        });

        ivICON.setOnClickListener(v -> {
            onDisplaySettingButton();
        });
        copy.setOnClickListener(v -> {
            // The id is fetched again here instead of read from tvId, so the copied value does not
            // depend on the panel having been filled.
            ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("Label", GetSomeUniqueKeys.getUniqueId(this));// 将ClipData内容放到系统剪贴板里。
            mClipboardManager.setPrimaryClip(mClipData);
            Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
        });
    }

    // Reveals the device id after five taps within two seconds
    public void onDisplaySettingButton() {
        if (mHits == null) {
            mHits = new long[5];
        }
        // Shifts the window left by one, dropping the oldest tap, and stores the newest time at
        // index 4. Example: taps at 1000, 1400, 1800, 2200 and 2600 ms leave mHits[0] at 1000, and
        // 2600 minus 1000 is 1600, which is within 2000, so the panel shows.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        if (SystemClock.uptimeMillis() - mHits[0] <= 2000) {

            // Resetting to null means the next reveal again needs five fresh taps, instead of
            // firing on every further tap.
            mHits = null;

            tvId.setText(GetSomeUniqueKeys.getUniqueId(this));
            clID.setVisibility(View.VISIBLE);

        }
    }
}
