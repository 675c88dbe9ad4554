/*
 * Checks that settings reach Main: choices made on the Config screen apply once Main gets its
 * result, screen_always_on takes a wake lock, and the preset time shows at the next launch. Each
 * test writes its settings, or goes through Config, before launching Main. Results are then read
 * back through pending alarms, preferences and the display.
 */
package jp.pridenor.android.sbkitchentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void choicesMadeInConfigApplyOnReturn() {
        Main main = Start.launch().get();
        main.findViewById(R.id.option_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Main starts Config for a result with request code 1. Main reloads the choices even
        // though the result code is RESULT_CANCELED.
        assertEquals(1, started.requestCode);
        assertEquals(Config.class.getName(), started.intent.getComponent().getClassName());

        Config config = Robolectric.buildActivity(Config.class, started.intent).setup().get();
        ((ListPreference) config.findPreference("alarm_item")).setValue("alarm_001_midi");
        ((ListPreference) config.findPreference("skin_color")).setValue("black");
        config.finish();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        // After the result, the black skin chosen in Config makes Main ask for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // A device turns the screen and starts Main again.
        RuntimeEnvironment.setQualifiers("+land");
        main = Start.launch().get();
        Start.tap(main, 3, 10);
        AlarmManager alarmManager = main.getSystemService(AlarmManager.class);
        // Keeps the highest alarm_sound across all pending alarms; an alarm without the extra
        // reads as -1.
        int sound = -1;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            sound = Math.max(sound, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_sound", -1));
        }
        // The name chosen in Config becomes the raw resource that the end alarm carries.
        assertEquals(R.raw.alarm_001_midi, sound);
        assertEquals("alarm_001_midi", PreferenceManager.getDefaultSharedPreferences(main).getString("alarm_item", ""));
    }

    @Test
    public void screenAlwaysOnHoldsTheWakeLock() {
        Start.settings().putBoolean("screen_always_on", true).commit();
        ActivityController<Main> controller = Start.launch();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Its ten-minute timeout ends it before the pause.
        Start.pass(11 * 60);
        // This passes as long as the pause does not throw while the lock is already released.
        controller.pause();
    }

    @Test
    public void presetTimeShowsTheLastStartedTimeAtLaunch() {
        Start.settings().putBoolean("use_preset_time", true).commit();
        Main main = Start.launch().get();
        // Keys 1 3 0 make 01:30; the first key 10 starts it and the second stops it. The next
        // launch shows 130 again.
        Start.tap(main, 1, 3, 0, 10, 10);
        assertEquals(130, Start.display(Start.launch().get()));
    }
}
