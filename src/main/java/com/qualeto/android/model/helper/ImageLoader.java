/*
 * Shows a web image in an ImageView through AQuery with memory and file caching, always starting
 * from the default drawable. Also reads the saved skin mode, with DAY as the fallback.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.google.inject.Inject;
import com.qualeto.android.activity.domain.SkinMode;

/**
 * 通过AQuery显示网络图片（内存和文件缓存），没有地址或加载失败时显示默认图
 */
public class ImageLoader {

    @Inject
    private Application application;

    @Inject
    private PreferencesHelper prefHelper;

    public void displayImage(String url, ImageView imageView, View progress, int defaultResId) {
        // Set first so a recycled view never keeps an old image while loading. The default stays
        // as is when url is null.
        imageView.setImageResource(defaultResId);
        if (url != null) {
            // The two true flags turn on the memory and file cache. defaultResId is also the
            // fallback shown when loading fails.
            new AQuery(application).id(imageView).progress(progress).image(url, true, true, 0, defaultResId);
        }
    }

    public SkinMode skinMode() {
        return prefHelper.get(SkinMode.class, "current_skin", SkinMode.DAY);
    }
}
