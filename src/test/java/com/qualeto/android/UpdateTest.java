/*
 * Tests the update check that CoverActivity runs, and AppDownloadService. cover() sets the version
 * name on the PackageInfo from the injector and opens an authenticated cover. The StubServer
 * compares that version with the newest and oldest supported versions in its update.json and
 * answers NEWEST, SUPPORT or MUST_UPDATE, so 1.0 gets an optional update and 0.9 a required one.
 * download() runs the service by hand and waits until it stops itself.
 */
package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.view.*;
import com.qualeto.android.activity.*;
import com.qualeto.android.service.*;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Issue 7: the update check and the app download. */
public class UpdateTest extends QualetoTestBase {

    /** The cover of an app of that version, once it has moved on or shows the update dialog. */
    static CoverActivity cover(String version) throws Exception {
        authenticate();
        get(PackageInfo.class).versionName = version;
        // Clears the latest dialog so that the wait below sees only a dialog the cover shows.
        ShadowDialog.reset();
        var cover = open(CoverActivity.class, new Intent(app(), CoverActivity.class).putExtra("authenticated", true));
        // Stops once the cover has moved on or is holding the update dialog.
        waitFor(() -> cover.isFinishing() || dialog() != null);
        return cover;
    }

    static void download(String url, MobileVersionState state) throws Exception {
        // versionState decides how a failure is reported: a toast for SUPPORT, a dialog for
        // MUST_UPDATE.
        var service = Robolectric.buildService(AppDownloadService.class, new Intent().putExtra("url", url)
                .putExtra("newestVersion", "1.1").putExtra("versionState", state).putExtra("logoResId", R.drawable.ic_notification)).create().startCommand(0, 1).get();
        // The download notification is posted as soon as the command starts.
        assertNotNull(notification());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static Object notification() {
        // The notification under id R.id.notify_download, or null when it was cancelled or never
        // posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.notify_download);
    }

    @Test
    public void supportOffersUpdateOrCancel() throws Exception {
        var cover = cover("1.0");
        // The dialog shows the release note from the server.
        assertTrue(text(dialog(), R.id.message_text).startsWith("1. 新增"));
        click(dialog(), R.id.cancel);
        assertTrue(cover.isFinishing());
        // Cancel moves on without starting any service.
        assertNull(shadowOf(app()).getNextStartedService());
        cover = cover("1.0");
        click(dialog(), R.id.ok);
        assertTrue(cover.isFinishing());
        // The server builds the URL from the request's Host header, then download/ and the apk
        // name.
        assertEquals("http://localhost:8765/download/qualeto-1.1.apk", shadowOf(app()).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void mustUpdateKeepsCover() throws Exception {
        var cover = cover("0.9");
        assertEquals(View.GONE, dialog().findViewById(R.id.cancel).getVisibility());
        // Back does not close the must-update dialog.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog().isShowing());
        click(dialog(), R.id.ok);
        assertNotNull(shadowOf(app()).getNextStartedService());
        // The download starts but the cover stays.
        assertFalse(cover.isFinishing());
    }

    @Test
    public void downloadServiceInstallsOrReportsFailure() throws Exception {
        download("http://localhost:8765/download/qualeto-1.1.apk", MobileVersionState.SUPPORT);
        // The next started activity of any class is the install intent.
        var install = started(null);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data does not point into getFilesDir; the APK lies under temp/ in the
        // storage directory.
        assertFalse(install.getData().getPath().startsWith(app().getFilesDir().getPath()));
        assertTrue(file("temp/Qualeto-1.1.apk").length() > 0);
        assertNotNull(notification());
        // The server answers 404 for a missing file, so the download fails and its notification is
        // removed.
        download("http://localhost:8765/download/none.apk", MobileVersionState.SUPPORT);
        assertNull(notification());
        assertEquals(app().getString(R.string.toast_download_error), toast());
        download("http://localhost:8765/download/none.apk", MobileVersionState.MUST_UPDATE);
        // A failed required update is reported in a dialog, not a toast.
        assertEquals(app().getString(R.string.toast_download_error), text(dialog(), R.id.message_text));
    }

    @Test
    public void failedCheckMovesOn() throws Exception {
        // Authenticating before the server stops means cover() does not need the server for a
        // token; the failed update check must not hold the cover.
        authenticate();
        server.stop();
        try {
            assertTrue(cover("1.0").isFinishing());
        } finally {
            server.start();
        }
    }
}
