/*
 * Settings screen that shows and edits saved preferences (image load mode, article text size,
 * screen brightness), reports the size of the storage cache and routes to the account, login,
 * offline-download, about, feedback and binding screens. Preferences are read and written through
 * PreferencesHelper under resource-id keys. onCreate fills the description labels from saved
 * values, and each dialog writes its choice back and refreshes its label. The cache size is
 * computed in the background by one UpdateCacheSizeTask, created in onCreate and run again on
 * every onResume and after the cache is cleared. The public methods taking a View have the shape
 * Android uses for click handlers.
 */
package com.qualeto.android.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ImageLoadMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.TopBar;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends TrackedRoboActivity {

    @InjectView(R.id.cache_size)
    TextView cacheSize;

    @InjectResource(R.array.image_load_modes)
    private String[] imageLoadModes;

    @Inject
    private PreferencesHelper prefHelper;

    @InjectView(R.id.seek_bar)
    private SeekBar screenBrightnessBar;

    @InjectView(R.id.logout)
    private TextView logout;

    @InjectView(R.id.account_settings)
    private LinearLayout accountSettings;

    @InjectView(R.id.weibo_bindding)
    private TextView weiboBindding;

    @InjectView(R.id.load_mode_desc)
    private TextView loadModeDesc;

    @InjectView(R.id.article_text_size_desc)
    private TextView articleTextSizeDesc;

    @InjectView(R.id.account_settings_desc)
    private TextView accountSettingsDesc;

    @Inject
    private ImageLoader imageLoader;

    @Inject
    private BaseUserService userService;

    @Inject
    private ActivityService activityService;

    @Inject
    private TopBar topBar;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private ActivityManager activityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the activity service, whose stack is cleared on logout.
        activityService.add(this, false);
        topBar.setTitle(getString(R.string.settings));

        // The label is picked by the saved mode's ordinal, so the image_load_modes array must list
        // entries in the enum's declaration order. When nothing is saved, ONLY_WIFI is used.
        loadModeDesc.setText(imageLoadModes[prefHelper.get(ImageLoadMode.class,
                R.id.image_load_mode, ImageLoadMode.ONLY_WIFI).ordinal()]);

        // Created once here and reused; onResume depends on it existing, which holds because
        // onCreate runs first.
        updateCacheSizeTask = new UpdateCacheSizeTask(getApplicationContext());

        // The raw float is shown here, while the size dialog shows the value rounded to one
        // decimal.
        articleTextSizeDesc.setText(String.valueOf(prefHelper.get(Float.class,
                R.id.article_text_size,
                Float.valueOf(getResources().getInteger(
                        R.integer.default_text_size)))));
    }

    UpdateCacheSizeTask updateCacheSizeTask;

    @Override
    protected void onResume() {
        // Passing false leaves a count already in progress alone rather than starting a second
        // one.
        updateCacheSizeTask.execute(false);

        int padding = getResources().getDimensionPixelOffset(
                R.dimen.more_bg_item_padding);

        // Login state can change in other screens, so this section is rebuilt on each resume. The
        // background switches between top-of-group and standalone rounding as the binding and
        // logout rows are shown or hidden.
        if (userService.isLoggedIn()) {
            accountSettings
                    .setBackgroundResource(R.drawable.round_corner_item_above_bg);
            accountSettingsDesc.setText(userService.getLoginUserInfo()
                    .getUser().getScreenName());
            weiboBindding.setVisibility(View.VISIBLE);
            logout.setVisibility(View.VISIBLE);
        } else {
            accountSettings
                    .setBackgroundResource(R.drawable.round_corner_item_single_bg);
            accountSettingsDesc.setText(getString(R.string.not_login));
            weiboBindding.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
        }
        // Padding is set again because changing the background resource can replace the view's
        // padding with the drawable's own.
        accountSettings.setPadding(padding, 0, padding, 0);
        initScreenBrightness();
        super.onResume();
    }

    /**
     * Measures the storage directory in bytes off the UI thread and writes a readable size into
     * the cacheSize label.
     */
    class UpdateCacheSizeTask extends RoboAsyncTask<Long> {
        protected UpdateCacheSizeTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            processing = true;
        }

        /**
         * Set in onPreExecute and cleared in onFinally, so a resume during a running count does
         * not start an overlapping one.
         */
        private boolean processing;

        private final Logger logger = new Logger(UpdateCacheSizeTask.class);

        @Override
        public Long call() throws Exception {
            return FileUtils.sizeOfDirectory(Utils
                    .getStorageDirectory(getContext()));
        }

        @Override
        protected void onSuccess(Long t) throws Exception {
            // Anything under 1024 bytes shows as "0KB". Larger values use commons-io, which
            // truncates to whole units, so 1,572,864 bytes shows as "1 MB".
            if (t < 1024) {
                cacheSize.setText("0KB");
            } else {
                cacheSize.setText(FileUtils.byteCountToDisplaySize(t));
            }
        }

        @Override
        protected void onInterrupted(Exception e) {
            logger.w("UpdateCacheSizeTask was canceled.");
        }

        @Override
        protected void onFinally() throws RuntimeException {
            processing = false;
        }

        /**
         * With cancel=true the current run is stopped and the flag reset, so a fresh count always
         * starts. clearCache uses this after deleting files.
         */
        public void execute(boolean cancel) {
            if (cancel) {
                cancel(true);
                processing = false;
            }
            if (!processing) {
                this.execute();
            }
        }
    }

    private void initScreenBrightness() {
        // With a max of 99, progress p maps to brightness p/100 + 0.01. For example, 0 gives 0.01,
        // 49 gives 0.5 and 99 gives 1.0.
        screenBrightnessBar.setMax(99);
        // The starting progress is set before the listener is attached, so it does not fire
        // onProgressChanged or re-apply brightness.
        float brightness = Utils.getScreenBrightness(getWindow(), prefHelper);
        // progress 0..99 maps to brightness 0.01..1.0
        screenBrightnessBar
                .setProgress(Math.round((brightness - 0.01f) * 100f));
        // Dragging changes the window brightness live, but the value is saved only when the touch
        // ends, so a drag writes the preference once.
        screenBrightnessBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar slider) {
                        prefHelper.save(
                                slider.getProgress() / 100f + 0.01f,
                                R.id.screen_brightness);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar slider, int progress,
                            boolean fromUser) {
                        float brightness = progress / 100f + 0.01f;
                        Utils.changeScreenBrightness(getWindow(), brightness);
                    }
                });
    }

    public void logout(View view) {
        // On confirm, the user is logged out and local data cleaned, the login screen is started,
        // and every registered activity, including this one, is cleared.
        new MessageDialog.ConfirmDialogBuilder(this, R.string.login_out_msg) {
            @Override
            protected void onConfirm() {
                userService.logoutAndClean();
                startActivity(new Intent(context, LoginActivity.class));
                activityService.clearActivityStack();
            }
        }.show();
    }

    public void accountSettings(View view) {
        // A logged-out user goes to login instead, via startWithNext.
        if (userService.isLoggedIn()) {
            startActivity(new Intent(this, AccountSettingActivity.class));
        } else {
            LoginActivity.startWithNext(this);
        }
    }

    public void showLoadModeDialog(View view) {
        // The dialog preselects the saved mode, defaulting to ONLY_WIFI, and the enum converter
        // maps between the mode values and the label list.
        new RadioSelectionDialog<ImageLoadMode>(this,
                getString(R.string.image_load_mode), Arrays
                        .asList(imageLoadModes), prefHelper.get(
                        ImageLoadMode.class, R.id.image_load_mode,
                        ImageLoadMode.ONLY_WIFI), new RadioSelectionDialog.EnumConverter(
                        ImageLoadMode.class)) {
            @Override
            protected void onSelected(ImageLoadMode selectedValue) {
                prefHelper.save(selectedValue, R.id.image_load_mode);
                loadModeDesc.setText(imageLoadModes[selectedValue.ordinal()]);
            }
        }.show();
    }

    public void offlineDownload(View view) {
        // Without any network, a toast is shown and the download screen is not opened.
        if (!networkHelper.isConnected()) {
            ToastUtil.show(getApplicationContext(),
                    R.string.network_unavailable, Toast.LENGTH_SHORT);
            return;
        }
        boolean offlineDownloadRunning = false;
        // Up to 30 running services are checked. The download counts as running only when
        // OfflineDownloadService is running in the foreground.
        List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager
                .getRunningServices(30);
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
            if (serviceInfo.foreground
                    && serviceInfo.service.getClassName().equals(
                            OfflineDownloadService.class.getName())) {
                offlineDownloadRunning = true;
                break;
            }
        }
        // On mobile data the user must confirm before opening the download screen, unless a
        // download is already running. On Wi-Fi it opens directly.
        if (!networkHelper.isWifiConnected() && !offlineDownloadRunning) {
            new MessageDialog.ConfirmDialogBuilder(this,
                    R.string.offline_download_on_not_wifi_tip) {

                @Override
                protected void onConfirm() {
                    startActivity(new Intent(SettingsActivity.this,
                            OfflineDownloadActivity.class));
                }
            }.show();
        } else {
            startActivity(new Intent(SettingsActivity.this,
                    OfflineDownloadActivity.class));
        }

    }

    public void showTextSizeSettingDialog(View view) {

        // The dialog starts at the saved size, or the default_text_size integer resource when none
        // is saved.
        SeekBarDialog seekBarDialog = new SeekBarDialog(this,
                prefHelper.get(Float.class, R.id.article_text_size,
                        Float.valueOf(getResources().getInteger(
                                R.integer.default_text_size)))) {
            @Override
            protected void onConfirmed(float size) {
                prefHelper.save(size, R.id.article_text_size);
                articleTextSizeDesc.setText(String
                        .valueOf(Utils.round(size, 1)));
            }
        };
        seekBarDialog.show();
    }

    public void clearCache(View view) {
        new MessageDialog.ConfirmDialogBuilder(this, R.string.clear_cache_msg) {
            @Override
            protected void onConfirm() {
                // deleteQuietly does not throw on failure. The size task is then restarted with
                // cancel=true, so any count begun before the delete is replaced by a new one.
                FileUtils.deleteQuietly(Utils.getStorageDirectory(context));
                updateCacheSizeTask.execute(true);
            }
        }.show();
    }

    public void aboutUs(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void sendFeedback(View view) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void weiboBindding(View view) {
        startActivity(new Intent(this, WeiboBindingActivity.class));
    }
}
