/*
 * Plays one sound once on each start, through a player that releases itself when playback ends, so
 * the service keeps no reference to it. The binder only hands back this instance.
 */
package jp.pridenor.android.sbkitchentimer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/** Sounds the pre-alarm once, started by the alarm Main sets 5 minutes before the end. */
public class BeepServicePre extends Service {

    public class BeepServiceBinder extends Binder {
        BeepServicePre getService() {
            return BeepServicePre.this;
        }
    }

    private final IBinder binder = new BeepServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is always the first bundled sound, whatever sound the end alarm uses.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.alarm_000_midi);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
        return START_NOT_STICKY;
    }
}
