/*
 * Image loading choice; each constant's ordinal is also its index in the matching array.
 */
package com.qualeto.android.activity.domain;

/**
 * 图片加载方式，顺序与R.array.image_load_modes一致
 */
public enum ImageLoadMode {
    /**
     * Reordering these constants changes which array entry each one maps to.
     */
    ALWAYS, ONLY_WIFI, NEVER
}
