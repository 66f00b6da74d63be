/*
 * Uploads the article view records kept in preferences. record() appends an item id to the saved
 * list each time an article is opened. call() sends all saved ids in one request and then
 * overwrites the list. Both use the VIEW_RECORDS key with the same list type.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * 把保存的文章浏览记录发给服务器，发送后删除
 */
public class FlushViewRecordsTask extends QualetoAsyncTask<Void> {

    public static final String VIEW_RECORDS = "view_records";

    public static final TypeReference<ArrayList<String>> RECORDS_TYPE = new TypeReference<ArrayList<String>>() {};

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private PreferencesHelper prefHelper;

    public FlushViewRecordsTask(Context context) {
        super(context);
    }

    @Override
    public Void call() throws Exception {
        List<String> records = prefHelper.get(RECORDS_TYPE, VIEW_RECORDS, new ArrayList<String>());
        // Nothing is sent when the list is empty or the device is offline, and the records stay
        // saved for a later run.
        if (!records.isEmpty() && networkHelper.isConnected()) {
            // Ids are joined with commas, so ["a", "b", "a"] is sent as "a,b,a", duplicates
            // included.
            httpHelper.get("user/view/record", Collections.<String, Object> singletonMap("ids", StringUtils.join(records, ',')));
            // Runs only if the request returned without throwing, so a failed request leaves the
            // records in place.
            prefHelper.save(null, VIEW_RECORDS);
        }
        return null;
    }

    /**
     * 打开文章时记录一条
     */
    public static void record(PreferencesHelper prefHelper, String itemId) {
        // Read, append, then save, so each call rewrites the whole stored list with one more id.
        List<String> records = prefHelper.get(RECORDS_TYPE, VIEW_RECORDS, new ArrayList<String>());
        records.add(itemId);
        prefHelper.save(records, VIEW_RECORDS);
    }
}
