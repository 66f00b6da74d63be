package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.activity.CoverActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Issue 2: start, first start, menu, exit, offline. */
public class MainScreenTest extends QualetoTestBase {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static CoverActivity cover(Activity main) throws Exception {
        final CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cover.isFinishing();
            }
        });
        return cover;
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startShowsCoverThenChannelsAndFirstChannel() throws Exception {
        authenticate();
        MainActivity main = start(launcher());
        cover(main);
        assertNull(started(MainActivity.class));
        ListView channels = (ListView) main.findViewById(R.id.channel_list);
        assertEquals(ReaderChannel.MY_LIKES, channels.getAdapter().getItem(0));
        assertEquals(5, channels.getAdapter().getCount());
        assertEquals(View.VISIBLE, channels.getChildAt(1).findViewById(R.id.selected_line).getVisibility());
        assertEquals("头条", title(main));
        assertEquals(12, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void firstStartAuthenticatesOnCoverAndRestartsMain() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        assertTrue(first.isFinishing());
        cover(first);
        assertTrue(get(BaseUserService.class).checkAuthentication());
        assertEquals("头条", title(start(started(MainActivity.class))));
    }

    @Test
    public void refusedAuthenticationFinishesMain() throws Exception {
        server.stop();
        try {
            MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("skipCover", true));
            assertTrue(main.isFinishing());
        } finally {
            server.start();
        }
    }

    @Test
    public void menuTogglesAndChoosesChannel() throws Exception {
        final MainActivity main = main();
        View menu = main.findViewById(R.id.menu_frame);
        main.onMenuSelected(null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ListView channels = (ListView) main.findViewById(R.id.channel_list);
        channels.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return title(main).equals("科技") && ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount() == 7;
            }
        });
        assertEquals(View.VISIBLE, channels.getChildAt(2).findViewById(R.id.selected_line).getVisibility());
        assertEquals(View.INVISIBLE, channels.getChildAt(1).findViewById(R.id.selected_line).getVisibility());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        MainActivity main = main();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_msg), ((TextView) dialog().findViewById(R.id.message_text)).getText().toString());
        click(dialog(), R.id.ok);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnCoverExitsApp() throws Exception {
        authenticate();
        MainActivity main = start(launcher());
        Intent coverIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, coverIntent).setup().get();
        cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(cover.isFinishing());
        shadowOf(main).receiveResult(coverIntent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineToastsAndCoverMovesOn() throws Exception {
        MainActivity main = main();
        network(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(IDLE);
        assertEquals(main.getString(R.string.network_unavailable), toast());
        Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        assertTrue(cover(main).isFinishing());
    }
}
