/*
 * Carries out actions reported by the article page: opening links and images in other apps,
 * downloading an image on request, and toggling the user's like through the server. RoboGuice
 * fills the injected helpers in the constructor. Callers attach the current ArticleActivity and
 * ArticleInfo with the setters and clear both with reset. Without an activity, intents start from
 * the context as a new task, and the login redirect is skipped.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.inject.Inject;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.LoginActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.activity.task.LoadReaderItemsTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.RoboGuice;

/**
 * 处理文章页（article.html）发出的动作
 */
public class WebLocationHandler {

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private BaseUserService userService;

    @Inject
    private ImageDownloadService imageDownloadService;

    private final Context context;

    private final ArticlePage page;

    private ArticleInfo articleInfo;

    private ArticleActivity activity;

    public WebLocationHandler(Context context, ArticlePage page) {
        this.context = context;
        this.page = page;
        RoboGuice.getInjector(context).injectMembers(this);
    }

    public void showImageInGallery(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "image/*");
        startActivity(intent);
    }

    public void clickOnLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startActivity(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void loadImage(String url) {
        imageDownloadService.submit(page.getItemId(), Collections.singleton(url), page, null, true);
    }

    /**
     * 喜欢或取消喜欢，未登录时先登录
     */
    public void clickOnUsersLikeIt() {
        // When not logged in, login opens if an activity is attached, and no request is sent in
        // either case.
        if (!userService.isLoggedIn()) {
            if (activity != null) {
                LoginActivity.startWithNext(activity);
            }
            return;
        }
        // The field is copied so the task works on the article from the time of the tap even if
        // reset or setArticleInfo runs before it finishes; setArticleInfo must have been called
        // before this.
        final ArticleInfo info = articleInfo;
        new QualetoAsyncTask<JsonNode>(context) {
            @Override
            public JsonNode call() throws Exception {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("id", info.getItemId());
                // Requests the opposite of the current state, e.g. an article that is liked now is
                // sent like=false.
                params.put("like", !info.isLikedByLoginUser());
                return httpHelper.get("user/article/like", params);
            }

            @Override
            protected void onSuccess(JsonNode result) throws Exception {
                // The server's reply sets the new liked state and count, not the value that was
                // requested.
                info.setLikedByLoginUser(result.get("liked").getBooleanValue());
                info.setNumUsersLikeIt(result.get("numUsersLikeIt").getIntValue());
                // 我的喜欢已改变，删除其缓存文件，下次从服务器加载
                fileHelper.delete(Utils.filePath(LoadReaderItemsTask.READER_MODULE_FOLDERNAME, ReaderChannel.MY_LIKES.getName()), true);
                // The page is told the new state first, then the attached activity; with no
                // activity, only the page updates.
                page.updateLikeState(info.isLikedByLoginUser());
                if (activity != null) {
                    activity.updateArticleInfo(info);
                }
            }
        }.execute();
    }

    public void setArticleInfo(ArticleInfo articleInfo) {
        this.articleInfo = articleInfo;
    }

    public void setActivity(ArticleActivity activity) {
        this.activity = activity;
    }

    public void reset() {
        articleInfo = null;
        activity = null;
    }
}
