package com.qualeto.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.activity.CoverActivity;
import com.qualeto.android.activity.MainActivity;
import com.qualeto.android.activity.domain.ReaderChannel;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does (cover, authentication, main screen) against the server
 * stand-in, prints what the main screen shows and saves target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends QualetoTestBase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final CoverActivity cover = Robolectric.buildActivity(CoverActivity.class,
                shadowOf(first).getNextStartedActivityForResult().intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cover.isFinishing();
            }
        });
        MainActivity main = start(shadowOf(cover).getNextStartedActivity());
        ListView channels = (ListView) main.findViewById(R.id.channel_list);
        System.out.println("Channel menu:");
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            ReaderChannel channel = (ReaderChannel) channels.getAdapter().getItem(i);
            System.out.println("  " + channel.getName() + (i == 1 ? "  (current)" : ""));
        }
        System.out.println("Top bar: " + ((TextView) main.findViewById(R.id.title)).getText());
        ListView list = (ListView) main.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                System.out.println("  - " + ((com.qualeto.model.domain.mobile.MobileItemInfo) item).getTitle());
            }
        }
        View decor = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/main-screen.png");
    }
}
