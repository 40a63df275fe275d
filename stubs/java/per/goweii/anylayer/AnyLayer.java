// Stand-in for per.goweii.anylayer.AnyLayer (not the real library, which no registry here serves):
// the two entry points the app uses, a dialog layer and a toast layer.
package per.goweii.anylayer;

import android.content.Context;

public final class AnyLayer {
    private AnyLayer() {
    }

    /** A dialog shown over the window of the given activity. */
    public static DialogLayer dialog(Context context) {
        return new DialogLayer(context);
    }

    /** A short text message at the bottom of the screen. */
    public static ToastLayer toast(Context context) {
        return new ToastLayer(context);
    }
}
