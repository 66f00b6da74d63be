/*
 * Shows the items of the adapter's own MobileReaderModule as list rows with title, site name, time
 * and an optional thumbnail. Callers fill the list through getReaderModule and then notify the
 * adapter. The three flags change how rows look from the next getView on. Each row's tag is its
 * position and is set on every bind, so recycled rows point at their new item.
 */
package com.qualeto.android.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageOperator;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;

/**
 * 文章列表。每行的tag是它的位置，点击时由showArticlePage打开文章
 */
public class ItemInfoListBaseAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final ImageLoader imageLoader;

    private final int thumbnailSize;

    /**
     * Created once and never replaced. getCount and getItem read its item list on each call, so
     * changes show after a data-set notification.
     */
    private final MobileReaderModule readerModule = new MobileReaderModule();

    /**
     * When false, rows with a thumbnail URL show only the default image and load nothing.
     */
    private boolean loadThumbnail;

    private boolean hideWebSiteName;

    private boolean hideDisplayTime;

    public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader) {
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    public int getCount() {
        return readerModule.getItemInfos().size();
    }

    public MobileItemInfo getItem(int position) {
        return readerModule.getItemInfos().get(position);
    }

    /**
     * The position doubles as the id, so ids shift when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is and only its contents are rebound below.
        if (view == null) {
            view = inflater.inflate(R.layout.reader_list_item, parent, false);
        }
        // Set every time, because a recycled view still carries the position of its previous row.
        view.setTag(position);
        MobileItemInfo itemInfo = getItem(position);
        ((TextView) view.findViewById(R.id.item_title)).setText(itemInfo.getTitle());
        TextView siteName = (TextView) view.findViewById(R.id.site_name);
        siteName.setText(itemInfo.getSiteName());
        siteName.setVisibility(hideWebSiteName ? View.GONE : View.VISIBLE);
        TextView displayTime = (TextView) view.findViewById(R.id.display_time);
        // Month-day and hour:minute, for example 03-07 14:05.
        displayTime.setText(DateFormat.format("MM-dd kk:mm", itemInfo.getDisplayTime()));
        displayTime.setVisibility(hideDisplayTime ? View.GONE : View.VISIBLE);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        // Rows without a thumbnail URL hide the image view entirely. Visibility is set in both
        // branches because recycled views keep their old state.
        if (itemInfo.getThumbnailUrl() == null) {
            thumbnail.setVisibility(View.GONE);
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            // 不加载缩略图时显示默认图标
            imageLoader.displayImage(loadThumbnail ? Utils.imageUrl(itemInfo.getThumbnailUrl(), ImageOperator.THUMBNAIL_CROP, thumbnailSize) : null,
                    thumbnail, null, R.drawable.default_thumbnail);
        }
        return view;
    }

    public MobileReaderModule getReaderModule() {
        return readerModule;
    }

    public void setImageDisplayPolicy(boolean loadThumbnail) {
        this.loadThumbnail = loadThumbnail;
    }

    public void setHideWebSiteName(boolean hideWebSiteName) {
        this.hideWebSiteName = hideWebSiteName;
    }

    public void setHideDisplayTime(boolean hideDisplayTime) {
        this.hideDisplayTime = hideDisplayTime;
    }
}
