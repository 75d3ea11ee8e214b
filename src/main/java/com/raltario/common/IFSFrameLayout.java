/*
 * A FrameLayout that, with fit on, pads itself by the system window insets and consumes them; with
 * fit off it clears its padding and lets the insets pass on. setFit asks for the insets to be
 * dispatched again so a change takes effect, through requestApplyInsets on API 20 and later and
 * requestFitSystemWindows before that.
 */
package com.raltario.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class IFSFrameLayout extends FrameLayout {

    private boolean         m_bFit;

    public IFSFrameLayout(Context context) {
        super(context);
        m_bFit = false;
    }

    public IFSFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_bFit = false;
    }

    public IFSFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_bFit = false;
    }

    public boolean      isFit() { return this.m_bFit; };

    public void         setFit(boolean barFit)
    {
        // An unchanged value returns early, so no new inset pass is requested.
        if (m_bFit == barFit)
            return;

        m_bFit = barFit;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            requestApplyInsets();
        else
            requestFitSystemWindows();
    }

    @Override
    protected boolean       fitSystemWindows(Rect insets)
    {
        if (this.m_bFit) {
            setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return true;
        }
        else {
            // Clearing padding here also wipes any padding set from XML or code whenever insets
            // arrive with fit off.
            setPadding(0, 0, 0, 0);
            return false;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public WindowInsets     onApplyWindowInsets(WindowInsets insets)
    {
        if (m_bFit)
        {
            setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

            // Consuming the insets stops child views from applying the same system-window insets
            // again.
            return insets.consumeSystemWindowInsets();
        }
        else
        {
            setPadding(0, 0, 0, 0);
            return insets;
        }
    }
}
