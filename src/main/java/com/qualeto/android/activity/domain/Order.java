/*
 * Sort orders for the article list, each carrying the drawable shown as its sort icon.
 */
package com.qualeto.android.activity.domain;

import com.qualeto.android.R;

/**
 * 文章列表的排序方式，排序弹窗中各项的tag为其名称
 */
public enum Order {

    /**
     * name() is what the sort popup tags hold, so renaming a constant breaks the match with those
     * tags.
     */
    TIME_DESC(R.drawable.sort_time),
    LIKES_DESC(R.drawable.sort_likes);

    private final int imageResId;

    private Order(int imageResId) {
        this.imageResId = imageResId;
    }

    public int getImageResId() {
        return imageResId;
    }
}
