/*
 * Main screen pairing a sliding channel menu with a reader list fragment. onCreate checks
 * authentication and, unless skipCover is set, launches CoverActivity for request 19. When
 * unauthenticated it finishes at once, because the cover later opens a fresh MainActivity through
 * startFrom. After authentication, initData loads channels from local storage, registers the
 * network receiver, flushes view records and prepares article pages. The channel, sort and article
 * handlers are public view callbacks that drive the reader list fragment. Leaving through back or
 * a cover result runs cleanAndFinish, which may log out, trims the cache and closes executors.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.androidquery.util.AQUtility;
import com.google.inject.Inject;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.TrackedRoboSlidingFragmentActivity;
import com.qualeto.android.R;
import com.qualeto.android.activity.adapter.ChannelListAdapter;
import com.qualeto.android.activity.domain.ArticleInfo;
import com.qualeto.android.activity.domain.Order;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.activity.task.FlushViewRecordsTask;
import com.qualeto.android.activity.task.LoadUserDetailInfoTask;
import com.qualeto.android.activity.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.android.receiver.NetworkStateChangeReceiver;
import com.qualeto.android.util.AppUtils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectExtra;

/**
 * 程序主界面
 * 
 * 
 */
public class MainActivity extends TrackedRoboSlidingFragmentActivity {

    @Inject
    private AuthenticateTask authenticateTask;

    @Inject
    private NetworkStateChangeReceiver networkReceiver;

    /**
     * Lets onDestroy unregister only when initData actually registered the receiver, since
     * authentication can fail or the activity can finish first.
     */
    private boolean receiverRegistered;

    /**
     * Optional, so it is false and the cover is shown unless startFrom launched this activity.
     */
    @InjectExtra(value = "skipCover",optional=true)
    private boolean skipCover;

    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    @Inject
    private ExecutorManager executorManager;

    @Inject
    private ArticlePageFactory articlePageFactory;

    private ChannelListFragment channelListFrag;

    private ReaderListFragment readerListFrag;

    @Inject
    private ActivityService activityService;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private BaseUserService userService;

    private PopupWindow sortPopup;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityService.add(this,false);

        boolean authenticated = userService.checkAuthentication();
        
        if(!skipCover){
            Intent intent=new Intent(this,CoverActivity.class);
            intent.putExtra("authenticated", authenticated);
            // Request code 19 is matched in onActivityResult, where RESULT_OK from the cover's
            // back key closes this screen as well.
            startActivityForResult(intent, 19);
            // The cover itself starts a new MainActivity with skipCover once its update check
            // forwards, so this instance is not needed.
            if (!authenticated) {
                finish();
                return;
            }
        }


        // set the Behind View
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        setBehindContentView(R.layout.menu_frame);
        channelListFrag = new ChannelListFragment();

        // Menu and content fragments go into one transaction, committed only after the content
        // view holding content_frame is set.
        ft.replace(R.id.menu_frame, channelListFrag);

        // set the Above View
        setContentView(R.layout.content_frame);
        readerListFrag = new ReaderListFragment();
        ft.replace(R.id.content_frame, readerListFrag);
        ft.commit();

        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        if(!authenticated){
            // Any UnsupportedOperationException from cancel is ignored so the task still runs
            // afterwards.
            try {
                authenticateTask.cancel(true);
            } catch (UnsupportedOperationException e) {
                // ignore
            }
            authenticateTask.execute(this,new AuthenticateTask.LoadCallback(){

                @Override
                protected void onSuccess() {
                    // Data loading waits for successful authentication; on failure the activity
                    // finishes and the receiver is never registered.
                    initData();
                }
                
                @Override
                protected void onException() {
                    // unauthenticated will finish this activity
                    finish();
                }
            });
        }else{
            initData();
        }

    }

    private void initData() {
        
        // load channels
        new QualetoAsyncTask<List<ReaderChannel>>(getApplicationContext()) {
            @Inject
            private FileHelper fileHelper;

            @Override
            public List<ReaderChannel> call() throws Exception {
                // Runs off the main thread; only onSuccess touches the fragments.
                return AppUtils.getReaderChannelsFromLocal(getApplicationContext(), jacksonMapper);
            }

            @Override
            protected void onSuccess(List<ReaderChannel> result) throws Exception {
                List<ReaderChannel> channels = new ArrayList<ReaderChannel>();
                // MY_LIKES is always first, so index 1 below is the first locally stored channel
                // and the local list must contain at least one entry.
                channels.add(ReaderChannel.MY_LIKES);
                channels.addAll(result);
                ChannelListAdapter channelListAdapter = channelListFrag.getChannelListAdapter();
                channelListAdapter.setChannels(channels);
                // select default channel
                ReaderChannel defaultChannel = channels.get(1);
                selectChannel(defaultChannel);
                
            }

        }.execute();

        // register network receiver
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiverRegistered = true;

        new FlushViewRecordsTask(this).execute();
        
        // Preparing pages here lets showArticlePage take one from the factory right away.
        articlePageFactory.prepare();
        
    }

    private void selectChannel(ReaderChannel channel) {
        // MY_LIKES needs a logged-in user; otherwise the login screen opens and the current
        // channel and list stay as they were.
        if (ReaderChannel.MY_LIKES.equals(channel) && !userService.isLoggedIn()) {
            LoginActivity.startFrom(this);
        } else {
            final ChannelListAdapter channelListAdapter = channelListFrag.getChannelListAdapter();
            channelListAdapter.setCurrentChannel(channel);
            
            // Site names are shown only in the MY_LIKES list.
            boolean hideWebSiteName=!ReaderChannel.MY_LIKES.equals(channel);
            
            readerListFrag.getReaderListAdapter().setHideWebSiteName(hideWebSiteName);
            
            readerListFrag.setSortable(false);
            readerListFrag.getReaderListAdapter().setHideDisplayTime(false);
            // The list reloads for the channel as stored in the adapter, which is the one just
            // set.
            readerListFrag.getLoadReaderItemsTask().execute(channelListAdapter.getCurrentChannel());
            readerListFrag.setTitle(channelListAdapter.getCurrentChannel().getName());
            
        }
    }

    /**
     * 响应菜单图标点击
     */
    public void onMenuSelected(View view) {
        toggle();
    }

    public void onSortSelected(View view) {
        // Built lazily on first use and reused afterwards.
        if (sortPopup == null) {
            View layout = getLayoutInflater().inflate(R.layout.sort_popup, null);
            sortPopup = new PopupWindow(layout, getResources().getDimensionPixelSize(R.dimen.sort_popup_width), getResources().getDimensionPixelSize(R.dimen.sort_popup_height));
            sortPopup.setFocusable(true);
            sortPopup.setOutsideTouchable(true);
            // A background drawable combined with outside-touchable lets touches outside the popup
            // dismiss it on older PopupWindow versions.
            sortPopup.setBackgroundDrawable(new BitmapDrawable());
            sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    readerListFrag.getTriangle().setImageResource(R.drawable.triangle_down);
                }

            });
        }
        // The x offset lines the popup's right edge up with the triangle's right edge plus 5 px,
        // for example a 40 px triangle and a 200 px popup give -155; y lifts it by a third of the
        // top bar height.
        sortPopup.showAsDropDown(readerListFrag.getTriangle(), readerListFrag.getTriangle().getWidth() - sortPopup.getWidth() + 5, -getResources().getDimensionPixelSize(R.dimen.top_bar_height) / 3);
        readerListFrag.getTriangle().setImageResource(R.drawable.triangle_up);
    }

    public void selectSort(final View view) {
        // Dismissal is posted 50 ms later, while the new sort is applied immediately below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sortPopup.dismiss();
            }
        }, 50);
        // The view tag must be the exact name of an Order constant, or valueOf throws
        // IllegalArgumentException.
        Order ord = Order.valueOf((String) view.getTag());
        readerListFrag.getSortBy().setImageResource(ord.getImageResId());
        readerListFrag.getLoadReaderItemsTask().execute(ord);
    }

    public void OnChannelSelected(View view) {
        toggle();
        // Channel rows carry their ReaderChannel as the view tag.
        ReaderChannel readerChannel = (ReaderChannel) view.getTag();
        selectChannel(readerChannel);
    }

    public void clickOnSettings(View view) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Back always asks before leaving; only confirming runs the cleanup.
                new MessageDialog.ConfirmDialogBuilder(this, R.string.exit_msg) {
                    @Override
                    protected void onConfirm() {
                        cleanAndFinish();
                    }

                }.show();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the article screen, whatever its result, clears the guard so another
        // article can open.
        if (requestCode == 27) {
            showingArticle = false;
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == 19) {// MainActivity could be visible first time,it means
                                                                  // CoverActivity has finished.
                cleanAndFinish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
        // The task's cache is cleared when the screen is destroyed.
        loadUserDetailInfoTask.clearCache();
        super.onDestroy();
    }

    private void cleanAndFinish() {
        // Only an invalid stored user is logged out; a valid login survives exit.
        if (userService.isUserInfoInvalid()) {
            userService.logoutAndClean();
        }
        // Trigger and target sizes for the async cache trim: 30,000,000 and 20,000,000 bytes.
        AQUtility.cleanCacheAsync(MainActivity.this, 30 * 1000 * 1000, 20 * 1000 * 1000);
        finish();
        // Executors are closed after finish is requested.
        executorManager.closeAll();
    }

    /**
     * Set when an article is opened and cleared on return from request 27, so repeated taps open
     * only one article screen.
     */
    private boolean showingArticle;

    public void showArticlePage(View view) {
        if (!showingArticle) {
            showingArticle = true;
            // The tag is the row position in the reader module's item list.
            int index = (Integer) view.getTag();
            ArticleInfo articleInfo = new ArticleInfo(readerListFrag.getReaderListAdapter().getReaderModule().getItemInfos().get(index));
            // The page from the factory starts loading before the article activity is launched.
            articlePageFactory.get().load(articleInfo);
            Intent intent = ArticleActivity.createDefaultIntent(this, articleInfo);
            intent.putExtra("index", index);
            startActivityForResult(intent, 27);
        }
    }
    
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity in the task and drops activities above it;
        // skipCover keeps the new instance from opening the cover again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("skipCover", true);
        context.startActivity(intent);
    }


}
