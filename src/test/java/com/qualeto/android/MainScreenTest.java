package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.qualeto.android.activity.CoverActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;

import org.junit.Test;

/** Issue 2: start, first start, menu, exit, offline. */
public class MainScreenTest extends QualetoTestBase {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class);
    }

    static CoverActivity cover(Activity main) throws Exception {
        CoverActivity cover = open(CoverActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        waitFor(() -> cover.isFinishing());
        return cover;
    }

    @Test
    public void startShowsCoverThenChannelsAndFirstChannel() throws Exception {
        authenticate();
        MainActivity main = start(launcher());
        cover(main);
        assertNull(started(MainActivity.class));
        ListView channels = list(main, R.id.channel_list);
        assertEquals(ReaderChannel.MY_LIKES, channels.getAdapter().getItem(0));
        assertEquals("体育", text(channels.getChildAt(4), R.id.name));
        assertEquals(View.VISIBLE, channels.getChildAt(1).findViewById(R.id.selected_line).getVisibility());
        assertEquals("头条", text(main, R.id.title));
        assertEquals(10, articles(main));
    }

    @Test
    public void firstStartAuthenticatesOnCover() throws Exception {
        MainActivity first = open(MainActivity.class, launcher());
        assertTrue(first.isFinishing());
        cover(first);
        assertTrue(get(BaseUserService.class).checkAuthentication());
        assertEquals(10, articles(start(started(MainActivity.class))));
        server.stop();
        get(BaseUserService.class).saveAuthentication(null);
        try {
            assertTrue(start(new Intent(app(), MainActivity.class).putExtra("skipCover", true)).isFinishing());
        } finally {
            server.start();
        }
    }

    @Test
    public void menuTogglesAndChoosesChannel() throws Exception {
        MainActivity main = main();
        View menu = main.findViewById(R.id.menu_frame);
        main.onMenuSelected(null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ListView channels = list(main, R.id.channel_list);
        channels.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        waitFor(() -> articles(main) == 5);
        assertEquals("科技", text(main, R.id.title));
        assertEquals(View.VISIBLE, channels.getChildAt(2).findViewById(R.id.selected_line).getVisibility());
        assertEquals(View.INVISIBLE, channels.getChildAt(1).findViewById(R.id.selected_line).getVisibility());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        MainActivity main = main();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_msg), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        assertTrue(main.isFinishing());
        authenticate();
        main = start(launcher());
        Intent coverIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        open(CoverActivity.class, coverIntent).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(main).receiveResult(coverIntent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineToastsAndCoverMovesOn() throws Exception {
        MainActivity main = main();
        network(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(main.getString(R.string.network_unavailable), toast());
        assertTrue(cover(open(MainActivity.class, launcher())).isFinishing());
    }
}
