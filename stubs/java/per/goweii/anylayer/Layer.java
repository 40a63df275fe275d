// Stand-in for per.goweii.anylayer.Layer (not the real library): the base of DialogLayer and
// ToastLayer with show/dismiss and click handlers on child views.
package per.goweii.anylayer;

import android.util.SparseArray;
import android.view.View;

public abstract class Layer {
    public interface OnClickListener {
        void onClick(Layer layer, View v);
    }

    public interface OnBackClickListener {
        void onBackClick(Layer layer);
    }

    /** Click handlers by child view id, bound when the layer shows. */
    protected final SparseArray<OnClickListener> clickListeners = new SparseArray<>();

    public Layer onClick(OnClickListener listener, int... viewIds) {
        for (int id : viewIds) clickListeners.put(id, listener);
        return this;
    }

    public abstract void show();

    public abstract void dismiss();
}
