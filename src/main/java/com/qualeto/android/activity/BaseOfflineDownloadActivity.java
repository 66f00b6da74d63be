/*
 * Base screen for offline download. refresh() rebuilds the list from the switch states saved by
 * the settings screen and from the channels a subclass supplies, and the subclass adds rows
 * through addItem. The rows map keeps the item behind each row. The broadcast receiver uses it to
 * update progress, and startDownload sends its keys to the download service. refresh runs on
 * create and again on every activity result, so returning from settings always rebuilds the list.
 */
package com.qualeto.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.service.BaseOfflineDownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 离线下载：列出打开了下载的频道和各自的进度，开始下载时启动下载服务。
 * 从设置界面回来时刷新列表
 */
@ContentView(R.layout.activity_offline_download)
public abstract class BaseOfflineDownloadActivity<T> extends TrackedRoboActivity {

    @Inject
    protected PreferencesHelper prefHelper;

    @InjectView(R.id.download_list)
    private LinearLayout downloadList;

    /**
     * Insertion-ordered, so startDownload passes items in the order they were added, which can
     * differ from their on-screen order when rows are inserted at lower indexes.
     */
    private final Map<ProcessItem, View> rows = new LinkedHashMap<ProcessItem, View>();

    /**
     * Loaded in refresh and read by addItem, so addItem may be called only from initDownloadList
     * or later.
     */
    private Map<ProcessItem, Boolean> processItemToDownloadState;

    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The lookup matches a received item against the stored keys by channel id alone,
            // through ProcessItem.equals, so a deserialized copy still finds its row.
            View row = rows.get(intent.getSerializableExtra("item"));
            if (row != null) {
                // A missing extra counts as 0. A negative value marks failure, so 42 shows a bar
                // at 42 and "42%", while -1 shows a bar at 0 and the failure text.
                int progress = intent.getIntExtra("progress", 0);
                ((ProgressBar) row.findViewById(R.id.progress)).setProgress(Math.max(progress, 0));
                ((TextView) row.findViewById(R.id.state)).setText(progress < 0 ? getString(R.string.download_failed) : progress + "%");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTopBar();
        // Paired with the unregister call in onDestroy; the receiver is live for the whole life of
        // the activity.
        registerReceiver(progressReceiver, new IntentFilter(BaseOfflineDownloadService.ACTION_PROGRESS));
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    private void refresh() {
        // Clearing both the views and the map first keeps a rebuild from leaving duplicate rows or
        // stale keys.
        downloadList.removeAllViews();
        rows.clear();
        processItemToDownloadState = prefHelper.get(BaseOfflineDownloadSettingActivity.DOWNLOAD_STATE_TYPE,
                BaseOfflineDownloadSettingActivity.DOWNLOAD_STATE, new HashMap<ProcessItem, Boolean>());
        try {
            initDownloadList(processItemToDownloadState, getDownloadChannels());
        } catch (Exception e) {
            // Any failure while fetching channels is rethrown unchecked, so it ends the activity
            // instead of showing a partial list.
            throw new RuntimeException(e);
        }
    }

    /**
     * 关闭了下载的项不加入
     */
    protected void addItem(int index, ProcessItem item, int backgroundResId) {
        // Only an explicit FALSE hides an item; a missing entry counts as switched on.
        if (Boolean.FALSE.equals(processItemToDownloadState.get(item))) {
            return;
        }
        View row = getLayoutInflater().inflate(R.layout.offline_download_item, downloadList, false);
        row.setBackgroundResource(backgroundResId);
        ((TextView) row.findViewById(R.id.name)).setText(item.getName());
        // The index is clamped to the current child count, so index 5 with 3 rows appends at
        // position 3.
        downloadList.addView(row, Math.min(index, downloadList.getChildCount()));
        rows.put(item, row);
    }

    protected int getCurrentDownloadChannelCount() {
        return rows.size();
    }

    public void startDownload(View view) {
        Intent intent = createDownloadServiceIntent();
        // The keys are copied into an ArrayList because the extra must be Serializable; with no
        // rows the service gets an empty list.
        intent.putExtra("items", new ArrayList<ProcessItem>(rows.keySet()));
        startService(intent);
    }

    protected abstract void initTopBar();

    protected abstract List<T> getDownloadChannels() throws Exception;

    protected abstract void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    protected abstract ProcessItem create(T rc);

    protected abstract Intent createDownloadServiceIntent();
}
