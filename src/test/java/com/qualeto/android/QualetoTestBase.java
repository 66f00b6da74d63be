/*
 * Base for the Robolectric tests. It starts one StubServer on port 8765 for the whole run and
 * offers helpers that act as the launcher and the user would. Most helpers post an action and then
 * pump the main looper with waitFor, which advances looper time in 20 ms steps and sleeps between
 * them so the app's background threads and the server can answer. The server object, with its
 * tokens, likes and feedback, lives in a static field, so its state carries across test classes.
 */
package com.qualeto.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;
import com.qualeto.stub.server.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import roboguice.RoboGuice;

/** Starts the server stand-in once, and drives the app as the launcher and the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class QualetoTestBase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // @BeforeClass runs for each test class; the null check keeps a single server, and tests
        // that stop it start it again in finally.
        if (server == null) {
            // The data path is relative to the working directory of the test run.
            server = new StubServer(8765, new File("stubs/server/data"));
            server.start();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T get(Class<T> type) {
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Fifteen seconds of wall time, checked before each round.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // The do-while always runs the looper at least once, so posted work runs even when the
            // condition already holds; the sleep gives other threads time between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        } while (!done.call());
    }

    public static void idle() throws Exception {
        // One round of 20 ms of looper time and 5 ms of sleep.
        waitFor(() -> true);
    }

    public static void authenticate() throws Exception {
        // Authenticates only when no token is saved, then waits for the task to store one.
        if (!get(BaseUserService.class).checkAuthentication()) {
            get(AuthenticateTask.class).execute(app(), null);
            waitFor(() -> get(BaseUserService.class).checkAuthentication());
        }
    }

    public static void login(String name, String password) throws Exception {
        get(BaseUserService.class).login(name, password);
    }

    /** The main screen as startFrom opens it, once its lists show. */
    public static MainActivity main() throws Exception {
        authenticate();
        // The skipCover extra opens MainActivity without the cover, unlike launcher() in
        // MainScreenTest.
        return start(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
    }

    public static MainActivity start(Intent intent) throws Exception {
        var main = open(MainActivity.class, intent);
        // Stops when the activity has given up, for example for lack of a token, or when a row
        // with item_title is on screen.
        waitFor(() -> main.isFinishing() || main.findViewById(R.id.item_title) != null);
        return main;
    }

    public static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible; a null
        // intent becomes a plain intent for that class.
        return Robolectric.buildActivity(type, intent == null ? new Intent(app(), type) : intent).setup().get();
    }

    /** The next activity of that class (any for null) that the app started, or null. */
    public static Intent started(Class<?> type) {
        Intent intent;
        do {
            // Intents of other classes are taken off the queue and dropped on the way, so a later
            // call cannot find them.
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && type != null && !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The network: a ConnectivityManager type, or null for none. */
    public static void network(Integer type) {
        // null removes the active network; any other type is reported as connected and available.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(Dialog dialog, int id) throws Exception {
        dialog.findViewById(id).performClick();
        idle();
    }

    public static String text(Object root, int id) {
        // root must be an Activity, a Dialog or a View, and the view found must be a TextView.
        var view = root instanceof Activity ? ((Activity) root).findViewById(id) : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    public static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The row of the main screen's list that shows that article. */
    public static View row(Activity main, int index) {
        var list = list(main, R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out on screen are searched; gives null when none has that Integer
            // tag.
            if (Integer.valueOf(index).equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The number of articles the main screen's list shows. */
    public static int articles(Activity main) {
        // The adapter holds two rows that are not articles, so 12 entries count as 10 articles.
        return list(main, R.id.list_view).getAdapter().getCount() - 2;
    }

    public static File file(String path) {
        // Paths are relative to the app's storage directory, where the tests find caches,
        // downloads and temp files.
        return new File(Utils.getStorageDirectory(app()), path);
    }
}
