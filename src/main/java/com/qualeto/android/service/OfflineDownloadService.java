/*
 * Supplies the request, fetch, paging and save hooks used by the inherited offline download flow
 * for one ProcessItem. Every hook branches on whether the item equals MY_LIKES: liked items are
 * fetched from the user article endpoint and reshaped into a MobileReaderModule, and any other
 * item is fetched as a reader channel by its id.
 */
package com.qualeto.android.service;

import com.qualeto.android.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.activity.domain.ProcessItem;
import com.qualeto.android.activity.task.LoadReaderItemsTask;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadService extends BaseOfflineDownloadService {
    @Override
    protected Map<String, Object> createReqParams(ProcessItem param) {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        // MY_LIKES is matched with ProcessItem.equals. Every other item is requested by its
        // channel id.
        if (OfflineDownloadSettingActivity.MY_LIKES.equals(param)) {
            httpParams.put("type", "LIKED_ITEM");
        } else {
            httpParams.put("sid", param.getChannelId());
        }
        return httpParams;
    }

    @Override
    protected MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem param) throws IOException {
        MobileReaderModule readerModule;
        if (OfflineDownloadSettingActivity.MY_LIKES.equals(param)) {
            // The liked-items response carries an "articles" array plus "maxActionTimeInMs", not a
            // ready-made reader module.
            JsonNode responseJson = httpHelper.get("user/article/get", httpParams);
            List<MobileArticle> articles = jacksonMapper.fromJson(responseJson, new TypeReference<ArrayList<MobileArticle>>() {
            }, "articles");

            List<MobileItemInfo> itemInfos = new ArrayList<MobileItemInfo>();
            // Only each article's item info is kept, so liked items end up in the same shape as
            // channel items.
            for (MobileArticle article : articles) {
                itemInfos.add(article.getItemInfo());
            }

            Long maxActionTimeInMs = jacksonMapper.fromJson(responseJson, Long.class, "maxActionTimeInMs");
            // A missing maxActionTimeInMs becomes -1.
            readerModule = new MobileReaderModule(itemInfos, maxActionTimeInMs == null ? -1 : maxActionTimeInMs);
        } else {
            readerModule = httpHelper.get("reader/get", httpParams, new TypeReference<MobileReaderModule>() {
            }, "readerModule");
        }
        return readerModule;
    }

    @Override
    protected String nextPageMarkParam(ProcessItem param) {
        // The two endpoints name their paging cursor differently: "m" for liked items, "pageMark"
        // for channels.
        return OfflineDownloadSettingActivity.MY_LIKES.equals(param) ? "m" : "pageMark";
    }

    @Override
    protected void save(MobileReaderModule readerModule, ProcessItem param) throws IOException {
        // Files go under the reader module folder, named after the item. The last argument to
        // write is true only for liked items.
        String filename = Utils.filePath(LoadReaderItemsTask.READER_MODULE_FOLDERNAME, param.getName());
        fileHelper.write(readerModule, filename, OfflineDownloadSettingActivity.MY_LIKES.equals(param));
    }
}
