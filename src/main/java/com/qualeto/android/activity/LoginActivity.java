/*
 * Login screen. The name and password are read from the fields and passed to the user service in a
 * background task. What happens after a successful login depends on the optional "next" extra,
 * which startFrom leaves unset and startWithNext sets to true. A failed login shows a toast and
 * leaves the screen open.
 */
package com.qualeto.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 登录。startFrom登录后进入主界面，startWithNext登录后回到原来的界面
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends TrackedRoboActivity {

    @InjectView(R.id.user_name)
    private EditText userName;

    @InjectView(R.id.password)
    private EditText password;

    /**
     * Optional, so it keeps the boolean default false when the extra is absent, as with startFrom.
     */
    @InjectExtra(value = "next", optional = true)
    private boolean next;

    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setTitle(getString(R.string.login));
    }

    public void login(View view) {
        // Both fields are read here on the UI thread, because call() runs on a background thread
        // and must not touch the views.
        final String name = userName.getText().toString();
        final String pwd = password.getText().toString();
        new QualetoAsyncTask<Void>(this) {
            @Override
            public Void call() throws Exception {
                userService.login(name, pwd);
                return null;
            }

            @Override
            protected void onSuccess(Void result) throws Exception {
                // Without "next" the main screen is opened first; with it, finish alone returns to
                // whatever screen started the login.
                if (!next) {
                    MainActivity.startFrom(LoginActivity.this);
                }
                finish();
            }

            @Override
            protected void processOwnException(Exception e) {
                // This handler shows only the login-failed toast and does not finish, so the user
                // can try again.
                ToastUtil.show(context, R.string.login_failed, Toast.LENGTH_SHORT);
            }
        }.execute();
    }

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void startWithNext(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class).putExtra("next", true));
    }
}
