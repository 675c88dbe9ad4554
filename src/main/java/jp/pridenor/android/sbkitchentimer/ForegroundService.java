/*
 * On each start, builds an ongoing notification on the Alarm channel and makes the service
 * foreground with it. Nothing binds to this service, so onBind returns null, and it keeps running
 * until it is stopped.
 */
package jp.pridenor.android.sbkitchentimer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Keeps the app in the foreground with an ongoing notification while a countdown runs. */
public class ForegroundService extends Service {

    /**
     * Differs from BeepServiceMain's 1, so the counting notification and the alarm notification
     * can be shown at the same time.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this, "Alarm")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_counting))
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_NOT_STICKY;
    }
}
