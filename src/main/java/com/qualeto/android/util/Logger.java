/*
 * Wraps android.util.Log and tags each message with the simple name of the constructor's class.
 * The Throwable overloads log the throwable's message plus its stack trace.
 */
package com.qualeto.android.util;

import android.util.Log;

/**
 * 以类名为标签的日志
 */
public class Logger {

    private final String tag;

    public Logger(Class<?> clazz) {
        tag = clazz.getSimpleName();
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void w(String msg) {
        Log.w(tag, msg);
    }

    public void w(Throwable t) {
        Log.w(tag, t.getMessage(), t);
    }

    public void e(Throwable t) {
        Log.e(tag, t.getMessage(), t);
    }
}
