/*
 * Runs whole countdowns through Start's helpers and checks two things: the alarms Main schedules,
 * and what the services do when those alarms fall due. Start.pass fires each due alarm by calling
 * the bound service directly, which is why the ringing player is read from BeepServiceMain's field
 * by reflection. Each test writes its settings before Start.launch, so Main sees them from the
 * start.
 */
package jp.pridenor.android.sbkitchentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Counts only the alarms still pending. Start.pass cancels each alarm it fires, so a fired
     * alarm drops out of this count.
     */
    private static int scheduledAlarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    /**
     * Returns null once stopAlarm has released the player.
     */
    private static MediaPlayer ringing() {
        return ReflectionHelpers.getField(Start.beepServiceMain, "mediaPlayer");
    }

    @Test
    public void endAlarmRingsUntilAKeyIsPressed() {
        Start.settings().putBoolean("alarm_vibration", true).commit();
        Main main = Start.launch().get();
        // Key 2 and then key 10: the display reads 0002, and key 10 starts a two-second countdown.
        Start.tap(main, 2, 10);
        Start.pass(3);
        assertTrue(ringing().isLooping());
        assertTrue(ringing().isPlaying());
        Vibrator vibrator = main.getSystemService(Vibrator.class);
        // A repeat index of 0 means the vibration pattern loops.
        assertEquals(0, shadowOf(vibrator).getRepeat());
        NotificationManager notificationManager = main.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Alarm", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        // A key press while the alarm rings stops the sound, the vibration and the notification
        // together; key 1 is used here.
        Start.tap(main, 1);
        assertNull(ringing());
        assertTrue(shadowOf(vibrator).isCancelled());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void stopTimeEndsTheAlarmByItself() {
        // The stop time counts in seconds: the alarm still rings 30 s into the countdown and is
        // silent 3 s later.
        Start.settings().putString("alarm_stop_time", "30").commit();
        Main main = Start.launch().get();
        Start.tap(main, 2, 10);
        Start.pass(30);
        assertTrue(ringing().isPlaying());
        Start.pass(3);
        assertNull(ringing());
    }

    @Test
    public void preAlarmIsSetOnlyOverFiveMinutesWithTheSetting() {
        Main main = Start.launch().get();
        // Keys 5 0 1 and then start give 05:01, which is 301 s and so over five minutes. Without
        // prealarm_enable, two alarms are pending.
        Start.tap(main, 5, 0, 1, 10);
        assertEquals(2, scheduledAlarms());
        Start.tap(main, 10, 11);

        Start.settings().putBoolean("prealarm_enable", true).commit();
        main = Start.launch().get();
        // Exactly 05:00 is not over five minutes, so even with the setting on there are still only
        // two alarms.
        Start.tap(main, 5, 0, 0, 10);
        assertEquals(2, scheduledAlarms());
        Start.tap(main, 10, 11);

        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            return Start.media();
        });
        Start.tap(main, 5, 0, 1, 10);
        // 05:01 with the setting on adds the pre-alarm, which falls due one second after the start
        // because the end is 301 s away.
        assertEquals(3, scheduledAlarms());
        Start.pass(2);
        // The provider records every sound that is opened. After 2 s, only the pre-alarm's fixed
        // sound has played.
        assertEquals(List.of(DataSource.toDataSource("android.resource://" + main.getPackageName() + "/" + R.raw.alarm_000_midi)), played);
        // Start.pass cancelled the pre-alarm when it fired, which leaves two alarms.
        assertEquals(2, scheduledAlarms());
    }

    @Test
    public void stopCancelsTheAlarms() {
        Start.settings().putBoolean("prealarm_enable", true).commit();
        Main main = Start.launch().get();
        Start.tap(main, 9, 0, 0, 10);
        // 09:00 with the pre-alarm setting on leaves three alarms pending.
        assertEquals(3, scheduledAlarms());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent().getClassName().equals(ForegroundService.class.getName())));
        while (app.getNextStoppedService() != null);
        Start.tap(main, 10);
        assertEquals(0, scheduledAlarms());
        assertEquals(ForegroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
