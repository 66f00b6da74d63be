/*
 * Base for edit screens built around one text box and a clear button. onCreate looks up both views
 * by the fixed ids edit_box and delete, so the layout in place must contain them by then.
 * Subclasses call initEditLayout to wire the clear button behind a confirmation dialog.
 * onActivityResult inserts a mention picked on the user list screen, and updateSkins recolours the
 * box and button.
 */
package com.qualeto.android.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;

/**
 * 编辑界面基类
 */
public abstract class EditActivity extends TrackedRoboActivity {

    protected EditText editBox;

    protected Button delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editBox = (EditText) findViewById(R.id.edit_box);
        delete = (Button) findViewById(R.id.delete);
    }

    /**
     * Subclasses must call this after onCreate has found the views; with empty text a click does
     * nothing and no dialog is shown.
     */
    protected void initEditLayout() {
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable editable = editBox.getText();
                if (editable.length() != 0) {
                    new MessageDialog.ConfirmDialogBuilder(EditActivity.this, R.string.confirm_to_clear_comment, imageLoader.skinMode()) {
                        @Override
                        protected void onConfirm() {
                            clearText();
                        }

                    }.show();
                }
            }
        });
    }

    public void clearText() {
        editBox.getText().clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the user list request is handled; for a friend name "amy"
        // the text "@amy " is inserted at the cursor.
        if (requestCode == R.id.request_code_at_user_list_activity && resultCode == RESULT_OK) {
            Editable text = editBox.getText();
            text.insert(editBox.getSelectionStart(), "@" + data.getStringExtra("friendName") + " ");
            editBox.setSelection(editBox.getSelectionStart());
        }
    }

    @Override
    public void updateSkins(SkinMode skinMode) {
        // Apart from this call, the colours and drawables applied do not depend on skinMode.
        Utils.coverTranslucentEffect(this, skinMode);
        
        Resources res = getResources();

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_edit_container), R.drawable.round_corner_item_single_bg_night);

        // layout_edit
        editBox.setTextColor(res.getColor(R.color.color_12));
        editBox.setHintTextColor(res.getColor(R.color.color_9));

        // delete
        delete.setTextColor(res.getColor(R.color.color_12));
        Utils.updateViewBackgroundResource(delete, R.drawable.delete_button_bg_night);
    }

}
