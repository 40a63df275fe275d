// Stand-in for per.goweii.anylayer.ToastLayer (not the real library): shows its message as an
// Android Toast near the bottom of the screen.
package per.goweii.anylayer;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastLayer extends Layer {
    private final Context context;
    private CharSequence message = "";
    private long duration = 2000;
    private int marginBottom;
    private Toast toast;

    ToastLayer(Context context) {
        this.context = context;
    }

    public ToastLayer message(int messageRes) {
        message = context.getString(messageRes);
        return this;
    }

    public ToastLayer message(CharSequence message) {
        this.message = message;
        return this;
    }

    /** In milliseconds; Toast knows only short (up to 2 s) and long. */
    public ToastLayer duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ToastLayer marginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    @Override
    public void show() {
        toast = Toast.makeText(context, message, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, marginBottom);
        toast.show();
    }

    @Override
    public void dismiss() {
        if (toast != null) toast.cancel();
    }
}
