/*
 * Runs ForegroundGeolocationWorker through a real WorkManager under Robolectric and checks what it
 * leaves behind: the started location-service Intent and the notification with id 1. run enqueues
 * one request and polls its WorkInfo until the state is finished. start builds input with action
 * type 1 and a Config stored as a parcelable under ARG_VALUE. The single test runs three jobs in
 * order against the same WorkManager, so each later check reads the notification that an earlier
 * job posted under the same id.
 */
package com.dranetia.bgloc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dranetia.bgloc.Config;
import com.seldalio.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Executors;

/** The worker run for real by WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundGeolocationWorkerTest {
    /**
     * Polls at most 1000 times with a 10 ms sleep, about ten seconds plus idling time, before
     * failing; idling the main looper runs whatever was posted to it.
     */
    private WorkInfo.State run(WorkManager workManager, Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ForegroundGeolocationWorker.class)
                .setInputData(input).build();
        workManager.enqueue(request);
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
            // info can be null before the request is known. Finished covers succeeded, failed and
            // cancelled, so the caller still checks which one it got.
            if (info != null && info.getState().isFinished()) return info.getState();
            Thread.sleep(10);
        }
        throw new AssertionError("work did not finish");
    }

    private static Data start(String color, String largeIcon, String smallIcon) {
        // With action type 1 the worker starts the service; with Data.EMPTY, in the last job,
        // nothing is started.
        Data.Builder input = new Data.Builder().putInt(ForegroundGeolocationWorker.ACTION_TYPE, 1);
        DataBuilderEx.putParcelable(input, ForegroundGeolocationWorker.ARG_VALUE,
                new Config("Driver", "On shift", largeIcon, smallIcon, color));
        return input.build();
    }

    @Test
    public void startsTheLocationServiceAndPostsTheForegroundNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both executors are single-thread pools, so the worker runs off the test thread while run
        // polls it.
        WorkManager.initialize(app, new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        WorkManager workManager = WorkManager.getInstance(app);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // First job: "no_such_icon" names no resource, and both icons come out as R.mipmap.icon.
        // The colour text "4CAF50" becomes 0xFF4CAF50, that is, the RGB value with a fully opaque
        // alpha byte.
        assertEquals(WorkInfo.State.SUCCEEDED, run(workManager, start("4CAF50", "icon", "no_such_icon")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationServiceIntentBuilder.ACTION_COMMAND, started.getAction());
        assertEquals("com.seldalio.driver", started.getPackage());
        // The command extra is 0; -1 is only the fallback the test would see if the extra were
        // absent.
        assertEquals(0, started.getIntExtra(LocationServiceIntentBuilder.KEY_COMMAND, -1));
        Notification notification = notifications.getNotification(1);
        assertEquals("cordova-plugin-background-mode-id", notification.getChannelId());
        assertEquals("Driver", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("On shift", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.icon, notification.getLargeIcon().getResId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        assertEquals(0xFF4CAF50, notification.color);

        // A drawable of the given name is used; "icon" only stands in for a name that exists nowhere.
        assertEquals(WorkInfo.State.SUCCEEDED, run(workManager, start("#4CAF50", "ic_md_arrow_back", "icon")));
        // Second job: the large icon "ic_md_arrow_back" resolves to the drawable of that name
        // rather than to the mipmap.
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra(LocationServiceIntentBuilder.KEY_COMMAND, -1));
        notification = notifications.getNotification(1);
        assertEquals(R.drawable.ic_md_arrow_back, notification.getLargeIcon().getResId());
        assertEquals("a leading # keeps the default colour", Notification.COLOR_DEFAULT, notification.color);

        // A third job with no input still succeeds, but it starts no service and posts nothing
        // new, so exactly one notification remains.
        assertEquals(WorkInfo.State.SUCCEEDED, run(workManager, Data.EMPTY));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, notifications.size());
    }
}
