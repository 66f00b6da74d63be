/*
 * Sets the title and the right-hand button of the top bar in the injected activity; RoboGuice
 * gives one instance per context. Views are looked up on every call, so the activity's layout must
 * already be set.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;

import roboguice.inject.ContextSingleton;

/**
 * 界面顶部栏（布局top_bar）：标题和右侧按钮
 */
@ContextSingleton
public class TopBar {

    @Inject
    private Activity activity;

    public void setTitle(String title) {
        ((TextView) activity.findViewById(R.id.top_bar_title)).setText(title);
    }

    public void setRightBtn(String text, View.OnClickListener listener) {
        TextView button = (TextView) activity.findViewById(R.id.top_bar_right);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
