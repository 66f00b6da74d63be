/*
 * Keeps weak references to opened activities so clearActivityStack can finish all of them at once.
 * Activities added with keep true are never tracked. The list is emptied after each clear.
 */
package com.qualeto.android.model.service;

import android.app.Activity;

import com.google.inject.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面，用于一次全部关闭；keep为true的界面不被关闭
 */
@Singleton
public class ActivityService {

    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public synchronized void add(Activity activity, boolean keep) {
        if (!keep) {
            activities.add(new WeakReference<Activity>(activity));
        }
    }

    public synchronized void clearActivityStack() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            // Collected or already finishing activities are skipped.
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
