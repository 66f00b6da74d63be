/*
 * One article entry in a list, filled from JSON by Jackson through its private fields. Numeric
 * fields stay 0 and the flag stays false when the JSON omits them. The article id sits in the
 * nested item object, e.g. {"item":{"id":"1001"}}.
 */
package com.qualeto.model.domain.mobile;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * 列表中的一篇文章
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MobileItemInfo {

    private Item item;

    private String title;

    private String siteName;

    private long displayTime;

    private String thumbnailUrl;

    private int numUsersLikeIt;

    private int numUsersCommentIt;

    private int numWeiboCommentIt;

    /**
     * Whether the logged-in user has liked this article.
     */
    private boolean likedByLoginUser;

    public Item getItem() {
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getSiteName() {
        return siteName;
    }

    public long getDisplayTime() {
        return displayTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getNumUsersLikeIt() {
        return numUsersLikeIt;
    }

    public int getNumUsersCommentIt() {
        return numUsersCommentIt;
    }

    public int getNumWeiboCommentIt() {
        return numWeiboCommentIt;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    /**
     * Static so that Jackson can create it without an enclosing MobileItemInfo instance.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Item {

        private String id;

        public String getId() {
            return id;
        }
    }
}
