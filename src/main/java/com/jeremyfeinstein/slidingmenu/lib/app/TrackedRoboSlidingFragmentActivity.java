/*
 * Adds RoboGuice injection to a sliding-menu fragment activity. Plain members are injected before
 * super.onCreate, and view members once the content view is set. The injector is torn down on
 * destroy, and the map of scoped objects is exposed for RoboGuice's context scope.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * 带RoboGuice注入的SlidingFragmentActivity：先注入成员和Extra，设置内容后注入View
 */
public class TrackedRoboSlidingFragmentActivity extends SlidingFragmentActivity implements RoboContext {

    protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injecting before super.onCreate makes fields ready for any subclass onCreate that runs
        // after this call.
        RoboGuice.getInjector(this).injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Views exist only after setContentView has triggered this callback, so injecting them
        // earlier would find nothing.
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    protected void onDestroy() {
        try {
            // The finally block makes super.onDestroy run even if tearing down the injector
            // throws.
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjects;
    }
}
