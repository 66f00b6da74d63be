package com.qualeto.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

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
        do {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (!done.call());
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

    /** The app's state of the network: null is offline. */
    public static void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        waitFor(IDLE);
    }

    public static final Callable<Boolean> IDLE = new Callable<Boolean>() {
        public Boolean call() {
            return true;
        }
    };

    /** The next activity of that class that the app started, or null. */
    public static Intent started(Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }
}
