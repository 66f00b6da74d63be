/*
 * Loads an article body in the background, reading a cached file keyed by item id first and
 * fetching it from the server only when that file is absent. Fetched content has its images
 * resized to the screen width and is written to the cache file. The body is then packed with
 * counts, a text size in pixels and a random style into a JSON string for the ArticlePage. An
 * image download job is also queued to run once the page has loaded. On success it chains to
 * LoadArticleInfoTask, and on failure the page shows an error. articleInfo must be set, either by
 * execute(ArticleInfo) or by the package constructor, before call runs, and cancel clears it
 * again.
 */
package com.qualeto.android.activity.task;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleContentTask extends RoboAsyncTask<Void> {

	private static Logger logger = new Logger(LoadArticleContentTask.class);
	
	@InjectResource(R.string.path_article_filename)
	private String articleCacheFilename;
	
	@Inject
	private NetworkHelper networkHelper;
	
	@Inject
	private PreferencesHelper prefHelper;
	
	@Inject
	private DisplayMetrics displayMetrics;
	
	@Inject
	private FileHelper fileHelper;
	
	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private ImageDownloadService imageDownloadService;
	
	private ArticlePage page;
	
	private ArticleInfo articleInfo;
	
	/**
	 * Reused across runs; every key is written again on each call, so it does not grow.
	 */
	private JSONObject contentInfo;
	
	private Random random;
	
	private LoadArticleInfoTask loadArticleInfoTask;
	
	/**
	 * Cached so newTask hands back the same task object every time it is asked.
	 */
	private SafeAsyncTask.Task<Void> innerTask;
	
	public LoadArticleContentTask(Context context, ArticlePage page) {
		super(context);
		this.page = page;
		loadArticleInfoTask = new LoadArticleInfoTask(context, page);
		contentInfo = new JSONObject();
		random = new Random();
	}
	
	LoadArticleContentTask(Context context, ArticlePage page, ArticleInfo articleInfo) {
		this(context, page);
		this.articleInfo = articleInfo;
	}

	@Override
	public Void call() throws Exception {
		String content = null;
		try {
			// Only FileNotFoundException is absorbed, leaving content null. Any other read failure
			// propagates to onException.
			content = fileHelper.readAsString(Utils.filePath(articleCacheFilename, articleInfo.getItemId()));
		} catch (FileNotFoundException e) {
			logger.d("Article of itemId: " + articleInfo.getItemId() + " hasn't been cached.");
		}
		if (content == null) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("id", articleInfo.getItemId());
			content = httpHelper.getAsString("reader/article/v3", httpParams);
			// A null server response is neither resized nor cached.
			if (content != null) {
				//adapt image size to screen width and write cache file
				content = Utils.convertImageSize(content, displayMetrics.widthPixels);
				fileHelper.write(content, Utils.filePath(articleCacheFilename, articleInfo.getItemId()), false);
			}
		}
		// The text size preference is stored in sp, with the integer resource as its default, and
		// converted to pixels. For example, 16 sp at a scaled density of 2.0 gives 32 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
				prefHelper.get(Float.class, R.id.article_text_size, 
						(float)context.getResources().getInteger(R.integer.default_text_size)), displayMetrics);
		contentInfo.put("likeCount", articleInfo.getNumUsersLikeIt());
        contentInfo.put("commentCount", articleInfo.getNumUsersCommentIt());
        contentInfo.put("weiboCommentCount", articleInfo.getNumWeiboCommentIt());
        contentInfo.put("isLikedByLoginUser", articleInfo.isLikedByLoginUser());
        contentInfo.put("content", content);
        contentInfo.put("textSize", px);
        // nextInt(3) yields a style of 0 to 2 on Wi‑Fi; otherwise nextInt(2) yields 0 or 1.
        contentInfo.put("style", random.nextInt(networkHelper.isWifiConnected() ? 3 : 2));
        page.setContent(articleInfo.getItemId(), contentInfo.toString());
        processImage(articleInfo.getItemId(), content);
		return null;
	}
	
	void processImage(final String itemId, final String content) {
		// The job runs after the page reports this item as loaded. It submits downloads only when
		// the content still has unprocessed image links, and whether they load automatically
		// depends on preferences and network state.
		page.addJob(new ArticlePage.AfterLoadedJob(itemId) {
			
			@Override
			protected void work() {
				//download image
				Set<String> processImageUrls = Utils.extractUnprocessedImageLink(content);
				if (!processImageUrls.isEmpty()) {
					imageDownloadService.submit(itemId, processImageUrls, 
							page, content, Utils.shouldAutoLoadImage(prefHelper, networkHelper));
				}
			}
		});
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// Chains the info load with the same articleInfo, so the page's counts are refreshed after
		// the content is shown.
		loadArticleInfoTask.execute(articleInfo);
	}
	
	public void updateAritcleInfo(ArticleActivity activity) {
		loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.e(e);
		page.showError();
	}

	@Override
	protected void onInterrupted(Exception e) {
		// An interruption is only logged; unlike onException, it does not show the page error.
		logger.w("Ignored Interrupted.");
	}

	public void execute(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
		execute();
	}
	
	@Override
	protected SafeAsyncTask.Task<Void> newTask() {
		if (innerTask == null) {
			innerTask = super.newTask();
		}
		return innerTask;
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The chained info task is cancelled first, and its UnsupportedOperationException is
		// ignored. The finally block clears articleInfo even if super.cancel throws, so the next
		// run needs execute(ArticleInfo).
		try {
			try {
				loadArticleInfoTask.cancel(mayInterruptIfRunning);
			} catch (UnsupportedOperationException e) {}
			return super.cancel(mayInterruptIfRunning);
		} finally {
			articleInfo = null;
		}
	}
	
}
