// Stand-in for per.goweii.anylayer.DialogLayer (not the real library): inflates its content layout
// into a full-window overlay on the activity's decor view, centred over a background colour.
package per.goweii.anylayer;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DialogLayer extends Layer {
    private final Context context;
    private int contentLayoutId;
    private boolean cancelableOnClickKeyBack = true;
    private boolean cancelableOnTouchOutside = true;
    private int backgroundColorRes;
    private OnBackClickListener onBackClickListener;
    private FrameLayout overlay;

    DialogLayer(Context context) {
        this.context = context;
    }

    public DialogLayer contentView(int layoutId) {
        contentLayoutId = layoutId;
        return this;
    }

    public DialogLayer cancelableOnClickKeyBack(boolean cancelable) {
        cancelableOnClickKeyBack = cancelable;
        return this;
    }

    public DialogLayer cancelableOnTouchOutside(boolean cancelable) {
        cancelableOnTouchOutside = cancelable;
        return this;
    }

    public DialogLayer backgroundColorRes(int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    /** Runs on the back key when back may cancel; without a listener back dismisses. */
    public DialogLayer onBackClick(OnBackClickListener listener) {
        onBackClickListener = listener;
        return this;
    }

    @Override
    public void show() {
        if (overlay != null) return;
        overlay = new FrameLayout(context);
        if (backgroundColorRes != 0) overlay.setBackgroundColor(context.getResources().getColor(backgroundColorRes));
        View content = LayoutInflater.from(context).inflate(contentLayoutId, overlay, false);
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
        overlay.addView(content);
        content.setClickable(true); // taps on the content don't count as outside
        overlay.setOnClickListener(v -> {
            if (cancelableOnTouchOutside) dismiss();
        });
        for (int i = 0; i < clickListeners.size(); i++) {
            OnClickListener listener = clickListeners.valueAt(i);
            View child = content.findViewById(clickListeners.keyAt(i));
            if (child != null) child.setOnClickListener(v -> listener.onClick(this, v));
        }
        overlay.setFocusableInTouchMode(true);
        overlay.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && cancelableOnClickKeyBack) {
                if (onBackClickListener != null) onBackClickListener.onBackClick(this);
                else dismiss();
            }
            return true;
        });
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
    }

    @Override
    public void dismiss() {
        if (overlay == null) return;
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
    }
}
