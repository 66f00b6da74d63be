/*
 * Text-size dialog that maps a 0–100 slider to sizes 15 to 25 in steps of 0.1. It reports the
 * chosen size to onConfirmed only on OK; cancel just closes it.
 */
package com.qualeto.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.qualeto.android.R;

/**
 * 字号对话框：滑块0-100对应15-25，确定时调用onConfirmed
 */
public abstract class SeekBarDialog {

    private final Context context;

    private final float size;

    public SeekBarDialog(Context context, float size) {
        this.context = context;
        this.size = size;
    }

    protected abstract void onConfirmed(float size);

    public void show() {
        final SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(100);
        // Size to progress: (18 - 15) * 10 = 30. Sizes outside 15 to 25 give a progress that the
        // SeekBar clamps to 0 or 100.
        seekBar.setProgress(Math.round((size - 15) * 10));
        new AlertDialog.Builder(context).setTitle(R.string.article_text_size).setView(seekBar)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Progress back to size: 15 + 50 / 10f = 20.
                        onConfirmed(15 + seekBar.getProgress() / 10f);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }
}
