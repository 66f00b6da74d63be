/*
 * Supplies the reader-channel specifics for an offline-download settings screen whose shared flow
 * lives in the base class. It sets the top-bar title, loads channels from local storage through
 * the Jackson mapper, lays them out as rounded list rows, turns channels into ProcessItems and
 * builds the intent that starts OfflineDownloadService. When a user is logged in, a "my likes"
 * item is placed ahead of the channels, both in the list and in the items handed off for download.
 */
package com.qualeto.android.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.AppUtils;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadSettingActivity extends
        BaseOfflineDownloadSettingActivity<ReaderChannel> {

    /**
     * One shared instance, used both as a list row and as the key when its download state is
     * looked up.
     */
    public static final ProcessItem MY_LIKES = new ProcessItem(
            ReaderChannel.MY_LIKES.getId(), ReaderChannel.MY_LIKES.getName());

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private TopBar topBar;

    @Inject
    private BaseUserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.offline_download_settings));
    }

    @Override
    protected List<ReaderChannel> getDownloadChannels() throws Exception {
        return AppUtils.getReaderChannelsFromLocal(this, jacksonMapper);
    }

    @Override
    protected void initChannelList(List<ReaderChannel> channels) {
        // Counts rows already placed above the channels: 1 when the likes row is shown, otherwise
        // 0.
        int startIndex = 0;
        if (userService.isLoggedIn()) {
            addItem(MY_LIKES, R.drawable.round_corner_item_above_bg);
            startIndex++;
        }
        for (int i = 0; i < channels.size(); i++) {
            // The first channel takes the top-rounded background only if no likes row precedes it,
            // and the last channel takes the bottom one. For example, logged in with 3 channels
            // gives likes=above, ch0=middle, ch1=middle, ch2=below. A lone channel hits this
            // branch, not the last-row branch.
            if (i == 0) {
                addItem(
                        create(channels.get(i)),
                        startIndex == 0 ? R.drawable.round_corner_item_above_bg
                                : R.drawable.round_corner_item_middle_bg);
            } else {
                addItem(create(channels.get(i)),
                        i == channels.size() - 1 ? R.drawable.round_corner_item_below_bg
                                : R.drawable.round_corner_item_middle_bg);
            }
        }
    }

    @Override
    protected ArrayList<ProcessItem> processItems(
            Map<ProcessItem, Boolean> processItemToDownloadState,
            List<ReaderChannel> channels) {
        ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();

        // A missing state entry counts as selected, so likes is skipped only when it is explicitly
        // FALSE.
        if (userService.isLoggedIn()
                && !Boolean.FALSE.equals(processItemToDownloadState
                        .get(MY_LIKES))) {
            processItems.add(MY_LIKES);
        }

        for (ReaderChannel readerChannel : channels) {
            processItems.add(create(readerChannel));
            // The size check comes after the add and counts the likes item, so at most 30 items
            // result; logged in with 40 channels gives likes plus 29 channels.
            if (processItems.size() >= 30) {
                break;
            }
        }
        return processItems;
    }

    @Override
    protected TypeReference<List<ReaderChannel>> getChannelsTypeRef() {
        // The anonymous subclass keeps the full generic type so Jackson can deserialize the list
        // elements as ReaderChannel.
        return new TypeReference<List<ReaderChannel>>() {
        };
    }

    @Override
    protected ProcessItem create(ReaderChannel entity) {
        return new ProcessItem(entity.getId(), entity.getName());
    }

    @Override
    protected Intent createDownloadServiceIntent() {
        Intent intent = new Intent(this, OfflineDownloadService.class);
        // The service receives the notification icon's resource id under the "icResId" extra.
        intent.putExtra("icResId", R.drawable.ic_notification);
        return intent;
    }

}
