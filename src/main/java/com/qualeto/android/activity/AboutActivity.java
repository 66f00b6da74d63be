/*
 * Shows the app name followed by the installed versionName under an About title, with the package
 * info and the top bar both supplied by injection.
 */
package com.qualeto.android.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 关于：应用名称和版本
 */
@ContentView(R.layout.activity_info)
public class AboutActivity extends TrackedRoboActivity {

    @InjectView(R.id.info)
    private TextView version;

    @Inject
    private PackageInfo packageInfo;

    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.about));
        // The text is the app name, one space, then versionName, read from the injected
        // PackageInfo.
        version.setText(getString(R.string.app_name) + " " + packageInfo.versionName);
    }
}
