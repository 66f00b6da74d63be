/*
 * Shows a cover screen for at least two seconds while a background task asks the server whether
 * the app needs an update. onCreate starts authentication when the `authenticated` extra is false,
 * then runs CheckAppUpdateTask. Its call() fetches the update info on a one-thread executor,
 * waiting at most two seconds, and then pads the elapsed time. onSuccess either forwards or shows
 * an update dialog that can start AppDownloadService. onException and the back key both go through
 * dismiss. The `authenticated` flag decides whether MainActivity is started on forward and whether
 * the user is logged out and cleaned on dismiss.
 */
package com.qualeto.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.inject.Inject;
import com.qualeto.android.R;
import com.qualeto.android.activity.task.AuthenticateTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.util.RoboAsyncTask;

@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity {

    /**
     * The same 2000 ms bounds two things: the longest wait for the update request and the shortest
     * time the cover stays on screen.
     */
    private static final int AWAIT_IN_MILLISECOND = 2000;

    /**
     * Required extra from the launching intent; MainActivity passes the result of its own
     * authentication check.
     */
    @InjectExtra("authenticated")
    private boolean authenticated;

    @Inject
    private AuthenticateTask authenticateTask;

    @Inject
    private BaseUserService userService;

    private CheckAppUpdateTask checkAppUpdateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!authenticated) {
            // Passing null as the callback means no completion handling here, unlike
            // MainActivity's use of the same task.
            authenticateTask.execute(this, null);
        }
        // Kept in a field so onDestroy can cancel the running check.
        checkAppUpdateTask = new CheckAppUpdateTask(this);
        checkAppUpdateTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Passing true asks for the worker thread to be interrupted, which can cut short the
        // pending wait or padding sleep.
        checkAppUpdateTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Shared by the back key and task failures; it never starts MainActivity, so an
     * unauthenticated user leaves the app flow after logout and cleanup.
     */
    private void dismiss() {
        if (!authenticated) {
            userService.logoutAndClean();
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up events of back are consumed, but only ACTION_UP acts, so one press
        // dismisses once; RESULT_OK makes MainActivity close too when it waits on request 19.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setResult(RESULT_OK);
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private class CheckAppUpdateTask extends RoboAsyncTask<MobileAppUpdateInfo> {

        private final Logger logger = new Logger(CheckAppUpdateTask.class);

        /**
         * Used for a single request only, because the pool is shut down right after the one
         * submit.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(1);

        @Inject
        private HttpHelper httpHelper;

        @Inject
        private NetworkHelper networkHelper;

        @Inject
        private PackageInfo packageInfo;

        protected CheckAppUpdateTask(Context context) {
            super(context);
        }

        @Override
        public MobileAppUpdateInfo call() throws Exception {
            long start = System.currentTimeMillis();
            MobileAppUpdateInfo updateInfo = null;
            // Without a connection it still pads out the two seconds before throwing
            // NetworkErrorException, which onException skips logging.
            if (!networkHelper.isConnected()) {
                threadSleep(start);
                throw new HttpHelper.NetworkErrorException();
            }
            Future<MobileAppUpdateInfo> future = executor.submit(new Callable<MobileAppUpdateInfo>() {
                @Override
                public MobileAppUpdateInfo call() throws Exception {
                    MobileAppUpdateInfo result = null;
                    try {
                        // Request errors are logged and turned into a null result, so a failed
                        // fetch reaches onSuccess as null rather than as an ExecutionException.
                        result = httpHelper.get("android/update", Collections.<String, Object> emptyMap(), new TypeReference<MobileAppUpdateInfo>() {}, "mobileAppUpdateInfo");
                    } catch (Exception e) {
                        logger.e(e);
                    }
                    return result;
                }
            });
            // shutdown only stops new submissions; the already-submitted request keeps running and
            // the thread ends after it.
            executor.shutdown();
            try {
                // On interruption, timeout or execution failure updateInfo stays null, and
                // onSuccess treats null like an up-to-date app and forwards.
                updateInfo = future.get(AWAIT_IN_MILLISECOND, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.w(e);
            } catch (TimeoutException timeout) {
                logger.w("Timeout to wait fetch AppUpdateInfo");
            } catch (ExecutionException executionException) {
                logger.e(executionException);
            }
            threadSleep(start);
            return updateInfo;
        }

        private void threadSleep(long start) {
            // Example: if the request finished 600 ms after start, remain is 1400 and the thread
            // sleeps that long; after a 2000 ms timeout remain is zero or negative and no sleep is
            // needed.
            long remain = AWAIT_IN_MILLISECOND - (System.currentTimeMillis() - start);
            // keep the cover shown for at least AWAIT_IN_MILLISECOND
            if (remain >= 0) {
                try {
                    Thread.sleep(remain);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        protected void onSuccess(final MobileAppUpdateInfo info) throws Exception {
            if (info == null) {
                forward();
            } else {
                final MobileAppUpdateInfo.MobileVersionState versionState = info.getVersionState();
                if (versionState == MobileAppUpdateInfo.MobileVersionState.NEWEST) {
                    // app version is newest, no update needed
                    forward();
                } else {
                    // For MUST_UPDATE the cancel label is null, so only the update button is
                    // offered; other non-NEWEST states also get a cancel button.
                    new MessageDialog(context, info.getReleaseNote(), R.string.app_update, info.getVersionState() == MobileAppUpdateInfo.MobileVersionState.MUST_UPDATE ? null : R.string.cancel, false) {

                        @Override
                        protected void onClick(int id) {
                            // For SUPPORT both buttons forward, so pressing update starts the
                            // download and still moves on; for other states only cancel forwards,
                            // and update starts the download while this activity stays open.
                            if (versionState == MobileAppUpdateInfo.MobileVersionState.SUPPORT || id == R.id.cancel) {
                                forward();
                            }
                            if (id == R.id.ok) {
                                Intent intent = new Intent(context, AppDownloadService.class);
                                intent.putExtra("logoResId", R.drawable.ic_notification);
                                intent.putExtra("newestVersion", info.getNewestVersion());
                                intent.putExtra("url", info.getDownloadUrl());
                                intent.putExtra("versionState", versionState);
                                // The service receives the same flag this activity uses to decide
                                // on forwarding.
                                intent.putExtra("authenticated", authenticated);
                                context.startService(intent);
                            }
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            // Back is swallowed so the dialog cannot be skipped without choosing a
                            // button.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                return true;
                            }
                            return super.dispatchKeyEvent(event);

                        }

                    }.show();
                }
            }
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            if (!(e instanceof HttpHelper.NetworkErrorException)) {// if exception is not network error,then record down
                logger.e(e);
            }
            dismiss();
        }

        /**
         * Only an unauthenticated cover starts MainActivity (with skipCover set through
         * startFrom); an authenticated cover just finishes and reveals the MainActivity that
         * launched it.
         */
        private void forward() {
            if (!authenticated) {
                MainActivity.startFrom(context);
            }
            finish();
        }

    }

}
