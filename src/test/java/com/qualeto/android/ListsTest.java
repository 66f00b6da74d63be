/*
 * Drives the main screen's article list against the StubServer: paging by synthetic touch drags,
 * reading from the file cache while offline or with the server stopped, thumbnails under the Wi-Fi
 * image mode, the my-likes channel across login, and the sort popup. The helpers pull, pullUp and
 * channel post their input and then let the main looper run. Each test then uses waitFor on the
 * article count or on a view. The counts rest on the server handing out pages of at most 10
 * articles.
 */
package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.qualeto.android.activity.*;
import java.io.*;
import java.time.*;
import org.junit.*;

/** Issue 3: article lists, caches, thumbnails, my likes and login, sort. */
public class ListsTest extends QualetoTestBase {

    /** A finger's drag by distance, starting on a row. */
    static void pull(ListView list, float distance) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down is sent at y = 175 - distance/2, and move and up at 175 + distance/2. So 250
            // drags down from 50 to 300, which reloads, and -250 drags up from 300 to 50, which
            // loads more.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 175 - distance / 2 : 175 + distance / 2, 0));
        }
    }

    static void pullUp(MainActivity main) throws Exception {
        var list = list(main, R.id.list_view);
        // Selecting the second-to-last adapter position brings the end of the list into view, so
        // the upward drag happens at the bottom.
        list.setSelection(list.getCount() - 2);
        idle();
        pull(list, -250);
    }

    static void channel(MainActivity main, int position) throws Exception {
        // getChildAt counts laid-out rows, so position means a row on screen; in the channel list,
        // 0 is my likes and 1 is the first channel, 头条.
        list(main, R.id.channel_list).getChildAt(position).performClick();
        idle();
    }

    @Test
    public void pullUpLoadsNextPagesAndPullDownReloads() throws Exception {
        var main = main();
        pullUp(main);
        waitFor(() -> articles(main) == 20);
        pullUp(main);
        // The three pages hold 10, 10 and then the last 3; the server gives a next-page mark only
        // while more than 10 articles remain.
        waitFor(() -> articles(main) == 23);
        // With 23 articles the adapter has 25 entries, so 24 is the last one.
        assertFalse(list(main, R.id.list_view).getAdapter().getView(24, null, null).isShown());
        list(main, R.id.list_view).setSelection(1);
        idle();
        // setSelection(1) and a scroll up of 50 pixels bring the list to its top before the
        // downward drag, which reloads the first page.
        list(main, R.id.list_view).scrollListBy(-50);
        pull(list(main, R.id.list_view), 250);
        waitFor(() -> articles(main) == 10);
    }

    @Test
    public void listsAreCachedInFilesAndMemory() throws Exception {
        main();
        var cache = file("reader_modules/头条");
        assertTrue(cache.exists());
        network(null);
        var offline = start(new Intent(app(), MainActivity.class).putExtra("skipCover", true));
        // Ten articles with no network can only come from the reader_modules file the first screen
        // wrote.
        assertEquals(10, articles(offline));
        channel(offline, 4);
        // Channel 4, 体育, was never loaded, so nothing is cached for it and the error toast names
        // it.
        waitFor(() -> offline.getString(R.string.load_item_infos_error, "体育").equals(toast()));
        network(ConnectivityManager.TYPE_MOBILE);
        // The file is backdated 13 hours and the server is stopped, so the ten articles of 头条
        // below cannot come from the network.
        cache.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000);
        server.stop();
        try {
            channel(offline, 1);
            assertEquals(10, articles(offline));
        } finally {
            // Every test shares the server through the static field, so it must be restarted even
            // when the assertion fails.
            server.start();
        }
    }

    @Test
    public void thumbnailsFollowImageLoadMode() throws Exception {
        var thumbnail = (ImageView) main().findViewById(R.id.thumbnail);
        // Under the default load mode, which SettingsTest shows as Wi-Fi only, the thumbnail stays
        // the default drawable.
        assertEquals(R.drawable.default_thumbnail, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        network(ConnectivityManager.TYPE_WIFI);
        var loaded = (ImageView) main().findViewById(R.id.thumbnail);
        // A second main screen, opened on Wi-Fi, must replace the default with a bitmap fetched
        // from the server's image path.
        waitFor(() -> loaded.getDrawable() instanceof BitmapDrawable && shadowOf(loaded.getDrawable()).getCreatedFromResId() != R.drawable.default_thumbnail);
    }

    @Test
    public void myLikesNeedLoginThenListLikes() throws Exception {
        var main = main();
        channel(main, 0);
        // Choosing my likes while logged out starts LoginActivity and leaves the title on 头条.
        var login = open(LoginActivity.class, started(LoginActivity.class));
        assertEquals("头条", text(main, R.id.title));
        ((EditText) login.findViewById(R.id.user_name)).setText("bob");
        // Only the user name is filled in, so this first attempt must fail.
        login.login(null);
        waitFor(() -> login.getString(R.string.login_failed).equals(toast()));
        ((EditText) login.findViewById(R.id.password)).setText("654321");
        login.login(null);
        waitFor(() -> login.isFinishing());
        // After the login finishes, the app has started a new MainActivity, and that is the one
        // opened here.
        var again = start(started(MainActivity.class));
        channel(again, 0);
        waitFor(() -> again.findViewById(R.id.site_name).isShown());
        assertEquals(10, articles(again));
        // Liked lists are cached per user, under users/<name>/.
        assertTrue(file("users/bob/reader_modules/我的喜欢").exists());
        pullUp(again);
        // The second page adds 2, so this user has 12 likes in the server data.
        waitFor(() -> articles(again) == 12);
        login("alice", "123456");
        channel(again, 0);
        // After the service login as the other user, the same channel shows the no-likes hint.
        waitFor(() -> again.findViewById(R.id.no_like_items_hint).isShown());
    }

    @Test
    public void sortPopupOpensClosesAndReloads() throws Exception {
        var main = main();
        main.onSortSelected(null);
        var popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        main.selectSort(popup.getContentView().findViewWithTag("LIKES_DESC"));
        // The popup closes through the main looper, so 100 ms of looper time runs before the test
        // checks that it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(popup.isShowing());
        // With LIKES_DESC the server ranks each article by its number of likers times 10^13 plus
        // its display time, so the most liked article comes first; the row tagged 1 must then show
        // this title.
        waitFor(() -> "地铁新线开通".equals(text(row(main, 1), R.id.item_title)));
    }
}
