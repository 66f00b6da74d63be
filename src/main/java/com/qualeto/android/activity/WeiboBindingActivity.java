/*
 * Weibo binding screen that shows only a title and a fixed message saying binding is unavailable.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

/**
 * 微博绑定。微博是第三方登录服务，这里不提供，界面只说明绑定不可用
 */
@ContentView(R.layout.activity_info)
public class WeiboBindingActivity extends TrackedRoboActivity {

    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.weibo_binding));
        ((TextView) findViewById(R.id.info)).setText(R.string.weibo_binding_unavailable);
    }
}
