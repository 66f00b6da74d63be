/*
 * Loads a channel's item list into the adapter behind an XListView, either replacing it (RELOAD)
 * or extending it (LOADMORE), in a chosen order. A reload may be served from a per-channel
 * in-memory cache (moduleCache), from a file under reader_modules younger than 12 hours, or from
 * that file when offline. Otherwise the server is queried: the liked-article endpoint for MY_LIKES
 * and reader/get for any other channel. onSuccess merges the result into the adapter's module,
 * writes the file cache, toggles the no-likes hint and preloads articles. onFinally resets the
 * list view. execute(ReaderChannel) must come before the LoadMode and Order overloads, and every
 * execute first cancels a running load.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.LoadMode;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class LoadReaderItemsTask extends QualetoAsyncTask<MobileReaderModule> {
	
	public static final String READER_MODULE_FOLDERNAME = "reader_modules";

	private XListView listView;
	
	private TextView noLikeItemsHint;
	
	private ItemInfoListBaseAdapter adapter;
	
	private ReaderChannel channel;
	
	private Order ord;
	
	private LoadMode loadMode;
	
	@Inject
	private PreferencesHelper prefHelper;
	
	@Inject
	private ArticleBatchDownloadService articleBatchDownloadService;
	
	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private FileHelper fileHelper;
	
	@Inject
	private JacksonMapper jacksonMapper;
	
	@Inject
	protected NetworkHelper networkHelper;
	
	/**
	 * Per-channel modules held for this task's lifetime. Filled after every time-ordered server reload
	 * and every non-empty file read.
	 */
	private Map<ReaderChannel, MobileReaderModule> moduleCache;
	
	/**
	 * Carries a module found in the memory or file cache from onPreExecute or call to onSuccess.
	 * When it is non-null, onSuccess skips the file write and the article preload. onFinally
	 * clears it.
	 */
	private MobileReaderModule pModule;
	
	public LoadReaderItemsTask(Context context, XListView listView, TextView noLikeItemsHint) {
		super(context);
		this.listView = listView;
		this.noLikeItemsHint = noLikeItemsHint;
		adapter = (ItemInfoListBaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
		moduleCache = new HashMap<ReaderChannel, MobileReaderModule>();
	}
	
	@Override
	protected void onPreExecute() throws Exception {
		adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
		if (loadMode == LoadMode.RELOAD) {
			// The loading spinner shows only when a server fetch is expected. Otherwise the memory
			// cache is tried, which may return null and leave call to decide.
			if (!isFileCacheValid() && networkHelper.isConnected()) {
				listView.showLoadingState();
			} else {
				pModule = moduleCache.get(channel);
			}
		}
	}
	
	@Override
	public MobileReaderModule call() throws Exception {
		if (pModule != null) {
			return pModule;
		}
		// The file is read when it is fresh or when there is no connection. An empty file result
		// resets pModule and falls through to the server request.
		if (loadMode == LoadMode.RELOAD && (isFileCacheValid() || !networkHelper.isConnected())) {
			pModule = fileHelper.read(Utils.filePath(READER_MODULE_FOLDERNAME, channel.getName()), MobileReaderModule.class, ReaderChannel.MY_LIKES.equals(channel));
			if (!pModule.getItemInfos().isEmpty()) {
				moduleCache.put(channel, pModule);
				return pModule;
			}
			pModule = null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		MobileReaderModule readerModule = null;
		// Taken from the module the adapter already shows, and sent only for LOADMORE. MY_LIKES
		// sends it as "m", other channels as "pageMark".
		long nextPageMark = adapter.getReaderModule().getNextPageMark();
		if (ReaderChannel.MY_LIKES.equals(channel)) {
			if (loadMode == LoadMode.LOADMORE) {
				params.put("m", nextPageMark);
			}
			params.put("u", userService.getLoginUserInfo().getUser().getName());
			params.put("type", "LIKED_ITEM");
			JsonNode jsonNode = httpHelper.get("user/article/get", params);
			List<MobileArticle> articles = jacksonMapper.fromJson(jsonNode, 
					new TypeReference<ArrayList<MobileArticle>>() {}, "articles");
			List<MobileItemInfo> itemInfos = new ArrayList<MobileItemInfo>();
			for (MobileArticle article : articles) {
				itemInfos.add(article.getItemInfo());
			}
			Long maxActionTimeInMs = jacksonMapper.fromJson(jsonNode, Long.class, "maxActionTimeInMs");
			// A response without maxActionTimeInMs gives a page mark of -1.
			long pageMark = maxActionTimeInMs == null ? -1L : maxActionTimeInMs;
			readerModule = new MobileReaderModule(itemInfos, pageMark);
			// A liked-items reload is cached whatever the order. Other channels are cached only
			// for TIME_DESC, matching the only order the file cache treats as valid.
			if (loadMode == LoadMode.RELOAD) moduleCache.put(channel, readerModule);
		} else {
			params.put("sid", channel.getId());
			params.put("ord", ord);
			if (loadMode == LoadMode.LOADMORE) {
				params.put("pageMark", nextPageMark);
			}
			readerModule = httpHelper.get("reader/get", params, 
					new TypeReference<MobileReaderModule>() {}, "readerModule");
			if (loadMode == LoadMode.RELOAD && ord == Order.TIME_DESC) moduleCache.put(channel, readerModule);
		}
		return readerModule;
	}
	
	private boolean isFileCacheValid() {
		Date lastModifiedTime = fileHelper.getFileLastModifiedTime(
				Utils.filePath(READER_MODULE_FOLDERNAME, channel.getName()), ReaderChannel.MY_LIKES.equals(channel));
		// 43200000 ms is 12 hours. A file written 13 hours ago is 46800000 ms old, which exceeds
		// the limit, so it is invalid. Any order other than TIME_DESC is always invalid.
		return ord == Order.TIME_DESC && lastModifiedTime != null && System.currentTimeMillis() - lastModifiedTime.getTime() < 43200000;
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Interrupted while loading reader module for " + channel.getName());
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, context.getString(R.string.load_item_infos_error, channel.getName()), Toast.LENGTH_SHORT);
	}

	@Override
	protected void onSuccess(MobileReaderModule module) throws Exception {
		MobileReaderModule reader = adapter.getReaderModule();
		if (loadMode == LoadMode.LOADMORE) {
			// LOADMORE appends the new page; a reload replaces the adapter's contents through
			// update.
			reader.append(module);
		} else {
			reader.update(module);
			// The file is written only for a TIME_DESC reload that came from the server, so data
			// already served from a cache is not rewritten.
			if (pModule == null && ord == Order.TIME_DESC) {
				fileHelper.write(reader, Utils.filePath(READER_MODULE_FOLDERNAME, channel.getName()), ReaderChannel.MY_LIKES.equals(channel));
			}
			noLikeItemsHint.setVisibility(ReaderChannel.MY_LIKES.equals(channel) && reader.getItemInfos().isEmpty() ? 
					View.VISIBLE : View.GONE);
		}
		adapter.notifyDataSetChanged();
		//preload articles
		if (pModule == null) {
			articleBatchDownloadService.preload(Utils.transformList(reader.getItemInfos(), 
				new Utils.Transformer<MobileItemInfo, String>() {

					@Override
					public String transform(MobileItemInfo itemInfo) {
						return itemInfo.getItem().getId();
					}
				}));
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (loadMode == LoadMode.LOADMORE) {
			listView.onLoadMoreComplete();
		} else {
			// After a reload the list scrolls back to the top.
			listView.onRefreshComplete();
			listView.setSelection(0);
		}
		MobileReaderModule reader = adapter.getReaderModule();
		// Pull-to-load-more stays enabled only while the module reports a next page.
		listView.enablePullLoad(reader.hasNext());
		pModule = null;
	}

	@Override
	public void execute() {
		try {
			// Cancels any earlier run so two loads never write into the adapter at once.
			// UnsupportedOperationException from cancel is ignored.
			cancel(true);
		} catch (UnsupportedOperationException e) {}
		super.execute();
	}
	
	public void execute(ReaderChannel channel) {
		this.channel = channel;
		this.loadMode = LoadMode.RELOAD;
		// Choosing a channel always starts a fresh time-ordered reload.
		this.ord = Order.TIME_DESC;
		execute();
	}
	
	public void execute(LoadMode loadMode) {
		// Without a channel set, this only logs a warning and nothing runs.
		if (channel == null) {
			logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
		} else {
			this.loadMode = loadMode;
			execute();
		}
	}
	
	public void execute(Order ord) {
		if (channel == null) {
			logger.w("LoadReaderItemsTask::execute(channel) needs to be call before this method.");
		} else {
			// Changing the order always reloads the list from the start.
			loadMode = LoadMode.RELOAD;
			this.ord = ord;
			execute();
		}
	}
	
}
