/*
 * Guice module that binds DisplayMetrics to the instance taken from the given context's resources,
 * so every injection of DisplayMetrics receives that one object.
 */
package com.qualeto.android;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.AbstractModule;

/**
 * 程序的Guice模块，在res/values/roboguice.xml中注册（PackageInfo由RoboGuice绑定）
 */
public class QualetoModule extends AbstractModule {

    private final Context context;

    public QualetoModule(Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(DisplayMetrics.class).toInstance(context.getResources().getDisplayMetrics());
    }
}
