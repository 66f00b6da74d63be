/*
 * Inflates one article page ahead of time and hands it out. get inflates one lazily if prepare was
 * not called, and prepare replaces any earlier page.
 */
package com.qualeto.android.model.service;

import android.app.Application;
import android.view.LayoutInflater;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.view.ArticlePage;

/**
 * 提前准备好文章页，打开文章时直接使用
 */
@Singleton
public class ArticlePageFactory {

    @Inject
    private Application application;

    private ArticlePage page;

    public void prepare() {
        // Inflated without a parent, from the application context.
        page = (ArticlePage) LayoutInflater.from(application).inflate(R.layout.article_page, null);
    }

    public ArticlePage get() {
        if (page == null) {
            prepare();
        }
        return page;
    }
}
