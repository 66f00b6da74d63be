/*
 * Base activity with an injected ImageLoader, whose skinMode() decides the skin. After creation it
 * applies the night skin when that is the saved mode. Subclasses and dialogs call updateSkins to
 * switch skins later.
 */
package com.qualeto.android.activity;

import android.os.Bundle;

import com.google.inject.Inject;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;

import roboguice.activity.RoboActivity;

/**
 * 界面基类。布局是日间样式，保存的皮肤为夜间时在创建后换成夜间皮肤
 */
public class TrackedRoboActivity extends RoboActivity {

    @Inject
    protected ImageLoader imageLoader;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass onCreate has built its views, so they exist to be
        // restyled. Day mode needs no change because the layouts are already in day style.
        if (imageLoader.skinMode() == SkinMode.NIGHT) {
            updateSkins(SkinMode.NIGHT);
        }
    }

    /**
     * Public and overridable, so a subclass can restyle extra views; ArticleActivity's more dialog
     * calls it when the skin changes.
     */
    public void updateSkins(SkinMode skinMode) {
        Utils.coverTranslucentEffect(this, skinMode);
    }
}
