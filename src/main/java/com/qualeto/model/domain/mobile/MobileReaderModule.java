/*
 * Holds a channel's loaded items and the mark for fetching the next page. append adds a fetched
 * page to the loaded items, and update replaces them.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个频道已加载的文章和下一页的标记，标记为-1时没有下一页
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileReaderModule {

    private List<MobileItemInfo> itemInfos = new ArrayList<MobileItemInfo>();

    private long nextPageMark = -1;

    /**
     * No-argument constructor for Jackson.
     */
    public MobileReaderModule() {
    }

    public MobileReaderModule(List<MobileItemInfo> itemInfos, long nextPageMark) {
        this.itemInfos = itemInfos;
        this.nextPageMark = nextPageMark;
    }

    public List<MobileItemInfo> getItemInfos() {
        return itemInfos;
    }

    public long getNextPageMark() {
        return nextPageMark;
    }

    public boolean hasNext() {
        return nextPageMark != -1;
    }

    public void append(MobileReaderModule module) {
        // Adds to the current list in place, and that list may be the one given to the
        // constructor. E.g. 20 items with mark 5 plus a page of 10 with mark -1 give 30 items and
        // hasNext false.
        itemInfos.addAll(module.itemInfos);
        nextPageMark = module.nextPageMark;
    }

    public void update(MobileReaderModule module) {
        // Copies the other module's list, so later changes to either list do not affect the other.
        itemInfos = new ArrayList<MobileItemInfo>(module.itemInfos);
        nextPageMark = module.nextPageMark;
    }
}
