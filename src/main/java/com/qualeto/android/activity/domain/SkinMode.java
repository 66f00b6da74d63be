/*
 * Day or night skin, read from the image loader and passed to updateSkins.
 */
package com.qualeto.android.activity.domain;

/**
 * 皮肤：日间、夜间
 */
public enum SkinMode {
    DAY, NIGHT
}
