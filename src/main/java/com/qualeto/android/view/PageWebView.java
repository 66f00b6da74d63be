package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 滚动到底部时通知监听者的WebView
 */
public class PageWebView extends WebView {

    private ReachBottomListener reachBottomListener;

    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReachBottomListener(ReachBottomListener reachBottomListener) {
        this.reachBottomListener = reachBottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (reachBottomListener != null && t + getHeight() >= getContentHeight() * getScale()) {
            reachBottomListener.onReachBottom();
        }
    }

    public interface ReachBottomListener {
        void onReachBottom();
    }
}
