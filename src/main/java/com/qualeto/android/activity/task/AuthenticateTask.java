/*
 * Background task that asks the server for an authentication string and hands it to the user
 * service to store. The caller passes an optional callback to execute, and that callback is told
 * of success after the value is saved, or of failure after the exception is logged.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;

import java.util.Collections;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

/**
 * 向服务器取得认证并保存
 */
public class AuthenticateTask extends SafeAsyncTask<String> {

    private static final Logger logger = new Logger(AuthenticateTask.class);

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private BaseUserService userService;

    private LoadCallback callback;

    public void execute(Context context, LoadCallback callback) {
        // The callback is stored before execute() starts the task, so onSuccess and onException
        // see it.
        this.callback = callback;
        execute();
    }

    @Override
    public String call() throws Exception {
        // No parameters are sent; the result is read as a String through the given type reference.
        return httpHelper.get("android/authenticate", Collections.<String, Object> emptyMap(), new TypeReference<String>() {}, "authentication");
    }

    @Override
    protected void onSuccess(String authentication) throws Exception {
        // Saved before the callback runs, so a callback that relies on the stored authentication
        // finds it in place.
        userService.saveAuthentication(authentication);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // The exception is only logged and reported to the callback, not rethrown; with no
        // callback the failure is just logged.
        logger.e(e);
        if (callback != null) {
            callback.onException();
        }
    }

    public abstract static class LoadCallback {

        protected abstract void onSuccess();

        protected abstract void onException();
    }
}
