/*
 * Offline download screen for reader channels, built on BaseOfflineDownloadActivity. It supplies
 * the top bar with a button to the settings screen, the channel list read from local storage, and
 * the rows of the download list. initDownloadList puts MY_LIKES first for a logged-in user who has
 * not turned it off. It then adds channels while the running count stays under 30, picking rounded
 * backgrounds by position. For a logged-out user it stores MY_LIKES as off.
 */
package com.qualeto.android.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.AppUtils;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * 离线下载Activity
 * 
 */
public class OfflineDownloadActivity extends BaseOfflineDownloadActivity<ReaderChannel> {

    @Inject
    private TopBar topBar;

    @Inject
    private BaseUserService userService;
    
    @Inject
    private JacksonMapper jacksonMapper;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.offline_download));
        // The label is a literal string; the settings screen is opened for request code 0.
        topBar.setRightBtn("设置", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OfflineDownloadActivity.this, OfflineDownloadSettingActivity.class);
                startActivityForResult(intent, 0);
            }

        });
    }

    @Override
    protected List<ReaderChannel> getDownloadChannels() throws Exception {
        return AppUtils.getReaderChannelsFromLocal(this, jacksonMapper);
    }

    @Override
    protected void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<ReaderChannel> channels) {
        int startIndex = 0;
        // A logged-out user with MY_LIKES absent or enabled gets it saved as false, so after a
        // later login it stays off until re-enabled in settings.
        if (!userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MY_LIKES))) {
            processItemToDownloadState.put(OfflineDownloadSettingActivity.MY_LIKES, false);
            prefHelper.save(processItemToDownloadState, BaseOfflineDownloadSettingActivity.DOWNLOAD_STATE);
        }
        // An absent entry counts as enabled, so MY_LIKES is shown by default for logged-in users.
        if (userService.isLoggedIn() && !Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MY_LIKES))) {
            // With no channels MY_LIKES is the only row and gets the single background; otherwise
            // it is the top row.
            addItem(startIndex, OfflineDownloadSettingActivity.MY_LIKES, channels.isEmpty() ? R.drawable.round_corner_item_single_bg : R.drawable.round_corner_item_above_bg);
            startIndex++;
        }
        for (int i = 0; i < channels.size() && getCurrentDownloadChannelCount() < 30; i++) {
            // Example: with 29 rows already counted, this row makes 30 and gets the bottom
            // background even if more channels remain.
            boolean isLastOne = i == channels.size() - 1 || getCurrentDownloadChannelCount() + 1 == 30;
            int itemBackground;
            // Only the first channel with no MY_LIKES row above it gets a top or single
            // background.
            if (startIndex == 0 && i == 0) {
                itemBackground = isLastOne ? R.drawable.round_corner_item_single_bg : R.drawable.round_corner_item_above_bg;
            } else {
                itemBackground = isLastOne ? R.drawable.round_corner_item_below_bg : R.drawable.round_corner_item_middle_bg;
            }
            // Channel rows are placed after MY_LIKES when it was added.
            addItem(i + startIndex, create(channels.get(i)), itemBackground);
        }
    }

    @Override
    protected TypeReference<List<ReaderChannel>> getChannelsTypeRef() {
        // The anonymous subclass keeps the generic list type available to Jackson at runtime.
        return new TypeReference<List<ReaderChannel>>() {
        };
    }

    @Override
    protected ProcessItem create(ReaderChannel rc) {
        return new ProcessItem(rc.getId(), rc.getName());
    }

    @Override
    protected Intent createDownloadServiceIntent() {
        Intent intent = new Intent(this, OfflineDownloadService.class);
        intent.putExtra("icResId", R.drawable.ic_notification);
        return intent;
    }

}
