/*
 * A WorkManager worker that, when its input asks for action 1, reads a Config from the input,
 * starts the location service and posts a notification built from the Config's title, text, icons
 * and color. The input is keyed by ACTION_TYPE and ARG_VALUE, with ARG_VALUE holding the Config as
 * bytes written by DataBuilderEx.putParcelable. Each build creates a low-importance channel, and
 * the notification is posted under one fixed id, so later posts replace earlier ones. doWork
 * returns success for every action value.
 */
package com.dranetia.bgloc.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dranetia.bgloc.Config;

public class ForegroundGeolocationWorker extends Worker {
    public static final String ACTION_TYPE = "action-type";
    public static final String ARG_VALUE = "arg-value";

    private static final String TAG = "ForegroundGeolocationWorker";
    private static final int NOTIFICATION_ID = 1;

    private final LocationServiceIntentBuilder mIntentBuilder;

    public ForegroundGeolocationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        mIntentBuilder = new LocationServiceIntentBuilder(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        // A missing ACTION_TYPE reads as -1, which matches no case, so the worker does nothing and
        // still reports success.
        switch (input.getInt(ACTION_TYPE, -1)) {
            // start the location service with the passed config
            case 1:
                // ARG_VALUE must hold a Config stored with DataBuilderEx.putParcelable, because it
                // is rebuilt here with Config.CREATOR.
                Config config = DataBuilderEx.getParcelable(getInputData(), ARG_VALUE, Config.CREATOR);
                startForegroundService(config);
                break;
        }

        return Result.success();
    }

    public void startForegroundService(Config config) {
        Intent intent = mIntentBuilder.setCommand(0).build();
        getApplicationContext().startService(intent);
        startForeground(config);
    }

    public void startForeground(Config config) {
        Notification notification = makeNotification(config);
        NotificationManager notificationManager = getNotificationManager();
        // When the system returns no NotificationManager, nothing is posted and no error is
        // raised.
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private Notification makeNotification(Config config) {
        String NOTIFICATION_CHANNEL_ID = "cordova-plugin-background-mode-id";
        String channelName = "cordova-plugin-background-geolocation-mode";
        // Android keeps the importance of a channel whose id already exists, so creating it on
        // every build just reuses that channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setDescription("cordova-plugin-background-geolocation-mode notification");
        NotificationManager manager = getNotificationManager();
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }

        String title = config.getNotificationTitle();
        String text = config.getNotificationText();

        Context context = getApplicationContext();
        String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // Tapping the notification opens the app's launch activity through an immutable
        // PendingIntent.
        Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentText(text)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(getIcon(getIconResId(config.getLargeNotificationIcon())))
                .setSmallIcon(getIconResId(config.getSmallNotificationIcon()));

        // The id must match the channel created above, because Android 8 and later only shows
        // notifications that name an existing channel.
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        // FOREGROUND_SERVICE_IMMEDIATE exists only from API 31. It asks the system to show the
        // notification at once instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        String color = config.getNotificationIconColor();
        setColor(builder, color);

        return builder.build();
    }

    /**
     * The requested name as a mipmap, then as a drawable; only when neither exists, the resource
     * named "icon".
     */
    private int getIconResId(String icon) {
        int iconResId = getIconResId(icon, "mipmap");
        if (iconResId == 0) {
            iconResId = getIconResId(icon, "drawable");
        }
        // The name check stops endless recursion. For "pin", the code tries mipmap "pin", then
        // drawable "pin", then "icon" the same way, and if "icon" is also absent it returns 0
        // without recursing again.
        if (iconResId == 0 && !"icon".equals(icon)) {
            iconResId = getIconResId("icon");
        }
        return iconResId;
    }

    private Icon getIcon(int resId) {
        return Icon.createWithResource(getApplicationContext(), resId);
    }

    private int getIconResId(String icon, String type) {
        Resources res = getApplicationContext().getResources();
        String packageName = getApplicationContext().getPackageName();
        // getIdentifier returns 0 when the app's package has no resource of that name and type.
        return res.getIdentifier(icon, type, packageName);
    }

    // hex RGB string, made fully opaque
    private void setColor(Notification.Builder builder, String hex) {
        // A null color leaves the notification's default color.
        if (hex != null) {
            try {
                // For example, "1a2b3c" parses to 0x1A2B3C, and adding 0xFF000000 gives
                // 0xFF1A2B3C, an opaque color. Input with a leading '#' or more than seven hex
                // digits fails to parse, and the exception is caught, so the default color stays.
                builder.setColor(Integer.parseInt(hex, 16) + 0xFF000000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
