/*
 * Downloads article bodies that are not yet in the file cache and stores each under the article
 * cache name plus its item id. Image sizes in the content are adjusted to the screen width.
 * preload does this on a pooled background thread and only logs failures. download runs on the
 * caller's thread and throws.
 */
package com.qualeto.android.model.service;

import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectResource;

/**
 * 预先下载并缓存还未缓存的文章，与打开文章时的缓存相同
 */
@Singleton
public class ArticleBatchDownloadService {

    private static final Logger logger = new Logger(ArticleBatchDownloadService.class);

    @InjectResource(R.string.path_article_filename)
    private String articleCacheFilename;

    @Inject
    private DisplayMetrics displayMetrics;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private ExecutorManager executorManager;

    public void preload(final List<String> itemIds) {
        executorManager.get(ArticleBatchDownloadService.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(itemIds);
                } catch (IOException e) {
                    logger.w(e);
                }
            }
        });
    }

    public void download(List<String> itemIds) throws IOException {
        for (String itemId : itemIds) {
            String path = Utils.filePath(articleCacheFilename, itemId);
            // A missing file, shown by a null time, is the only test, so cached articles are never
            // refreshed here.
            if (fileHelper.getFileLastModifiedTime(path, false) == null) {
                String content = httpHelper.getAsString("reader/article/v3", Collections.<String, Object> singletonMap("id", itemId));
                // An IOException on one item stops the remaining items in the list.
                fileHelper.write(Utils.convertImageSize(content, displayMetrics.widthPixels), path, false);
            }
        }
    }
}
