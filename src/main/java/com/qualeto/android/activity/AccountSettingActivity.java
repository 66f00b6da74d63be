/*
 * Shows the logged-in user's details. It sets the title, then runs the injected loading task,
 * whose callback formats the result into the single info text view once it arrives.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 账号设置：登录用户的详细信息
 */
@ContentView(R.layout.activity_info)
public class AccountSettingActivity extends TrackedRoboActivity {

    @InjectView(R.id.info)
    private TextView userDetail;

    @Inject
    private TopBar topBar;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.account_settings));
        loadUserDetailInfoTask.execute(new LoadUserDetailInfoTask.Callback() {
            @Override
            public void onLoaded(LoadUserDetailInfoTask.UserDetail detail) {
                // The five values fill the user_detail string's placeholders in this order: name,
                // screen name, email, city, number of likes.
                userDetail.setText(getString(R.string.user_detail, detail.name, detail.screenName, detail.email, detail.city, detail.numLikes));
            }
        });
    }
}
