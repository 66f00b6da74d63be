package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;

/** Issue 3: article lists, caches, thumbnails, my likes and login, sort. */
public class ListsTest extends QualetoTestBase {

    static void pull(ListView list, float distance) {
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 300 + distance, 0));
    }

    static void pullUp(MainActivity main) throws Exception {
        ListView list = list(main, R.id.list_view);
        list.setSelection(list.getCount() - 2);
        idle();
        pull(list, -500);
    }

    static void channel(MainActivity main, int position) throws Exception {
        list(main, R.id.channel_list).getChildAt(position).performClick();
        idle();
    }

    static File file(String path) {
        return new File(Utils.getStorageDirectory(app()), path);
    }

    @Test
    public void pullUpLoadsNextPagesAndPullDownReloads() throws Exception {
        MainActivity main = main();
        pullUp(main);
        waitFor(() -> articles(main) == 20);
        pullUp(main);
        waitFor(() -> articles(main) == 23);
        assertFalse(list(main, R.id.list_view).getAdapter().getView(24, null, null).isShown());
        list(main, R.id.list_view).setSelection(1);
        idle();
        list(main, R.id.list_view).scrollListBy(-50);
        pull(list(main, R.id.list_view), 500);
        waitFor(() -> articles(main) == 10);
    }

    @Test
    public void listsAreCachedInFilesAndMemory() throws Exception {
        main();
        File cache = file("reader_modules/头条");
        assertTrue(cache.exists());
        network(null);
        MainActivity offline = start(new android.content.Intent(app(), MainActivity.class).putExtra("skipCover", true));
        assertEquals(10, articles(offline));
        channel(offline, 4);
        assertEquals(offline.getString(R.string.load_item_infos_error, "体育"), toast());
        network(ConnectivityManager.TYPE_MOBILE);
        cache.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000);
        server.stop();
        try {
            channel(offline, 1);
            assertEquals(10, articles(offline));
        } finally {
            server.start();
        }
    }

    @Test
    public void thumbnailsFollowImageLoadMode() throws Exception {
        ImageView thumbnail = (ImageView) main().findViewById(R.id.thumbnail);
        assertEquals(R.drawable.default_thumbnail, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        network(ConnectivityManager.TYPE_WIFI);
        ImageView loaded = (ImageView) main().findViewById(R.id.thumbnail);
        waitFor(() -> loaded.getDrawable() instanceof BitmapDrawable && shadowOf(loaded.getDrawable()).getCreatedFromResId() != R.drawable.default_thumbnail);
    }

    @Test
    public void myLikesNeedLoginThenListLikes() throws Exception {
        MainActivity main = main();
        channel(main, 0);
        LoginActivity login = open(LoginActivity.class, started(LoginActivity.class));
        assertEquals("头条", text(main, R.id.title));
        ((android.widget.EditText) login.findViewById(R.id.user_name)).setText("bob");
        login.login(null);
        waitFor(() -> toast() != null);
        assertFalse(login.isFinishing());
        ((android.widget.EditText) login.findViewById(R.id.password)).setText("654321");
        login.login(null);
        waitFor(() -> login.isFinishing());
        MainActivity again = start(started(MainActivity.class));
        channel(again, 0);
        waitFor(() -> again.findViewById(R.id.site_name).isShown());
        assertEquals(10, articles(again));
        assertTrue(file("users/bob/reader_modules/我的喜欢").exists());
        pullUp(again);
        waitFor(() -> articles(again) == 12);
        login("alice", "123456");
        channel(again, 0);
        waitFor(() -> again.findViewById(R.id.no_like_items_hint).isShown());
    }

    @Test
    public void sortPopupOpensClosesAndReloads() throws Exception {
        MainActivity main = main();
        main.onSortSelected(null);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        main.selectSort(popup.getContentView().findViewWithTag("LIKES_DESC"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(popup.isShowing());
        waitFor(() -> articles(main) == 10);
    }
}
