package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.ArticleActivity;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.task.LoadArticleContentTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout {
    private RelativeLayout message;

    private LinearLayout progressBar;
    private TextView error;

    private WebLocationHandler webLocationHandler;

    private PageWebView webView;

    private LoadArticleContentTask loadTask;

    private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;

    private String itemId;
    private String title;

    private Handler handler;

    /**
     * Set on the UI thread in onPageFinished and read in addJob, which relies on a concurrent
     * queue and the handler so it can be called from other threads.
     */
    private volatile boolean loadFinished;
    
    /**
     * One reusable job per page function. Each setter call overwrites that job's item id and
     * parameter.
     */
    private JsJob setContentJob;
    private JsJob setArticleInfoJob;
    private JsJob updateCommentsCountJob;

    public ArticlePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        message = (RelativeLayout) findViewById(R.id.message);

        progressBar = (LinearLayout) findViewById(R.id.progress_bar);
        error = (TextView) findViewById(R.id.error);

        webView = (PageWebView) findViewById(R.id.web_view);

        // The CookieManager singleton affects every WebView in the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setScrollBarStyle(0);

        webLocationHandler = new WebLocationHandler(getContext(), this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The flag is set before draining the queue, so jobs added from now on go through
                // the handler path.
                loadFinished = true;
                AfterLoadedJob job;
                while ((job = waitingJobs.poll()) != null) {
                    // Jobs queued for some other item are discarded here.
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = true;
                // substringAfter returns "" when the marker is absent, so ordinary URLs fall
                // through to the default handling.
                String jsonStr = StringUtils.substringAfter(url, "qualeto://hybrid?info=");
                if (jsonStr.length() == 0) {
                    handled = super.shouldOverrideUrlLoading(view, url);
                } else {
                    try {
                        jsonStr = URLDecoder.decode(jsonStr, "UTF-8");
                        // The decoded payload has the form
                        // {"action":"loadImage","args":{"url":"..."}}.
                        JSONObject jsonObject = new JSONObject(jsonStr);

                        String action = jsonObject.getString("action");
                        // "args" is required even for actions that ignore it, and a missing one
                        // ends in a RuntimeException.
                        JSONObject args = jsonObject.getJSONObject("args");
                        if ("setContentFinish".equals(action)) {
                            // Content is now rendered, so the view scrolls back to the top and
                            // hides the progress/error overlay.
                            ArticlePage.this.webView.scrollTo(0, 0);
                            message.setVisibility(GONE);
                        } else if ("showImageInGallery".equals(action)) {
                            webLocationHandler.showImageInGallery(args.getString("url"));
                        } else if ("clickOnLink".equals(action)) {
                            webLocationHandler.clickOnLink(args.getString("url"));
                        } else if ("loadImage".equals(action)) {
                            webLocationHandler.loadImage(args.getString("url"));
                        } else if ("clickOnUsersLikeIt".equals(action)) {
                            webLocationHandler.clickOnUsersLikeIt();
                        } else {
                            // Unknown actions throw instead of being ignored.
                            throw new IllegalArgumentException("Can not handle action: " + action);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }

                return handled;
            }
        });

        // The queue exists before loadUrl below, so onPageFinished never sees it null.
        waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();

        handler = new Handler();

        setContentJob = new JsJob("setContent");
        setArticleInfoJob = new JsJob("setArticleInfo");
        updateCommentsCountJob = new JsJob("updateCommentsCount");

        // Loading this asset is what eventually sets loadFinished.
        webView.loadUrl("file:///android_asset/article.html");

        loadTask = new LoadArticleContentTask(getContext(), this);
    }

    public String getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public PageWebView getWebView() {
        return webView;
    }

    /**
     * contentInfo is inserted unescaped as the JavaScript argument, so it must already be a valid
     * JS expression such as a JSON literal. The same holds for setArticleInfo and
     * updateCommentsCount.
     */
    public void setContent(String itemId, String contentInfo) {
        setContentJob.setItemId(itemId);
        setContentJob.setParam(contentInfo);
        addJob(setContentJob);
    }

    public void setArticleInfo(String itemId, String articleInfo) {
        setArticleInfoJob.setItemId(itemId);
        setArticleInfoJob.setParam(articleInfo);
        addJob(setArticleInfoJob);
    }

    public void updateCommentsCount(String itemId, final String commentCount) {
        updateCommentsCountJob.setItemId(itemId);
        updateCommentsCountJob.setParam(commentCount);
        addJob(updateCommentsCountJob);
    }

    /**
     * The image URL and file name are JavaScript-escaped, and the call is dropped once itemId has
     * been cleared by destroy().
     */
    public void replaceImageSrc(final String remoteImageUrl, final String localImageName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (itemId == null) {
                    return;
                }
                webView.loadUrl(new StringBuilder().append("javascript:replaceImageSrc('").append(StringEscapeUtils.escapeJavaScript(remoteImageUrl)).append("', '")
                        .append(StringEscapeUtils.escapeJavaScript(localImageName)).append("')").toString());
            }
        });
    }

    /**
     * Sent straight to the page, without the job queue or the item id check.
     */
    public void updateLikeState(boolean isLike) {
        webView.loadUrl(new StringBuilder().append("javascript:updateLikeState(").append(isLike).append(")").toString());
    }

    public void updateFontSize(float textSize) {
        webView.loadUrl(new StringBuilder().append("javascript:setFontSize(").append(textSize).append(")").toString());
    }
    
	/**
	 * Switches the overlay from the loading indicator to the error text.
	 */
	public void showError() {
		progressBar.setVisibility(GONE);
		error.setVisibility(VISIBLE);
	}

    /**
     * itemId is set before the task starts, so jobs the task adds match this article. loadTask is
     * created once and an AsyncTask can only run once, so a second load on the same page throws
     * IllegalStateException.
     */
    public void load(ArticleInfo articleInfo) {
        itemId = articleInfo.getItemId();
        title = articleInfo.getTitle();
        webLocationHandler.setArticleInfo(articleInfo);
        loadTask.execute(articleInfo);
    }

    public void setActivity(ArticleActivity activity) {
        webLocationHandler.setActivity(activity);
        loadTask.updateAritcleInfo(activity);
    }

    public void addJob(final AfterLoadedJob job) {
        if (loadFinished) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The item id is checked when the job runs, not when it is posted, so a
                    // destroy in between cancels it.
                    if (job.itemId.equals(itemId)) {
                        job.work();
                    }

                }
            });
        } else {
            waitingJobs.add(job);
        }
    }

    public void destroy() {
        // With a null itemId, every pending job and every posted replaceImageSrc is skipped.
        itemId = null;
        webLocationHandler.reset();
        webView.setReachBottomListener(null);
        try {
            // An UnsupportedOperationException from cancel is ignored so that teardown still
            // completes.
            loadTask.cancel(true);
        } catch (UnsupportedOperationException e) {
        }
        removeView(webView);
        webView.destroy();
    }

    /**
     * Base for work that needs the loaded page. itemId ties the job to one article. The private
     * constructor is reachable only from the nested JsJob, whose item id stays null until
     * setItemId.
     */
    public static abstract class AfterLoadedJob {
        private String itemId;

        private AfterLoadedJob() {
        }

        public AfterLoadedJob(String itemId) {
            this.itemId = itemId;
        }

        protected void setItemId(String itemId) {
            this.itemId = itemId;
        }

        protected abstract void work();
    }

    private class JsJob extends AfterLoadedJob {
        private String methodName;
        private String param;
        private StringBuilder builder;

        private JsJob(String methodName) {
            super();
            this.methodName = methodName;
            builder = new StringBuilder();
        }

        @Override
        protected void work() {
            // The builder is reused for each call. For example, methodName setContent with param
            // {"a":1} gives javascript:setContent({"a":1}).
            builder.setLength(0);
            builder.append("javascript:");
            builder.append(methodName);
            builder.append("(");
            builder.append(param);
            builder.append(")");
            webView.loadUrl(builder.toString());
        }

        public void setParam(String param) {
            this.param = param;
        }
    }
}
