/*
 * Base settings screen for offline download, with one on/off switch per channel. It loads the
 * saved map under DOWNLOAD_STATE, lets a subclass build the rows from its channel list through
 * addItem, and writes the whole map back on every toggle. BaseOfflineDownloadActivity reads the
 * same key and type, which links the two screens.
 */
package com.qualeto.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 离线下载设置：每个频道一个开关，开关状态保存在"offline_download_channel_state"，没有状态的为打开
 */
@ContentView(R.layout.activity_offline_download_setting)
public abstract class BaseOfflineDownloadSettingActivity<T> extends TrackedRoboActivity {

    public static final String DOWNLOAD_STATE = "offline_download_channel_state";

    /**
     * Shared with the download screen so both read the map with the same key type; ProcessItem
     * keys are written as "channelId:name" and parsed back by its string constructor.
     */
    public static final TypeReference<HashMap<ProcessItem, Boolean>> DOWNLOAD_STATE_TYPE = new TypeReference<HashMap<ProcessItem, Boolean>>() {};

    @Inject
    protected PreferencesHelper prefHelper;

    @InjectView(R.id.channel_list)
    private LinearLayout channelList;

    private Map<ProcessItem, Boolean> processItemToDownloadState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTopBar();
        try {
            // The default empty map is used when nothing has been saved yet, so every switch then
            // starts checked.
            processItemToDownloadState = prefHelper.get(DOWNLOAD_STATE_TYPE, DOWNLOAD_STATE, new HashMap<ProcessItem, Boolean>());
            initChannelList(getDownloadChannels());
        } catch (Exception e) {
            // Any failure while loading is rethrown unchecked, which ends the activity.
            throw new RuntimeException(e);
        }
    }

    protected void addItem(final ProcessItem item, int backgroundResId) {
        View row = getLayoutInflater().inflate(R.layout.offline_download_setting_item, channelList, false);
        row.setBackgroundResource(backgroundResId);
        ((TextView) row.findViewById(R.id.name)).setText(item.getName());
        CheckBox downloadSwitch = (CheckBox) row.findViewById(R.id.download_switch);
        // The switch is off only for an explicit FALSE; a missing entry or TRUE leaves it checked.
        downloadSwitch.setChecked(!Boolean.FALSE.equals(processItemToDownloadState.get(item)));
        downloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The whole map is saved on every change, so toggling one switch also writes the
                // states of all the others.
                processItemToDownloadState.put(item, isChecked);
                prefHelper.save(processItemToDownloadState, DOWNLOAD_STATE);
            }
        });
        channelList.addView(row);
    }

    protected abstract void initTopBar();

    protected abstract List<T> getDownloadChannels() throws Exception;

    protected abstract void initChannelList(List<T> channels);

    protected abstract ArrayList<ProcessItem> processItems(Map<ProcessItem, Boolean> processItemToDownloadState, List<T> channels);

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    protected abstract ProcessItem create(T entity);

    protected abstract Intent createDownloadServiceIntent();
}
