/*
 * Stand-in for the SlidingMenu library (not served by any registry): a small working replacement
 * with the members the app calls: toggle() slides the content (above view) aside to show the
 * menu (behind view) and back. No swipe gestures, shadow or fade.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View behind;
    private View above;
    private int behindOffset;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(View view) {
        removeView(behind);
        behind = view;
        addView(behind, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    public void setContent(View view) {
        removeView(above);
        above = view;
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        update();
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setTouchModeAbove(int touchMode) {
    }

    public void toggle() {
        menuShowing = !menuShowing;
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        update();
    }

    private void update() {
        if (behind != null) {
            behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
            behind.setPadding(0, 0, behindOffset, 0);
        }
        if (above != null) {
            above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
        }
    }
}
