/*
 * Drives a full launch under Robolectric. MainActivity is opened with a launcher intent, the cover
 * screen it starts for a result is run until it finishes, and then the main screen it starts next
 * is brought up. The main screen's channel menu and article titles are printed, and its window is
 * drawn into a PNG. Each step takes its activity from the intent the previous step started, so the
 * steps must stay in this order.
 */
package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.qualeto.android.activity.CoverActivity;
import com.qualeto.android.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (cover, authentication, main screen) against the server
 * stand-in, prints what the main screen shows and saves target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends QualetoTestBase {

    @Test
    public void start() throws Exception {
        var first = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app(), MainActivity.class));
        var cover = open(CoverActivity.class, shadowOf(first).getNextStartedActivityForResult().intent);
        // The cover screen must finish before the next MainActivity has been started, so the wait
        // has to come before started().
        waitFor(() -> cover.isFinishing());
        var main = start(started(MainActivity.class));
        var channels = list(main, R.id.channel_list);
        System.out.println("Channel menu (current: " + text(main, R.id.title) + "):");
        for (int i = 0; i < channels.getCount(); i++) {
            System.out.println("  " + text(channels.getChildAt(i), R.id.name));
        }
        var articles = list(main, R.id.list_view);
        // Positions run from 1 to articles(main) inclusive, so adapter position 0 is never
        // printed; with three articles, items 1, 2 and 3 are read.
        for (int i = 1; i <= articles(main); i++) {
            System.out.println("  - " + ((com.qualeto.model.domain.mobile.MobileItemInfo) articles.getAdapter().getItem(i)).getTitle());
        }
        var decor = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw() produce real pixels. The bitmap has the decor view's
        // measured size, and the target directory must already exist or FileOutputStream throws.
        var bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main-screen.png"));
        System.out.println("Screenshot: target/main-screen.png");
    }
}
