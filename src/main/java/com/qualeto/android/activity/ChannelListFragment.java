/*
 * Sliding-menu fragment that inflates the channel list layout and attaches a ChannelListAdapter
 * built with the injected image loader. The adapter is exposed so the host activity can fill it.
 */
package com.qualeto.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.adapter.ChannelListAdapter;
import com.qualeto.android.model.helper.ImageLoader;

import roboguice.fragment.RoboFragment;

/**
 * 侧滑菜单：频道列表和设置入口（clickOnSettings）
 */
public class ChannelListFragment extends RoboFragment {

    @Inject
    private ImageLoader imageLoader;

    private ChannelListAdapter channelListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_list, container, false);
        channelListAdapter = new ChannelListAdapter(getActivity(), imageLoader);
        ((ListView) view.findViewById(R.id.channel_list)).setAdapter(channelListAdapter);
        return view;
    }

    /**
     * Returns null until onCreateView has run, because the adapter is created there.
     */
    public ChannelListAdapter getChannelListAdapter() {
        return channelListAdapter;
    }
}
