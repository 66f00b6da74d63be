/*
 * Exercises SettingsActivity and the screens it leads to: image load mode, article text size and
 * brightness; cache size and clearing; the account row with login, details and logout; About,
 * Weibo binding and feedback; the offline download entry; and the night skin. Dialog choices go
 * through the Robolectric shadows of the latest dialog. Results are checked in the views, in
 * PreferencesHelper, or on the StubServer, which records feedback.
 */
package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.widget.*;
import com.qualeto.android.activity.*;
import com.qualeto.android.activity.domain.*;
import com.qualeto.android.model.helper.*;
import com.qualeto.android.model.service.*;
import com.qualeto.android.service.*;
import com.qualeto.android.util.*;
import java.io.*;
import java.util.*;
import org.apache.commons.io.*;
import org.junit.*;
import org.robolectric.shadows.*;

/** Issue 5: the settings screen and what it opens. */
public class SettingsTest extends QualetoTestBase {

    static SettingsActivity settings() throws Exception {
        authenticate();
        return open(SettingsActivity.class, null);
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void imageLoadModeAndTextSize() throws Exception {
        var settings = settings();
        // The default load mode loads images on Wi-Fi only; list item 2 is the no-images mode.
        assertEquals("仅在Wi-Fi下加载图片", text(settings, R.id.load_mode_desc));
        settings.showLoadModeDialog(null);
        shadowOf(alert()).clickOnItem(2);
        assertEquals("不加载图片", text(settings, R.id.load_mode_desc));
        assertEquals("18.0", text(settings, R.id.article_text_size_desc));
        // The text size dialog's view is the SeekBar itself; progress 33 must show and save 18.3.
        settings.showTextSizeSettingDialog(null);
        ((SeekBar) shadowOf(alert()).getView()).setProgress(33);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("18.3", text(settings, R.id.article_text_size_desc));
        // The size is stored as a Float keyed by the view id R.id.article_text_size.
        assertEquals(18.3f, get(PreferencesHelper.class).get(Float.class, R.id.article_text_size, 0f), 0.001);
    }

    @Test
    public void brightnessChangesAtOnceAndSavesOnRelease() throws Exception {
        var settings = settings();
        var bar = (SeekBar) settings.findViewById(R.id.seek_bar);
        // Robolectric does not drag, so the listener is called as a user move would call it;
        // progress 49 must set the window brightness to 0.5 at once.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 49, true);
        assertEquals(0.5f, settings.getWindow().getAttributes().screenBrightness, 0.001);
        bar.setProgress(25);
        // The value is saved on release, as a new settings screen reads back 25.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(25, ((SeekBar) settings().findViewById(R.id.seek_bar)).getProgress());
    }

    @Test
    public void cacheSizeAndClear() throws Exception {
        var file = new File(Utils.getStorageDirectory(app()), "a");
        // 5000 zero bytes go into the storage directory; the screen must show them as "4 KB", with
        // a space, and an empty cache as "0KB", without one.
        FileUtils.writeByteArrayToFile(file, new byte[5000]);
        var settings = settings();
        waitFor(() -> text(settings, R.id.cache_size).equals("4 KB"));
        settings.clearCache(null);
        assertEquals(settings.getString(R.string.clear_cache_msg), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        waitFor(() -> text(settings, R.id.cache_size).equals("0KB"));
        // Clearing removes the file itself, not just the size shown.
        assertFalse(file.exists());
    }

    @Test
    public void accountLoginDetailsAndLogout() throws Exception {
        var settings = settings();
        assertEquals(settings.getString(R.string.not_login), text(settings, R.id.account_settings_desc));
        settings.accountSettings(null);
        // When logged out, the account row leads to LoginActivity.
        assertNotNull(started(LoginActivity.class));
        login("bob", "654321");
        var again = settings();
        // After a login through the service, a new settings screen shows the user's screen name.
        assertEquals("小鲍", text(again, R.id.account_settings_desc));
        for (int i = 0; i < 2; i++) {
            again.accountSettings(null);
            var account = open(AccountSettingActivity.class, started(AccountSettingActivity.class));
            // The first pass reads the details with the server up; the server is then stopped, so
            // the second pass must show them without it.
            waitFor(() -> text(account, R.id.info).contains("bob@example.org"));
            server.stop();
        }
        // Restarted here so that the rest of this test and later tests find it running.
        server.start();
        again.logout(null);
        assertEquals(again.getString(R.string.login_out_msg), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        // Logout clears the login, sends the user to LoginActivity and closes settings.
        assertFalse(get(BaseUserService.class).isLoggedIn());
        assertNotNull(started(LoginActivity.class));
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutFeedbackAndWeibo() throws Exception {
        assertEquals("Qualeto 1.1", text(open(AboutActivity.class, null), R.id.info));
        assertEquals(app().getString(R.string.weibo_binding_unavailable), text(open(WeiboBindingActivity.class, null), R.id.info));
        authenticate();
        var feedback = open(FeedbackActivity.class, null);
        feedback.findViewById(R.id.delete).performClick();
        // Delete on an empty box asks nothing.
        assertNull(dialog());
        var box = (EditText) feedback.findViewById(R.id.edit_box);
        box.setText("好用");
        feedback.findViewById(R.id.delete).performClick();
        assertEquals(feedback.getString(R.string.confirm_to_clear_comment), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        // ok on the confirmation empties the box.
        assertEquals("", box.getText().toString());
        box.setText("好用");
        feedback.findViewById(R.id.top_bar_right).performClick();
        // Sending finishes the screen; the server's copy of the feedback proves that it arrived.
        waitFor(() -> feedback.isFinishing());
        assertEquals(feedback.getString(R.string.feedback_sent), toast());
        assertTrue(server.feedbacks().contains("好用"));
    }

    @Test
    public void offlineDownloadEntry() throws Exception {
        var settings = settings();
        network(null);
        settings.offlineDownload(null);
        assertEquals(settings.getString(R.string.network_unavailable), toast());
        // Offline there is only a toast, with no dialog.
        assertNull(dialog());
        network(ConnectivityManager.TYPE_MOBILE);
        settings.offlineDownload(null);
        // On mobile data the user is warned first, and ok opens OfflineDownloadActivity.
        assertEquals(settings.getString(R.string.offline_download_on_not_wifi_tip), text(dialog(), R.id.message_text));
        click(dialog(), R.id.ok);
        assertNotNull(started(OfflineDownloadActivity.class));
        var running = new ActivityManager.RunningServiceInfo();
        running.foreground = true;
        running.service = new ComponentName(app(), OfflineDownloadService.class);
        // A foreground OfflineDownloadService in the running-services list marks a download in
        // progress.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        dialog().dismiss();
        settings.offlineDownload(null);
        // The latest dialog is still the one dismissed above, so no new warning was shown and the
        // download screen opens directly.
        assertFalse(dialog().isShowing());
        assertNotNull(started(OfflineDownloadActivity.class));
    }

    @Test
    public void nightSkinAppliesToScreens() throws Exception {
        get(PreferencesHelper.class).save(SkinMode.NIGHT, "current_skin");
        // The night skin was saved before this screen opens.
        var feedback = open(FeedbackActivity.class, null);
        assertEquals(feedback.getResources().getColor(R.color.color_12), ((EditText) feedback.findViewById(R.id.edit_box)).getCurrentTextColor());
        // Night mode colours the edit box text with color_12 and adds a translucent_cover view.
        assertNotNull(feedback.findViewById(R.id.translucent_cover));
    }
}
