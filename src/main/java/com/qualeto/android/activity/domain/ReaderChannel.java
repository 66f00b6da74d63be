/*
 * Reading channel read by Jackson, with a fixed MY_LIKES entry. Identity rests on the id alone.
 */
package com.qualeto.android.activity.domain;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 阅读频道，本地频道来自res/raw/reader_channels.json
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReaderChannel {

    /**
     * Uses id 0 and no image; any channel with id 0 counts as equal to it.
     */
    public static final ReaderChannel MY_LIKES = new ReaderChannel(0, "我的喜欢", null);

    private long id;

    private String name;

    private String imageUrl;

    private ReaderChannel() {
    }

    private ReaderChannel(long id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        // The name and image URL are ignored in equality.
        return o instanceof ReaderChannel && ((ReaderChannel) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
