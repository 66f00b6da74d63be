package com.qualeto.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.stub.server.StubServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Starts the server stand-in once, and drives the app as the launcher and the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class QualetoTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(8765, new File("stubs/server/data"));
            server.start();
        }
    }

    public static <T> T get(Class<T> type) {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static void authenticate() throws Exception {
        get(AuthenticateTask.class).execute(RuntimeEnvironment.getApplication(), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return get(BaseUserService.class).checkAuthentication();
            }
        });
    }

    /** The main screen as startFrom opens it, once its channel list and first article list show. */
    public static MainActivity main() throws Exception {
        authenticate();
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skipCover", true));
    }

    public static MainActivity start(Intent intent) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing() || main.findViewById(com.qualeto.android.R.id.item_title) != null;
            }
        });
        return main;
    }

    public static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
