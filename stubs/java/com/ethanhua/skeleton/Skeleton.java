// Stand-in for com.ethanhua.skeleton.Skeleton (not the real library, which no registry here serves):
// Skeleton.bind(view) starts a ViewSkeletonScreen.Builder.
package com.ethanhua.skeleton;

import android.view.View;

public class Skeleton {
    public static ViewSkeletonScreen.Builder bind(View view) {
        return new ViewSkeletonScreen.Builder(view);
    }
}
