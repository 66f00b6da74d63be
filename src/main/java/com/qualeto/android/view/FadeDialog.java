/*
 * Base dialog whose content comes from the subclass's getView and whose window is pinned at (x,
 * y). It fades in and out with the toast animation and closes on an outside touch. onCreate
 * installs the content during the first show, so show(SkinMode) shows the dialog first and then
 * colors the view with id fade_dialog. The view from getView must contain that id.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;

/**
 * 在(x, y)处淡入淡出的对话框，内容由getView提供
 */
public abstract class FadeDialog extends Dialog {

    private final int x;

    private final int y;

    public FadeDialog(Context context, int x, int y) {
        super(context);
        this.x = x;
        this.y = y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because requesting it
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getView());
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setWindowAnimations(android.R.style.Animation_Toast);
        WindowManager.LayoutParams lp = window.getAttributes();
        // TOP|LEFT gravity makes lp.x and lp.y offsets from the top-left corner instead of from
        // the center.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.x = x;
        lp.y = y;
        window.setAttributes(lp);
    }

    protected abstract View getView();

    public void show(SkinMode skinMode) {
        show();
        updateSkins(skinMode);
    }

    public void updateSkins(SkinMode skinMode) {
        updateResources(skinMode);
    }

    protected void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundColor(findViewById(R.id.fade_dialog), R.color.dialog_bg_day, R.color.dialog_bg_night, skinMode);
    }
}
