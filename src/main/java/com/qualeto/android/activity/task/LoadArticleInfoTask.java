/*
 * Fetches an article's like count, comment count and whether the login user liked it. The
 * background call hands the raw JSON to the article page, and onSuccess then copies the numbers
 * into the ArticleInfo on the main thread. An activity can attach before or after the fetch ends.
 * The succeeded flag and the activity field let updateArticleInfoOnSucceed and onSuccess each
 * deliver the result, so whichever runs second does the hand-off. Cancelling drops the activity,
 * so a late success no longer reaches it.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.ArticlePage;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

/**
 * 内容加载后加载文章的喜欢、评论数和喜欢状态，交给文章页和文章界面
 */
public class LoadArticleInfoTask extends QualetoAsyncTask<JsonNode> {

    @Inject
    private HttpHelper httpHelper;

    private ArticlePage page;

    private ArticleInfo articleInfo;

    private ArticleActivity activity;

    /**
     * Set only in onSuccess and reset by execute(ArticleInfo), so a reused task does not hand over
     * old numbers before its new fetch ends.
     */
    private boolean succeeded;

    public LoadArticleInfoTask(Context context, ArticlePage page) {
        super(context);
        this.page = page;
    }

    public void execute(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
        succeeded = false;
        execute();
    }

    @Override
    public JsonNode call() throws Exception {
        // The server wraps the data in an articleInfo field, and only that node is kept.
        JsonNode info = httpHelper.get("reader/article/info", Collections.<String, Object> singletonMap("id", articleInfo.getItemId())).get("articleInfo");
        // The page gets the node as a JSON string keyed by item id before onSuccess runs.
        page.setArticleInfo(articleInfo.getItemId(), info.toString());
        return info;
    }

    @Override
    protected void onSuccess(JsonNode info) throws Exception {
        articleInfo.setNumUsersLikeIt(info.get("numUsersLikeIt").getIntValue());
        articleInfo.setNumUsersCommentIt(info.get("numUsersCommentIt").getIntValue());
        articleInfo.setLikedByLoginUser(info.get("likedByLoginUser").getBooleanValue());
        succeeded = true;
        if (activity != null) {
            activity.updateArticleInfo(articleInfo);
        }
    }

    /**
     * 文章信息已加载时立即交给界面，否则加载成功后交给它
     */
    public void updateArticleInfoOnSucceed(ArticleActivity activity) {
        this.activity = activity;
        if (succeeded) {
            activity.updateArticleInfo(articleInfo);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        activity = null;
        return super.cancel(mayInterruptIfRunning);
    }
}
