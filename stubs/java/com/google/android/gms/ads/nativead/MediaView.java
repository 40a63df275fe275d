// Stand-in for com.google.android.gms.ads.nativead.MediaView (not the real SDK): shows the
// MediaContent's main image.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

/**
 * Shows only the content's main image, cropped to fill by default; unlike the SDK's MediaView, it
 * never plays video.
 */
public class MediaView extends FrameLayout {
    private final ImageView imageView;
    private MediaContent mediaContent;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MediaContent getMediaContent() { return mediaContent; }

    public void setMediaContent(MediaContent content) {
        mediaContent = content;
        imageView.setImageDrawable(content == null ? null : content.getMainImage());
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }
}
