/*
 * Runs on the image service's pool. For each article image URL, it downloads the image to
 * images/<hex hash of the URL> when autoLoad is on and the file is missing, then points the page
 * at the local file. Images already stored are used even when autoLoad is off.
 */
package com.qualeto.android.model.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * 下载文章图片到存储目录下的images（autoLoad时），已下载的图片让文章页改用本地文件
 */
@Singleton
public class ImageDownloadService {

    private static final Logger logger = new Logger(ImageDownloadService.class);

    @Inject
    private Application application;

    @Inject
    private ExecutorManager executorManager;

    public void submit(final String itemId, final Set<String> urls, final ArticlePage page, final String content, final boolean autoLoad) {
        executorManager.get(ImageDownloadService.class).execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // The file name is the URL's hashCode in hex, so the same URL always maps to
                    // the same file.
                    File image = new File(Utils.getStorageDirectory(application), Utils.filePath("images", Integer.toHexString(url.hashCode())));
                    try {
                        if (!image.exists() && autoLoad) {
                            FileUtils.copyURLToFile(new URL(url), image);
                        }
                    } catch (IOException e) {
                        // A failed download is only logged, and the loop goes on with the next
                        // URL.
                        logger.w(e);
                    }
                    // Checked after the download step, so both earlier and newly saved files are
                    // used.
                    if (image.exists()) {
                        page.replaceImageSrc(url, "file://" + image.getPath());
                    }
                }
            }
        });
    }
}
