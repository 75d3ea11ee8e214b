package com.raltario.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Frame that measures itself to the video aspect ratio according to the resize mode.
 */
public final class IFSExoplayer2AspectRatioFrameLayout extends FrameLayout {



    /**
     * Resize mode that maintains the aspect ratio of the content, shrinking the width or the height
     * of this layout so that the content fits inside it.
     */
    public static final int RESIZE_MODE_FIT = 0;
    /**
     * Resize mode that maintains the aspect ratio of the content, adjusting the height of this layout
     * to account for this, preserving the width of the layout.
     */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /**
     * Resize mode that maintains the aspect ratio of the content, adjusting the width of this layout
     * to account for this, preserving the height of the layout.
     */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /**
     * Resize mode that stretches the content, preserving the width and height of the layout.
     */
    public static final int RESIZE_MODE_FILL = 3;

    /**
     * Resize modes for {@link IFSExoplayer2AspectRatioFrameLayout}.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResizeMode {
    }

    /**
     * The {@link IFSExoplayer2AspectRatioFrameLayout} will not resize itself if the fractional difference
     * between its default aspect ratio and the aspect ratio of the surface is less than this
     * fraction.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;
    /**
     * Updates smaller than 0.2 in absolute ratio are ignored, e.g. 1.78 to 1.70 is skipped, while
     * 1.78 to 1.33 applies.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FOR_UPDATE = 0.2f;

    static final String TAG = "IFSAspectRatioFrameLayout";

    private float videoAspectRatio;
    private int resizeMode;

    public IFSExoplayer2AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public IFSExoplayer2AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the aspect ratio that this {@link IFSExoplayer2AspectRatioFrameLayout} should attempt to
     * maintain.
     *
     * @param widthHeightRatio The width to height ratio.
     */
    public void setAspectRatio(float widthHeightRatio) {
        if (this.videoAspectRatio != widthHeightRatio) {
            // The first ratio always applies when it exceeds 0.2, since videoAspectRatio starts at
            // 0.
            if (Math.abs(videoAspectRatio - widthHeightRatio) > MAX_ASPECT_RATIO_DEFORMATION_FOR_UPDATE) {
                IFSLog.d(TAG, "requestLayout " + (videoAspectRatio - widthHeightRatio));
                this.videoAspectRatio = widthHeightRatio;
                requestLayout();
            }
        }
    }

    /**
     * Set the {@link IFSExoplayer2AspectRatioFrameLayout} resize mode.
     *
     * @param resizeMode The resize mode.
     */
    public void setResizeMode(@ResizeMode int resizeMode) {
        if (this.resizeMode != resizeMode) {
            IFSLog.d(TAG, "setResizeMode ");
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0 or less, its initial value, leaves the default measurement unchanged.
        if (resizeMode == RESIZE_MODE_FILL || videoAspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        float viewAspectRatio = (float) width / height;
        // Positive means the video is wider than the view: 16/9 in a 4:3 view gives 1.78/1.33 - 1
        // = 0.33.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;
        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            // We're within the allowed tolerance.
            return;
        }

        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / videoAspectRatio) ;
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * videoAspectRatio) ;
                break;
            case RESIZE_MODE_FIT:
            default:
                // A wider video keeps the width and shrinks the height; a narrower one keeps the
                // height and shrinks the width.
                if (aspectDeformation > 0) {
                    height = (int) (width / videoAspectRatio);
                } else { // RESIZE_MODE_FIT && aspectDeformation < 0
                    width =  (int)(height * videoAspectRatio) ;
                }
                break;
        }
        IFSLog.d(TAG, "onMeasure w:" + width +  " h: " + height);
        // Measures again with exact sizes so children fill the corrected box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
