/*
 * Abstract reading-settings popup with a brightness slider, a text size slider and an optional
 * night-mode checkbox. show() loads the saved brightness and text size into the sliders. Dragging
 * a slider applies the change at once, through Utils for brightness and the subclass's
 * updateTextSize for text. dismiss() saves every value and then calls updateBrightness. Subclasses
 * supply the three hooks that apply brightness, text size and skin to the reading screen.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

public abstract class ArticleMoreDialog extends FadeDialog {
    private SeekBar screenBrightnessBar;
    private SeekBar textSizeBar;

    private CheckBox nightMode;

    private float brightness;
    private float textSize;

    private boolean supportNightMode;

    private PreferencesHelper prefHelper;
    private int screenWidth;

    public ArticleMoreDialog(Context context, int x, int y, int screenWidth, PreferencesHelper prefHelper) {
        super(context, x, y);
        this.screenWidth = screenWidth;
        this.prefHelper = prefHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews() {
        nightMode = (CheckBox) findViewById(R.id.night_mode);
        // Layouts without the checkbox are allowed, and this flag guards later uses of nightMode
        // in show and dismiss.
        supportNightMode = nightMode != null;
        if (supportNightMode) {
            nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The dialog's own skin changes first, then the subclass updates the screen
                    // behind it.
                    updateSkins(isChecked ? SkinMode.NIGHT : SkinMode.DAY);
                    updateView(isChecked ? SkinMode.NIGHT : SkinMode.DAY);
                }
            });
        }

        screenBrightnessBar = (SeekBar) findViewById(R.id.seek_screen_brightness);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) screenBrightnessBar.getLayoutParams();
        // Each slider takes 55% of the screen width, for example 396 px on a 720 px screen.
        lp.width = (int) (screenWidth * 0.55);
        screenBrightnessBar.setLayoutParams(lp);
        // Max 99 plus the 0.01 offset maps progress 0..99 to brightness 0.01..1.00, so brightness
        // never reaches 0. For example, progress 49 gives 0.50.
        screenBrightnessBar.setMax(99);
        screenBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied, so setProgress calls made in show() do not change
                // brightness or text size.
                if (fromUser) {
                    brightness = (progress / 100f) + 0.01f;
                    Utils.changeScreenBrightness(getWindow(), brightness);
                }
            }
        });

        textSizeBar = (SeekBar) findViewById(R.id.seek_text_size);
        lp = (RelativeLayout.LayoutParams) textSizeBar.getLayoutParams();
        lp.width = (int) (screenWidth * 0.55);
        textSizeBar.setLayoutParams(lp);
        textSizeBar.setMax(100);
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0..100 maps to text size 15..25. For example, progress 50 gives 20.
                    textSize = 15 + progress / 10f;
                    updateTextSize(textSize);
                }
            }
        });
    }

    @Override
    public void show(SkinMode skinMode) {
        super.show(skinMode);

        if (supportNightMode) {
            // setChecked fires the listener only when the state actually changes, which then
            // updates the skins and the view.
            nightMode.setChecked(skinMode == SkinMode.NIGHT);
        }
    }

    @Override
    public void show() {
        super.show();

        brightness = Utils.getScreenBrightness(getWindow(), prefHelper);
        // The inverse of the slider mapping: brightness 0.50 gives round(0.49 * 100) = 49.
        screenBrightnessBar.setProgress(Math.round((brightness - 0.01f) * 100));

        // With no saved value, the default comes from the default_text_size integer resource.
        textSize = prefHelper.get(Float.class, R.id.article_text_size, (float) getContext().getResources().getInteger(R.integer.default_text_size));
        // The inverse of the text mapping: size 20 gives round(5 * 10) = 50.
        this.textSizeBar.setProgress(Math.round((textSize - 15) * 10));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (supportNightMode) {
            // The skin is saved under the string key "current_skin", while brightness and text
            // size use resource ids as keys.
            prefHelper.save(nightMode.isChecked() ? SkinMode.NIGHT : SkinMode.DAY, "current_skin");
        }
        prefHelper.save(brightness, R.id.screen_brightness);
        prefHelper.save(textSize, R.id.article_text_size);
        // Runs after the brightness has been saved.
        updateBrightness();
    }

    @Override
    protected View getView() {
        return getLayoutInflater().inflate(R.layout.article_more_dialog, null);
    }

    @Override
    protected void updateResources(SkinMode skinMode) {
        super.updateResources(skinMode);

        Utils.updateViewBackgroundColor(findViewById(R.id.horizontal_line_1), R.color.dialog_line_day, R.color.dialog_line_night, skinMode);
        Utils.updateViewBackgroundColor(findViewById(R.id.horizontal_line_2), R.color.dialog_line_day, R.color.dialog_line_night, skinMode);

        Utils.updateSeekBarSkin(screenBrightnessBar, skinMode);
        Utils.updateSeekBarSkin(textSizeBar, skinMode);

        if (skinMode == SkinMode.DAY) {
            nightMode.setButtonDrawable(R.drawable.setting_checkbox);
        } else {
            nightMode.setButtonDrawable(R.drawable.setting_checkbox_night);
        }
    }

    protected abstract void updateBrightness();

    protected abstract void updateTextSize(float textSize);

    public abstract void updateView(SkinMode skinMode);
}
