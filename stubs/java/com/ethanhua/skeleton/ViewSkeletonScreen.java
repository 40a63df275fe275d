// Stand-in for com.ethanhua.skeleton.ViewSkeletonScreen (not the real library): show() puts the
// placeholder layout in the bound view's place in its parent, hide() puts the view back. No shimmer
// animation is drawn; duration, shimmer and angle are kept only so the callers' chain compiles.
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewSkeletonScreen {
    private final View actualView;
    private final int layoutId;
    private View skeletonView;

    private ViewSkeletonScreen(Builder builder) {
        actualView = builder.view;
        layoutId = builder.layoutId;
    }

    private void show() {
        ViewGroup parent = (ViewGroup) actualView.getParent();
        if (parent == null) return;
        skeletonView = LayoutInflater.from(actualView.getContext()).inflate(layoutId, parent, false);
        int index = parent.indexOfChild(actualView);
        parent.removeView(actualView);
        parent.addView(skeletonView, index, actualView.getLayoutParams());
    }

    public void hide() {
        if (skeletonView == null) return;
        ViewGroup parent = (ViewGroup) skeletonView.getParent();
        int index = parent.indexOfChild(skeletonView);
        parent.removeView(skeletonView);
        parent.addView(actualView, index);
        skeletonView = null;
    }

    public static class Builder {
        private final View view;
        private int layoutId;

        public Builder(View view) {
            this.view = view;
        }

        public Builder load(int skeletonLayoutResID) {
            layoutId = skeletonLayoutResID;
            return this;
        }

        public Builder duration(int duration) {
            return this;
        }

        public Builder shimmer(boolean shimmer) {
            return this;
        }

        public Builder angle(int angle) {
            return this;
        }

        public ViewSkeletonScreen show() {
            ViewSkeletonScreen screen = new ViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }
}
