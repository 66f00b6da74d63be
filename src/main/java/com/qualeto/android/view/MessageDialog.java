/*
 * Dialog that shows a message with an OK button and an optional cancel button, colored for the
 * given skin. Clicking either button dismisses the dialog and then passes the clicked view's id,
 * R.id.ok or R.id.cancel, to the subclass's onClick(int). ConfirmDialogBuilder wraps this for
 * yes/no questions and runs onConfirm only for OK.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;

/**
 * 消息对话框，cancelText为null时没有取消按钮
 */
public abstract class MessageDialog extends Dialog implements View.OnClickListener {

    private final String message;

    /**
     * String resource id for the OK button's label.
     */
    private final int okText;

    /**
     * String resource id for the cancel label, or null to hide the cancel button.
     */
    private final Integer cancelText;

    private final SkinMode skinMode;

    public MessageDialog(Context context, String message, int okText, Integer cancelText, boolean cancelable) {
        this(context, message, okText, cancelText, cancelable, SkinMode.DAY);
    }

    public MessageDialog(Context context, String message, int okText, Integer cancelText, boolean cancelable, SkinMode skinMode) {
        super(context);
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.skinMode = skinMode;
        setCancelable(cancelable);
        // Without an Activity there is no window token, so the window is typed as a system alert
        // so it can be shown from another context.
        if (!(context instanceof Activity)) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dialog);
        // The skin is fixed at construction, so the background is set once here and never updated
        // afterwards.
        findViewById(R.id.message_dialog).setBackgroundResource(skinMode == SkinMode.NIGHT ? R.color.dialog_bg_night : R.color.dialog_bg_day);
        ((TextView) findViewById(R.id.message_text)).setText(message);
        TextView ok = (TextView) findViewById(R.id.ok);
        ok.setText(okText);
        ok.setOnClickListener(this);
        TextView cancel = (TextView) findViewById(R.id.cancel);
        // When the cancel view is hidden it gets no listener, so only OK can reach onClick.
        if (cancelText == null) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(cancelText);
            cancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Dismissing first means the dialog is already closed when the subclass callback runs.
        dismiss();
        onClick(view.getId());
    }

    /**
     * Receives R.id.ok or R.id.cancel. A back press or any other cancel of the dialog does not
     * call it.
     */
    protected abstract void onClick(int id);

    /**
     * 确认对话框，确定时调用onConfirm
     */
    public abstract static class ConfirmDialogBuilder {

        protected Context context;

        private final int message;

        private final SkinMode skinMode;

        public ConfirmDialogBuilder(Context context, int message) {
            this(context, message, SkinMode.DAY);
        }

        public ConfirmDialogBuilder(Context context, int message, SkinMode skinMode) {
            this.context = context;
            this.message = message;
            this.skinMode = skinMode;
        }

        protected abstract void onConfirm();

        public void show() {
            // Always cancelable, with OK and cancel labels. Only the OK id runs onConfirm, so
            // cancel and back press just close the dialog.
            new MessageDialog(context, context.getString(message), R.string.ok, R.string.cancel, true, skinMode) {
                @Override
                protected void onClick(int id) {
                    if (id == R.id.ok) {
                        onConfirm();
                    }
                }
            }.show();
        }
    }
}
