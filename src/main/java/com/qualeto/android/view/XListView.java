/*
 * ListView that treats a pull down at the top as a refresh and a pull up at the bottom as a
 * load-more request, and reports each to an IXListViewListener. A loading flag blocks further
 * requests until the owner calls onRefreshComplete or onLoadMoreComplete. The footer is visible
 * only while enablePullLoad(true) is in effect.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.R;

/**
 * 可下拉刷新、上拉加载更多的列表。头部显示加载状态，底部在可加载更多时显示
 */
public class XListView extends ListView {

    private final View header;

    private final TextView footer;

    private IXListViewListener listener;

    private boolean pullLoadEnabled;

    private boolean loading;

    private float downY;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        header = inflater.inflate(R.layout.xlistview_header, this, false);
        footer = (TextView) inflater.inflate(R.layout.xlistview_footer, this, false);
        // 头部和底部放在容器中，隐藏时不占位置
        addHeaderView(wrap(header), null, false);
        addFooterView(wrap(footer), null, false);
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
    }

    private View wrap(View view) {
        FrameLayout container = new FrameLayout(getContext());
        container.addView(view);
        return container;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void showLoadingState() {
        header.setVisibility(VISIBLE);
    }

    public void onRefreshComplete() {
        header.setVisibility(GONE);
        loading = false;
    }

    public void onLoadMoreComplete() {
        footer.setText(R.string.load_more);
        loading = false;
    }

    public void enablePullLoad(boolean enable) {
        pullLoadEnabled = enable;
        footer.setVisibility(enable ? VISIBLE : GONE);
    }

    // 在顶部下拉时刷新，在底部上拉时加载更多
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && !loading && listener != null) {
            float distance = ev.getY() - downY;
            float threshold = getResources().getDimension(R.dimen.pull_distance);
            if (distance > threshold && getFirstVisiblePosition() == 0) {
                loading = true;
                showLoadingState();
                listener.onRefresh();
            } else if (-distance > threshold && getLastVisiblePosition() >= getCount() - 1 && pullLoadEnabled) {
                loading = true;
                footer.setText(R.string.loading);
                listener.onLoadMore();
            }
        }
        // The event is always passed on, so normal scrolling and taps still work.
        return super.dispatchTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
