/*
 * Plays the end-of-countdown alarm whenever a start intent arrives: a looping sound picked by the
 * alarm_sound extra, an optional repeating vibration, and a notification that can blink the LED.
 * The one piece of shared state is mediaPlayer, which onStartCommand fills and stopAlarm releases.
 * onStartCommand calls stopAlarm first, so a second start replaces the ringing rather than
 * stacking a second player. Clients bind to reach this instance and call stopAlarm to silence the
 * sound, vibration and notification together.
 */
package jp.pridenor.android.sbkitchentimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;

/**
 * Rings the alarm at the end of a countdown: the alarm Main sets for the end time starts it with
 * the sound, vibration and LED choices. stopAlarm ends all three.
 */
public class BeepServiceMain extends Service {

    /**
     * Shared by notify and cancel so stopAlarm removes the notification posted here.
     * ForegroundService uses 2, so the two notifications never replace each other.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * No delay, 500 ms on, 500 ms off. Passing repeat index 0 loops the whole pattern until it is
     * cancelled.
     */
    private static final long[] VIBRATION_PATTERN = {0, 500, 500};

    public class BeepServiceBinder extends Binder {
        BeepServiceMain getService() {
            return BeepServiceMain.this;
        }
    }

    private final IBinder binder = new BeepServiceBinder();
    private MediaPlayer mediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releases any earlier player before a new one is made, so only one ringing player is ever
        // held.
        stopAlarm();

        // When the extra is missing, the first bundled sound plays.
        mediaPlayer = MediaPlayer.create(this, intent.getIntExtra("alarm_sound", R.raw.alarm_000_midi));
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        if (intent.getBooleanExtra("alarm_vibration", false)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATION_PATTERN, 0);
        }

        Notification.Builder builder = new Notification.Builder(this, "Alarm")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_alarm));
        if (intent.getBooleanExtra("alarm_led", false)) {
            builder.setLights(Color.RED, 500, 500);
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        return START_NOT_STICKY;
    }

    /** Silences the sound, the vibration and the notification. */
    public void stopAlarm() {
        // mediaPlayer is null when nothing rings, so stopAlarm can be called at any time,
        // including twice in a row.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
