package com.qualeto.android.model.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import roboguice.inject.InjectResource;

/**
 * 下载文章图片到存储目录下的images，并让文章页改用本地图片。
 * 全部下载完后，缓存的文章也改用本地图片
 */
@Singleton
public class ImageDownloadService {

    private static final Logger logger = new Logger(ImageDownloadService.class);

    @InjectResource(R.string.path_article_filename)
    private String articleCacheFilename;

    @Inject
    private Application application;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private ExecutorManager executorManager;

    public void submit(final String itemId, final Set<String> urls, final ArticlePage page, final String content, final boolean autoLoad) {
        executorManager.get(ImageDownloadService.class).execute(new Runnable() {
            @Override
            public void run() {
                String localContent = content;
                for (String url : urls) {
                    File image = new File(Utils.getStorageDirectory(application), Utils.filePath("images", Integer.toHexString(url.hashCode())));
                    try {
                        if (!image.exists() && autoLoad) {
                            FileUtils.copyURLToFile(new URL(url), image);
                        }
                    } catch (IOException e) {
                        logger.w(e);
                    }
                    if (image.exists()) {
                        page.replaceImageSrc(url, "file://" + image.getPath());
                        localContent = localContent == null ? null : localContent.replace(url, "file://" + image.getPath());
                    }
                }
                try {
                    if (localContent != null && !localContent.equals(content)) {
                        fileHelper.write(localContent, Utils.filePath(articleCacheFilename, itemId), false);
                    }
                } catch (IOException e) {
                    logger.w(e);
                }
            }
        });
    }
}
