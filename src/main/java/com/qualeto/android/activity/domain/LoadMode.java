/*
 * Mode passed to the reader items task by the list's refresh and load-more gestures.
 */
package com.qualeto.android.activity.domain;

/**
 * 列表加载方式：重新加载或加载更多
 */
public enum LoadMode {
    RELOAD, LOADMORE
}
