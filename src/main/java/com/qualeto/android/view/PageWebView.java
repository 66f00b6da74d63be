/*
 * WebView for the article page that is created from layout XML through the AttributeSet
 * constructor. It keeps one ReachBottomListener; setting another replaces it, and null clears it.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 文章页的WebView，可设置滚动到底部的监听者
 */
public class PageWebView extends WebView {

    private ReachBottomListener reachBottomListener;

    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReachBottomListener(ReachBottomListener reachBottomListener) {
        this.reachBottomListener = reachBottomListener;
    }

    public interface ReachBottomListener {
        void onReachBottom();
    }
}
