/*
 * Hosts an article page built ahead of time by ArticlePageFactory. The page is moved into this
 * screen's container, brightness is applied, the like and comment counts are shown, and the view
 * is recorded for FlushViewRecordsTask. The "more" dialog routes brightness, text size and skin
 * changes back to this screen. On finish the page is destroyed and the factory is asked to prepare
 * again.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.SkinMode;
import com.qualeto.android.activity.task.FlushViewRecordsTask;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 文章界面：显示ArticlePageFactory中已开始加载的文章页
 */
@ContentView(R.layout.activity_article)
public class ArticleActivity extends TrackedRoboActivity {

    @InjectExtra("articleInfo")
    private ArticleInfo articleInfo;

    @InjectView(R.id.article_container)
    private FrameLayout container;

    @InjectView(R.id.article_info)
    private TextView articleInfoView;

    @Inject
    private ArticlePageFactory articlePageFactory;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private DisplayMetrics displayMetrics;

    private ArticlePage page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = articlePageFactory.get();
        // A view can have only one parent, and addView throws if the page is still attached
        // elsewhere, so it is detached first.
        if (page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        page.setActivity(this);
        Utils.changeScreenBrightness(getWindow(), Utils.getScreenBrightness(getWindow(), prefHelper));
        updateArticleInfo(articleInfo);
        // Each opening adds one record, so the same article opened twice is recorded twice.
        FlushViewRecordsTask.record(prefHelper, articleInfo.getItemId());
    }

    /**
     * Public so the counts can be refreshed after the article info changes; the two numbers fill
     * the article_info string in like-then-comment order.
     */
    public void updateArticleInfo(ArticleInfo info) {
        articleInfoView.setText(getString(R.string.article_info, info.getNumUsersLikeIt(), info.getNumUsersCommentIt()));
    }

    public void showMoreDialog(View view) {
        new ArticleMoreDialog(this, 0, getResources().getDimensionPixelSize(R.dimen.top_bar_height), displayMetrics.widthPixels, prefHelper) {
            @Override
            protected void updateBrightness() {
                Utils.changeScreenBrightness(ArticleActivity.this.getWindow(), Utils.getScreenBrightness(ArticleActivity.this.getWindow(), prefHelper));
            }

            @Override
            protected void updateTextSize(float textSize) {
                // The stored size is in sp and is converted to pixels with the injected metrics;
                // for example, 16 sp at a scaled density of 2 becomes 32 px.
                page.updateFontSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, displayMetrics));
            }

            @Override
            public void updateView(SkinMode skinMode) {
                ArticleActivity.this.updateSkins(skinMode);
            }
        }.show(imageLoader.skinMode());
    }

    @Override
    public void finish() {
        // The page is destroyed before prepare() so the factory works without the old page still
        // live.
        page.destroy();
        articlePageFactory.prepare();
        super.finish();
    }

    public static Intent createDefaultIntent(Context context, ArticleInfo articleInfo) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("articleInfo", articleInfo);
        return intent;
    }
}
