package com.qualeto.android;

import android.app.Application;
import android.util.DisplayMetrics;

import com.google.inject.AbstractModule;

/**
 * 程序的Guice模块，在res/values/roboguice.xml中注册（PackageInfo由RoboGuice绑定）
 */
public class QualetoModule extends AbstractModule {

    private final Application application;

    public QualetoModule(Application application) {
        this.application = application;
    }

    @Override
    protected void configure() {
        bind(DisplayMetrics.class).toInstance(application.getResources().getDisplayMetrics());
    }
}
