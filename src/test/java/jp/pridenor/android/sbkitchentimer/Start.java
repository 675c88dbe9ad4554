package jp.pridenor.android.sbkitchentimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts the app as a device would. It registers the alarm services' binders
 * and media info, launches Main, taps the keys of -Dkeys (button ids, comma-separated) at the
 * centres of the skin's button boxes, lets -Dseconds pass while handing each alarm that falls due
 * to its bound service, and prints what the display shows. The tests use its set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static BeepServiceMain beepServiceMain;
    static BeepServicePre beepServicePre;

    @Test
    public void run() {
        Main main = launch().get();
        String keys = System.getProperty("keys", "");
        if (!keys.isBlank()) {
            tap(main, Arrays.stream(keys.split(",")).mapToInt(key -> Integer.parseInt(key.trim())).toArray());
        }
        pass(Long.parseLong(System.getProperty("seconds", "0")));
        System.out.printf("display: %04d%n", display(main));
    }

    static ActivityController<Main> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media());
        beepServiceMain = bind(BeepServiceMain.class);
        beepServicePre = bind(BeepServicePre.class);
        return Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Each sound lasts an hour here: Robolectric's MediaPlayer doubles its events at each turn of a
     * looping sound, so a short one fills the memory while the alarm rings.
     */
    static ShadowMediaPlayer.MediaInfo media() {
        return new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 0);
    }

    private static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    /** The settings, to change before a launch. */
    static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static void tap(Main main, int... ids) {
        SkinManager.SkinData skinData = ReflectionHelpers.getField(main, "skinData");
        for (int id : ids) {
            Rect rect = skinData.inputPanelButtonList[id].rect;
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(0, 0, action, rect.exactCenterX(), rect.exactCenterY(), 0);
                main.findViewById(android.R.id.content).dispatchTouchEvent(event);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void pass(long seconds) {
        AlarmManager alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                    alarmManager.cancel(alarm.operation);
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    String target = intent.getComponent().getClassName();
                    if (target.equals(BeepServiceMain.class.getName())) {
                        beepServiceMain.onStartCommand(intent, 0, 1);
                    } else if (target.equals(BeepServicePre.class.getName())) {
                        beepServicePre.onStartCommand(intent, 0, 1);
                    }
                }
            }
        }
    }

    static int display(Main main) {
        return ((DigitPanel) main.findViewById(R.id.digit_panel)).getDigits();
    }
}
