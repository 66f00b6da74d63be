/*
 * Feedback screen built on EditActivity. The top bar's send button posts the edit box text to the
 * server in a background task. On success a toast is shown and the screen closes.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

import java.util.Collections;

import roboguice.inject.ContentView;

/**
 * 意见反馈：把输入的内容发给服务器
 */
@ContentView(R.layout.activity_feedback)
public class FeedbackActivity extends EditActivity {

    @Inject
    private TopBar topBar;

    @Inject
    private HttpHelper httpHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the send listener can be used, since the listener reads editBox from the
        // edit layout.
        initEditLayout();
        topBar.setTitle(getString(R.string.feedback));
        topBar.setRightBtn(getString(R.string.send), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread when the button is pressed and passed into the
                // task as a final value.
                send(editBox.getText().toString());
            }
        });
    }

    private void send(final String content) {
        new QualetoAsyncTask<Void>(this) {
            @Override
            public Void call() throws Exception {
                // The content is sent as the single "content" parameter; an empty box still sends
                // an empty string.
                httpHelper.get("feedback/send", Collections.<String, Object> singletonMap("content", content));
                return null;
            }

            @Override
            protected void onSuccess(Void result) throws Exception {
                ToastUtil.show(context, R.string.feedback_sent, Toast.LENGTH_SHORT);
                // finish is called only on success, so the typed text stays on screen if sending
                // fails.
                finish();
            }
        }.execute();
    }
}
