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
import com.qualeto.android.activity.task.*;
import com.qualeto.android.model.helper.*;
import com.qualeto.android.model.service.*;
import com.qualeto.android.view.*;
import java.io.*;
import java.net.*;
import org.apache.commons.io.*;
import org.junit.*;

/** Issue 4: the article page. */
public class ArticleTest extends QualetoTestBase {

    MainActivity main;
    ArticleActivity article;
    ArticlePage page;

    /** Taps the first article of the main screen: mode 1 deletes its cached copy first, 2 stops the server too. */
    void open(int mode) throws Exception {
        main = main();
        var cached = file("articles/1001");
        // Waits until the file for article 1001 exists, so every mode starts from the same state.
        waitFor(() -> cached.exists());
        if (mode > 0) {
            cached.delete();
        }
        if (mode > 1) {
            server.stop();
        }
        row(main, 0).performClick();
        article = open(ArticleActivity.class, started(ArticleActivity.class));
        page = get(ArticlePageFactory.class).get();
    }

    /** The page's article.html has loaded (the WebView's part). */
    void loaded() {
        // The WebView client's page-finished callback is invoked directly to simulate article.html
        // having loaded.
        shadowOf(page.getWebView()).getWebViewClient().onPageFinished(page.getWebView(), null);
    }

    /** article.html reports an action. */
    void report(String action, String args) throws Exception {
        var info = URLEncoder.encode("{\"action\":\"" + action + "\",\"args\":" + args + "}", "UTF-8");
        shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), "qualeto://hybrid?info=" + info);
        // Runs the main-thread work that the reported action posted.
        idle();
    }

    String js() {
        // The last loaded URL is the most recent javascript: call made on the page.
        return shadowOf(page.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void tapLoadsContentFromServerThenInfoAndRecordsView() throws Exception {
        open(1);
        // A second tap while the article is open must not start another ArticleActivity.
        row(main, 0).performClick();
        assertNull(started(ArticleActivity.class));
        var cached = file("articles/1001");
        // Because open(1) removed the cache, the content comes from the server and is saved with
        // its image URLs rewritten.
        waitFor(() -> cached.exists() && FileUtils.readFileToString(cached, "UTF-8").contains("red.png?op=ms&w="));
        loaded();
        waitFor(() -> js().startsWith("javascript:setArticleInfo("));
        assertEquals("1 喜欢 · 12 评论", text(article, R.id.article_info));
        // Returning to the main screen sends the view record for 1001, after which no stored
        // records remain.
        main();
        waitFor(() -> server.viewRecords().contains("1001"));
        assertNull(get(PreferencesHelper.class).get(FlushViewRecordsTask.RECORDS_TYPE, "view_records", null));
    }

    @Test
    public void failedLoadShowsError() throws Exception {
        try {
            open(2);
            waitFor(() -> page.findViewById(R.id.error).isShown());
        } finally {
            // The server is restarted so that later tests can reach it.
            server.start();
        }
    }

    @Test
    public void imagesDownloadOnWifiOrWhenTapped() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        open(0);
        // Gives background work time to post its results before idle runs them.
        Thread.sleep(500);
        idle();
        loaded();
        waitFor(() -> js().startsWith("javascript:replaceImageSrc(") && js().contains("red.png?op=ms"));
        // On a mobile network with the default mode, images do not load automatically, so the blue
        // image appears only after a loadImage action.
        network(ConnectivityManager.TYPE_MOBILE);
        open(0);
        Thread.sleep(500);
        idle();
        loaded();
        report("loadImage", "{\"url\":\"http://localhost:8765/image/blue.png\"}");
        waitFor(() -> js().startsWith("javascript:replaceImageSrc(") && js().contains("blue.png"));
    }

    @Test
    public void pageActionsOpenViewsAndLikeThroughServer() throws Exception {
        open(0);
        loaded();
        report("clickOnLink", "{\"url\":\"http://example.org/metro\"}");
        assertEquals("http://example.org/metro", started(null).getDataString());
        report("showImageInGallery", "{\"url\":\"file:///a.png\"}");
        assertEquals("image/*", started(null).getType());
        // The user is not logged in yet, so the first like opens LoginActivity instead of calling
        // the server.
        report("clickOnUsersLikeIt", "{}");
        var login = open(LoginActivity.class, started(LoginActivity.class));
        ((EditText) login.findViewById(R.id.user_name)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.login(null);
        waitFor(() -> login.isFinishing());
        // After login the screen finishes without starting MainActivity, which leaves the article
        // in front.
        assertNull(started(MainActivity.class));
        report("clickOnUsersLikeIt", "{}");
        waitFor(() -> "javascript:updateLikeState(true)".equals(js()));
        // The first channel then lists one article, and after the unlike it shows the empty-likes
        // hint; both results depend on the like handler deleting the cached likes file.
        list(main, R.id.channel_list).getChildAt(0).performClick();
        waitFor(() -> articles(main) == 1);
        report("clickOnUsersLikeIt", "{}");
        waitFor(() -> "javascript:updateLikeState(false)".equals(js()));
        list(main, R.id.channel_list).getChildAt(0).performClick();
        waitFor(() -> main.findViewById(R.id.no_like_items_hint).isShown());
    }

    @Test
    public void moreDialogChangesPageAndSaves() throws Exception {
        open(0);
        loaded();
        article.showMoreDialog(null);
        var dialog = dialog();
        var brightness = (SeekBar) dialog.findViewById(R.id.seek_screen_brightness);
        // Slider progress 49 must set the dialog window's brightness to 0.5.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 49, true);
        assertEquals(0.5f, dialog.getWindow().getAttributes().screenBrightness, 0.001);
        var size = (SeekBar) dialog.findViewById(R.id.seek_text_size);
        // Progress 50 must change the page font size, which is expected to be saved as 20.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 50, true);
        assertTrue(js().startsWith("javascript:setFontSize("));
        ((CheckBox) dialog.findViewById(R.id.night_mode)).setChecked(true);
        // Night mode must add the translucent cover to the article's window.
        assertNotNull(article.getWindow().getDecorView().findViewById(R.id.translucent_cover));
        dialog.dismiss();
        // Skin, text size and brightness are checked after the dialog has been dismissed.
        var prefs = get(PreferencesHelper.class);
        assertEquals(SkinMode.NIGHT, prefs.get(SkinMode.class, "current_skin", null));
        assertEquals(20f, prefs.get(Float.class, R.id.article_text_size, 0f), 0.001);
        assertEquals(0.5f, article.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void preloadedArticlesOpenOffline() throws Exception {
        main = main();
        waitFor(() -> file("articles/1010").exists());
        // The network is switched off before the tap, so article 1010 must come from preloaded
        // files.
        network(null);
        row(main, 0).performClick();
        article = open(ArticleActivity.class, started(ArticleActivity.class));
        page = get(ArticlePageFactory.class).get();
        loaded();
        // The content call must carry text size 18 and the article's HTML.
        waitFor(() -> js().startsWith("javascript:setContent(") && js().contains("\"textSize\":18") && js().contains("<h1>多地迎初雪"));
    }
}
