/*
 * Covers the launch path and the main screen. A launcher intent without the skipCover extra makes
 * MainActivity start CoverActivity for a result; cover() opens that activity and waits for it to
 * finish. The tests check the channel menu and its selection line, the exit dialog on back, first
 * start without authentication, and the toast when connectivity drops. Where a test needs a
 * result, it hands it to MainActivity with receiveResult, because activities built separately by
 * Robolectric do not pass results to each other.
 */
package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;
import com.qualeto.android.activity.*;
import com.qualeto.android.activity.domain.*;
import com.qualeto.android.model.service.*;
import org.junit.*;

/** Issue 2: start, first start, menu, exit, offline. */
public class MainScreenTest extends QualetoTestBase {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class);
    }

    static CoverActivity cover(Activity main) throws Exception {
        // getNextStartedActivityForResult takes the intent off the queue, and the cover's own
        // result is not delivered back to main.
        var cover = open(CoverActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        waitFor(() -> cover.isFinishing());
        return cover;
    }

    static int line(ListView channels, int position) {
        // Visibility of the selected_line marker in one channel row.
        return channels.getChildAt(position).findViewById(R.id.selected_line).getVisibility();
    }

    @Test
    public void startShowsCoverThenChannelsAndFirstChannel() throws Exception {
        authenticate();
        var main = start(launcher());
        cover(main);
        // When already authenticated, the cover starts no new MainActivity, and the first one goes
        // on to its lists.
        assertNull(started(MainActivity.class));
        var channels = list(main, R.id.channel_list);
        // Adapter item 0 is the my-likes entry, ahead of the channels; row 1, the first channel,
        // starts out selected.
        assertEquals(ReaderChannel.MY_LIKES, channels.getAdapter().getItem(0));
        assertEquals("体育", text(channels.getChildAt(4), R.id.name));
        assertEquals(View.VISIBLE, line(channels, 1));
        assertEquals("头条", text(main, R.id.title));
        assertEquals(10, articles(main));
    }

    @Test
    public void firstStartAuthenticatesOnCoverOrFinishes() throws Exception {
        var first = open(MainActivity.class, launcher());
        // Without a token, MainActivity finishes at once and starts the cover, which authenticates
        // and then starts a fresh MainActivity.
        assertTrue(first.isFinishing());
        cover(first);
        assertTrue(get(BaseUserService.class).checkAuthentication());
        assertEquals(10, articles(start(started(MainActivity.class))));
        // The server is stopped and the saved token cleared, so authentication cannot succeed and
        // even a skipCover start finishes.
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
        var main = main();
        main.onMenuSelected(null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
        var channels = list(main, R.id.channel_list);
        // Choosing channel 2 hides the menu frame at once; its 5 articles arrive later.
        channels.getChildAt(2).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.menu_frame).getVisibility());
        waitFor(() -> articles(main) == 5);
        assertEquals("科技", text(main, R.id.title));
        assertEquals(View.VISIBLE, line(channels, 2));
        assertEquals(View.INVISIBLE, line(channels, 1));
    }

    @Test
    public void backAsksThenExitsAndBackOnCoverExits() throws Exception {
        var main = main();
        // Back on the main screen only asks; the activity finishes after the dialog's ok.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_msg), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        assertTrue(main.isFinishing());
        main = start(launcher());
        // peek leaves the cover intent in the queue, unlike cover(), and the same intent is needed
        // to hand the result to main.
        var coverIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        open(CoverActivity.class, coverIntent).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Main finishes when it receives RESULT_OK for the cover request.
        shadowOf(main).receiveResult(coverIntent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineToastsAndCoverMovesOn() throws Exception {
        var main = main();
        network(null);
        // Changing the shadow network sends no broadcast, so CONNECTIVITY_ACTION is sent by hand.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(main.getString(R.string.network_unavailable), toast());
        // Even offline, a fresh launch passes through the cover, which then finishes.
        cover(open(MainActivity.class, launcher()));
    }
}
