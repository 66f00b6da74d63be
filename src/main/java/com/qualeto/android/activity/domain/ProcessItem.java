/*
 * Offline download item that pairs a channel id with a display name. toString and the string
 * constructor round-trip the "channelId:name" form. Equality and hash use the channel id only.
 */
package com.qualeto.android.activity.domain;

import java.io.Serializable;

/**
 * 离线下载项。作为JSON的Map键时写成"channelId:name"，由字符串构造函数读回
 */
public class ProcessItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long channelId;

    private final String name;

    public ProcessItem(long channelId, String name) {
        this.channelId = channelId;
        this.name = name;
    }

    public ProcessItem(String key) {
        // The split is at the first ':', so "3:a:b" gives id 3 and name "a:b". A key with no ':'
        // makes substring throw.
        this(Long.parseLong(key.substring(0, key.indexOf(':'))), key.substring(key.indexOf(':') + 1));
    }

    public long getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // The name is ignored, so items with the same id but different names are equal and share a
        // map entry.
        return o instanceof ProcessItem && ((ProcessItem) o).channelId == channelId;
    }

    @Override
    public int hashCode() {
        // The long is truncated to int; equal ids still give equal hashes, which keeps it
        // consistent with equals.
        return (int) channelId;
    }

    @Override
    public String toString() {
        return channelId + ":" + name;
    }
}
