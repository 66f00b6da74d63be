/*
 * Serializable article summary copied from a MobileItemInfo so it can travel in an Intent extra to
 * the article screen. Like count, comment count and the liked flag have setters for later updates;
 * the item id, title and Weibo comment count are fixed at construction.
 */
package com.qualeto.android.activity.domain;

import com.qualeto.model.domain.mobile.MobileItemInfo;

import java.io.Serializable;

/**
 * 文章页使用的文章信息，喜欢和评论数在文章信息加载后更新
 */
public class ArticleInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields do not change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String itemId;

    private String title;

    private int numUsersLikeIt;

    private int numUsersCommentIt;

    private int numWeiboCommentIt;

    private boolean likedByLoginUser;

    /**
     * Values are copied once, so later changes to itemInfo do not reach this object.
     */
    public ArticleInfo(MobileItemInfo itemInfo) {
        itemId = itemInfo.getItem().getId();
        title = itemInfo.getTitle();
        numUsersLikeIt = itemInfo.getNumUsersLikeIt();
        numUsersCommentIt = itemInfo.getNumUsersCommentIt();
        numWeiboCommentIt = itemInfo.getNumWeiboCommentIt();
        likedByLoginUser = itemInfo.isLikedByLoginUser();
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public int getNumUsersLikeIt() {
        return numUsersLikeIt;
    }

    public void setNumUsersLikeIt(int numUsersLikeIt) {
        this.numUsersLikeIt = numUsersLikeIt;
    }

    public int getNumUsersCommentIt() {
        return numUsersCommentIt;
    }

    public void setNumUsersCommentIt(int numUsersCommentIt) {
        this.numUsersCommentIt = numUsersCommentIt;
    }

    public int getNumWeiboCommentIt() {
        return numWeiboCommentIt;
    }

    public boolean isLikedByLoginUser() {
        return likedByLoginUser;
    }

    public void setLikedByLoginUser(boolean likedByLoginUser) {
        this.likedByLoginUser = likedByLoginUser;
    }
}
