/*
 * Base for the app's background tasks. Network errors show one shared toast. Every other exception
 * is logged and passed to processOwnException, which subclasses override for their own handling.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;

import roboguice.util.RoboAsyncTask;

/**
 * 后台任务基类：网络错误统一提示，其他异常交给processOwnException
 */
public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {

    protected Logger logger = new Logger(getClass());

    @Inject
    protected BaseUserService userService;

    protected QualetoAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.NetworkErrorException) {
            ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_SHORT);
        } else {
            logger.e(e);
            processOwnException(e);
        }
    }

    /**
     * Does nothing by default, so other failures are only logged.
     */
    protected void processOwnException(Exception e) throws RuntimeException {
    }
}
