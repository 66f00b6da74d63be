/*
 * Checks offline download in three parts: the settings screen that switches channels on or off,
 * the download screen that lists the switched-on ones, and OfflineDownloadService, started by hand
 * from the intent that screen sends. Switch states are read back through state(), the map
 * PreferencesHelper keeps under the download-state key.
 */
package com.qualeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import com.qualeto.android.activity.*;
import com.qualeto.android.activity.domain.*;
import com.qualeto.android.model.helper.*;
import com.qualeto.android.service.*;
import java.util.*;
import org.junit.*;
import org.robolectric.*;

/** Issue 6: offline download. */
public class OfflineTest extends QualetoTestBase {

    static ViewGroup rows(Activity activity, int id) {
        return (ViewGroup) activity.findViewById(id);
    }

    static Map<ProcessItem, Boolean> state() {
        // Gives null when nothing has been saved yet.
        return get(PreferencesHelper.class).get(BaseOfflineDownloadSettingActivity.DOWNLOAD_STATE_TYPE, BaseOfflineDownloadSettingActivity.DOWNLOAD_STATE, null);
    }

    @Test
    public void settingsSwitchEachChannel() throws Exception {
        authenticate();
        login("bob", "654321");
        var settings = open(OfflineDownloadSettingActivity.class, null);
        // When logged in, all five channel rows show, with my likes first.
        assertEquals(5, rows(settings, R.id.channel_list).getChildCount());
        assertEquals("我的喜欢", text(rows(settings, R.id.channel_list).getChildAt(0), R.id.name));
        rows(settings, R.id.channel_list).getChildAt(2).findViewById(R.id.download_switch).performClick();
        // Turning off row 2 stores FALSE under the item with that index and name.
        assertEquals(Boolean.FALSE, state().get(new ProcessItem(2, "科技")));
    }

    @Test
    public void downloadScreenListsEnabledChannelsAndRefreshes() throws Exception {
        authenticate();
        var download = open(OfflineDownloadActivity.class, null);
        // Without a login only four channels are listed, and my likes is stored as switched off.
        assertEquals(4, rows(download, R.id.download_list).getChildCount());
        assertEquals(Boolean.FALSE, state().get(OfflineDownloadSettingActivity.MY_LIKES));
        download.findViewById(R.id.top_bar_right).performClick();
        var intent = shadowOf(download).getNextStartedActivityForResult().intent;
        var settings = open(OfflineDownloadSettingActivity.class, intent);
        rows(settings, R.id.channel_list).getChildAt(3).findViewById(R.id.download_switch).performClick();
        // The settings result is handed over directly; on RESULT_OK the download screen rebuilds
        // its list, now one row shorter.
        shadowOf(download).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(3, rows(download, R.id.download_list).getChildCount());
    }

    @Test
    public void downloadRunsInForegroundThenListsAndArticlesOpenOffline() throws Exception {
        authenticate();
        var download = open(OfflineDownloadActivity.class, null);
        download.startDownload(null);
        // startDownload only queues the service intent; the service is built from it and started
        // with flags 0 and start id 1.
        var service = Robolectric.buildService(OfflineDownloadService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(R.drawable.ic_notification, shadowOf(service).getLastForegroundNotification().icon);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The activity's final progress arrives through the looper.
        idle();
        assertEquals("100%", text(rows(download, R.id.download_list).getChildAt(0), R.id.state));
        assertTrue(file("articles/2005").exists());
        network(null);
        // Offline, the main screen shows all 23 articles of 头条 from the download, not the 10 of a
        // first online page.
        assertEquals(23, articles(main()));
    }
}
