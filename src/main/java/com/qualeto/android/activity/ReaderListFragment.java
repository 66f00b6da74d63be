/*
 * Fragment holding the article list: a top bar with title and sort controls above an XListView.
 * The list gets an ItemInfoListBaseAdapter and a LoadReaderItemsTask, and its refresh and
 * load-more gestures both run that same task with different modes. The getters and setters let the
 * host activity fill the list and change the header.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.LoadMode;
import com.qualeto.android.activity.task.LoadReaderItemsTask;
import com.qualeto.android.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.XListView;

import roboguice.fragment.RoboFragment;

/**
 * 文章列表：顶部栏（菜单按钮、标题、排序）和可刷新的列表
 */
public class ReaderListFragment extends RoboFragment {

    @Inject
    private ImageLoader imageLoader;

    private TextView title;

    private View sort;

    private ImageView sortBy;

    private ImageView triangle;

    private ItemInfoListBaseAdapter readerListAdapter;

    private LoadReaderItemsTask loadReaderItemsTask;

    /**
     * Every view field and the task are assigned here, so the setters and getters below are only
     * usable after this method has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reader_list, container, false);
        title = (TextView) view.findViewById(R.id.title);
        sort = view.findViewById(R.id.sort);
        sortBy = (ImageView) view.findViewById(R.id.sort_by);
        triangle = (ImageView) view.findViewById(R.id.triangle);
        XListView listView = (XListView) view.findViewById(R.id.list_view);
        readerListAdapter = new ItemInfoListBaseAdapter(getActivity(), imageLoader);
        listView.setAdapter(readerListAdapter);
        // The task is given the list and the no-likes hint view, which it can use to show results.
        loadReaderItemsTask = new LoadReaderItemsTask(getActivity(), listView, (TextView) view.findViewById(R.id.no_like_items_hint));
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh and load-more share one task instance and differ only in the
                // LoadMode passed.
                loadReaderItemsTask.execute(LoadMode.RELOAD);
            }

            @Override
            public void onLoadMore() {
                loadReaderItemsTask.execute(LoadMode.LOADMORE);
            }
        });
        return view;
    }

    public ItemInfoListBaseAdapter getReaderListAdapter() {
        return readerListAdapter;
    }

    public LoadReaderItemsTask getLoadReaderItemsTask() {
        return loadReaderItemsTask;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSortable(boolean sortable) {
        // GONE also frees the sort area's space, unlike INVISIBLE.
        sort.setVisibility(sortable ? View.VISIBLE : View.GONE);
    }

    public ImageView getSortBy() {
        return sortBy;
    }

    public ImageView getTriangle() {
        return triangle;
    }
}
