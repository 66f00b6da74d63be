/*
 * Downloads a new APK in the background and hands it to the system installer. onStartCommand reads
 * the version state, login flag, icon, version and URL from the intent, posts a notification that
 * cannot be cleared, and starts a worker thread that copies the URL into a temp file under the app
 * storage directory. The worker reports back through the handler with DOWN_COMPLETE or
 * DOWN_EXCPTION. On success the handler opens the installer and repoints the notification at it.
 * On failure it either forces the user to quit (MUST_UPDATE) or shows a toast, and both paths end
 * in stopSelf. apkFile is written by the worker and read by the handler only after the worker has
 * posted its message.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

public class AppDownloadService extends RoboService {
    private static final Logger logger = new Logger(AppDownloadService.class);

    /**
     * Values of Message.what sent from the download thread to the handler.
     */
    private static final int DOWN_COMPLETE = 0;
    private static final int DOWN_EXCPTION = 1;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private BaseUserService userService;
    @Inject
    private ImageLoader imageLoader;
    private Notification notification;
    private File apkFile;
    private MobileVersionState versionState;
    private boolean authenticated;
    /**
     * A Handler built with no Looper binds to the thread that creates the service, the main
     * thread, so startActivity, the dialog and the toast below all run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_COMPLETE:
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // The file URI is built from apkFile's path, and the package-archive MIME type
                    // routes the intent to the system installer.
                    install.setDataAndType(Uri.parse("file://" + apkFile.getPath()), "application/vnd.android.package-archive");
                    // The service has no activity of its own, so starting an activity from its
                    // context needs NEW_TASK.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(install);
                    // The same install intent is wrapped so that tapping the finished notification
                    // reopens the installer if the user left it.
                    PendingIntent pendingInstall = PendingIntent.getActivity(AppDownloadService.this, 0, install, 0);
                    notification.setLatestEventInfo(AppDownloadService.this, getString(R.string.app_name), getString(R.string.dialog_success_download), pendingInstall);
                    notificationManager.notify(R.id.notify_download, notification);
                    break;
                case DOWN_EXCPTION:
                    notificationManager.cancel(R.id.notify_download);
                    String toastMsg = getString(R.string.toast_download_error);
                    // A forced update leaves no way to keep using the old version, so the dialog
                    // offers only a quit button.
                    if (versionState == MobileVersionState.MUST_UPDATE) {
                        new MessageDialog(AppDownloadService.this, toastMsg, R.string.dialog_btn_text_quit, null, false, imageLoader.skinMode()) {
                            @Override
                            protected void onClick(int id) {
                                // When the user is not authenticated, logoutAndClean runs first;
                                // then the process is killed outright.
                                if (!authenticated) {
                                    userService.logoutAndClean();
                                }
                                Process.killProcess(Process.myPid());
                                System.exit(0);
                            }
                        }.show();
                    } else {
                        ToastUtil.show(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT);
                    }
                    break;
            }
            // Runs after either outcome, and also for any other what value, so each download
            // request ends the service.
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras give a null versionState, authenticated false and an icon resource id of
        // 0.
        versionState = (MobileVersionState) intent.getSerializableExtra("versionState");
        authenticated = intent.getBooleanExtra("authenticated", false);
        int logoResId = intent.getIntExtra("logoResId", 0);

        String downMsg = getString(R.string.app_downloading);
        notification = new Notification(logoResId, downMsg, System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the user from swiping the progress notification away while the
        // download runs.
        notification.flags = Notification.FLAG_NO_CLEAR;

        final String appName = getString(R.string.app_name);
        // The in-progress notification gets a content intent wrapping an Intent with no target.
        PendingIntent pendingDown = PendingIntent.getActivity(this, 0, new Intent(), 0);

        notification.setLatestEventInfo(this, appName, downMsg, pendingDown);
        notificationManager.notify(R.id.notify_download, notification);

        final String newestVersion = intent.getStringExtra("newestVersion");
        final String url = intent.getStringExtra("url");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, appName "Reader" and newestVersion "2.1" give "Reader-2.1.apk"
                // inside the temp folder.
                String apkName = appName + "-" + newestVersion + ".apk";
                apkFile = new File(Utils.getStorageDirectory(getApplicationContext()), "temp/" + apkName);
                try {
                    // Commons IO creates the missing parent directories and overwrites any earlier
                    // file with the same name.
                    FileUtils.copyURLToFile(new URL(url), apkFile);
                    handler.sendEmptyMessage(DOWN_COMPLETE);
                } catch (IOException e) {
                    logger.e(e);
                    handler.sendEmptyMessage(DOWN_EXCPTION);
                }
            }
        }).start();

        // If the process dies, the system restarts the service with the same intent, so the
        // download starts over.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started and refuses binding.
        return null;
    }
}
