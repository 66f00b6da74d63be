/*
 * Foreground service that works through the given items one after another on its own thread. For
 * each item it downloads the article list pages and the articles on them, then saves the list.
 * Subclasses decide the request: createReqParams builds the parameters, httpGet fetches one page,
 * nextPageMarkParam names the paging parameter, and save stores the combined list. Progress for
 * each item is broadcast as ACTION_PROGRESS with the item and a number. The service stops itself
 * when all items are done.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import roboguice.service.RoboService;

/**
 * 离线下载服务：在前台逐项下载频道的文章列表（最多MAX_PAGES页）和文章，
 * 每项的进度（0-100，失败为-1）以ACTION_PROGRESS广播给下载界面
 */
public abstract class BaseOfflineDownloadService extends RoboService {

    public static final String ACTION_PROGRESS = "com.qualeto.android.action.OFFLINE_DOWNLOAD_PROGRESS";

    /**
     * Caps how many list pages each item fetches.
     */
    private static final int MAX_PAGES = 3;

    private static final Logger logger = new Logger(BaseOfflineDownloadService.class);

    @Inject
    protected HttpHelper httpHelper;

    @Inject
    protected JacksonMapper jacksonMapper;

    @Inject
    protected FileHelper fileHelper;

    @Inject
    private ArticleBatchDownloadService articleBatchDownloadService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = getString(R.string.offline_download);
        // The icon comes from the starting intent; without icResId it is 0.
        Notification notification = new Notification(intent.getIntExtra("icResId", 0), title, System.currentTimeMillis());
        notification.setLatestEventInfo(this, getString(R.string.app_name), title, PendingIntent.getActivity(this, 0, new Intent(), 0));
        // Running in the foreground keeps the service alive during the long download and shows the
        // notification.
        startForeground(R.id.notify_offline_download, notification);

        @SuppressWarnings("unchecked")
        final List<ProcessItem> items = (List<ProcessItem>) intent.getSerializableExtra("items");
        // The work runs off the main thread because each download makes blocking network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (ProcessItem item : items) {
                    download(item);
                }
                // Runs after every item, failed ones included, since download catches IOException
                // itself.
                stopForeground(true);
                stopSelf();
            }
        }).start();
        // The system does not restart the service if it kills it.
        return START_NOT_STICKY;
    }

    private void download(ProcessItem item) {
        try {
            Map<String, Object> params = createReqParams(item);
            MobileReaderModule module = new MobileReaderModule();
            // Pages are fetched until MAX_PAGES is reached or there is no next page. With three
            // full pages, progress goes 33 and then 66. The third page leaves the loop without a
            // report, and 100 follows after save.
            for (int page = 1; page <= MAX_PAGES; page++) {
                MobileReaderModule pageModule = httpGet(params, item);
                module.append(pageModule);
                // The articles of each page are cached right away, before the next page is
                // requested.
                articleBatchDownloadService.download(Utils.transformList(pageModule.getItemInfos(), new Utils.Transformer<MobileItemInfo, String>() {
                    @Override
                    public String transform(MobileItemInfo itemInfo) {
                        return itemInfo.getItem().getId();
                    }
                }));
                // Checked before the report and the next mark, so the last page gives no partial
                // progress.
                if (!pageModule.hasNext()) {
                    break;
                }
                reportProgress(item, page * 100 / MAX_PAGES);
                // params is changed so the next httpGet asks for the page after this one.
                params.put(nextPageMarkParam(item), pageModule.getNextPageMark());
            }
            // The list is saved only after all pages load, so an error on any page saves nothing.
            save(module, item);
            reportProgress(item, 100);
        } catch (IOException e) {
            logger.e(e);
            // -1 marks this item as failed, and the loop goes on with the next item.
            reportProgress(item, -1);
        }
    }

    private void reportProgress(ProcessItem item, int progress) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra("item", item);
        intent.putExtra("progress", progress);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    protected abstract Map<String, Object> createReqParams(ProcessItem param);

    protected abstract MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem param) throws IOException;

    protected abstract String nextPageMarkParam(ProcessItem param);

    protected abstract void save(MobileReaderModule readerModule, ProcessItem param) throws IOException;
}
