/*
 * Exercises Main end to end through Start: the state at launch, the text dialog opened by key 11,
 * the dialog at the countdown's end, a countdown outliving its activity, the prompt gated on days
 * and start count, interstitial pacing, and the logged analytics events. Outcomes are read from
 * Robolectric's log, shared preferences, started intents and the display. The one exception is the
 * skin, which is read by reflection.
 */
package jp.pridenor.android.sbkitchentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;

import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Joins every message logged under the tag, one per line; the result is an empty string when
     * nothing was logged.
     */
    private static String logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsWhiteSkinAndZero() {
        Main main = Start.launch().get();
        SkinManager.SkinData skinData = ReflectionHelpers.getField(main, "skinData");
        // All 15 keys, ids 0 to 14, and all four digit boxes must have a non-empty box, since taps
        // and drawing use these boxes.
        for (int id = 0; id < 15; id++) {
            assertTrue("key " + id, skinData.inputPanelButtonList[id].rect.width() > 0);
        }
        for (int order = 0; order < 4; order++) {
            assertTrue("digit " + order, skinData.digitPanelRectList[order].width() > 0);
        }
        // The default white skin is portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0, Start.display(main));
    }

    @Test
    public void tweetDialogSendsTextAndNothingWhenEmpty() {
        Main main = Start.launch().get();
        // Key 11 opens the dialog. With the text left empty, OK starts no activity.
        Start.tap(main, 11);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs anything posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        Start.tap(main, 11);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Tea & cake #timer");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // getQueryParameter returns the text whole, so the & and # were escaped in the URI rather
        // than cutting it short.
        assertEquals("Tea & cake #timer", intent.getData().getQueryParameter("text"));
        assertTrue(logged("FirebaseAnalytics").contains("Tweet"));
    }

    @Test
    public void tweetDialogOpensOnceAtTheEnd() {
        Start.settings().putBoolean("twitter_on_tweet", true).commit();
        Main main = Start.launch().get();
        Start.tap(main, 2, 10);
        // With a two-second countdown, there is no dialog after 1 s. Once the countdown has ended
        // there is exactly one dialog, not one per tick.
        Start.pass(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Start.pass(3);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void countdownGoesOnAfterPauseAndResume() {
        ActivityController<Main> controller = Start.launch();
        Start.tap(controller.get(), 1, 2, 10);
        Start.pass(2);
        // The activity is destroyed mid-count, and the next launch picks the countdown up where it
        // stands.
        controller.pause().stop().destroy();

        Main main = Start.launch().get();
        Start.pass(3);
        int shown = Start.display(main);
        // 12 s were started and 2 + 3 s have passed, so 7 or 8 s remain depending on tick timing.
        assertTrue("shows " + shown, shown >= 7 && shown <= 8);
        Start.pass(7);
        assertEquals(0, Start.display(main));
    }

    @Test
    public void reviewIsAskedOnlyAfterTenDaysAndTenStarts() {
        long now = System.currentTimeMillis() / 1000;
        // startupTime is in seconds and set eleven days back. startupCount 9 makes this launch the
        // tenth start, which is not yet enough.
        prefs("Review").edit().putLong("startupTime", now - 11 * 24 * 60 * 60).putInt("startupCount", 9).commit();
        Main main = Start.launch().get();
        Start.tap(main, 10);
        assertFalse(prefs("Review").getBoolean("isReviewed", false));

        // The next start makes the eleventh.
        main = Start.launch().get();
        Start.tap(main, 10);
        assertTrue(prefs("Review").getBoolean("isReviewed", false));
        assertTrue(logged("ReviewManager").contains("launchReviewFlow"));
    }

    @Test
    public void everyFifthStopWithTimeLeftShowsTheInterstitial() {
        ActivityController<Main> controller = Start.launch();
        for (int stop = 1; stop <= 3; stop++) {
            // Each round types 5, starts it, and stops it with time left.
            Start.tap(controller.get(), 5, 10, 10);
        }
        // The stop count outlives the activity: three stops happen before it is destroyed and two
        // after.
        controller.pause().stop().destroy();

        Main main = Start.launch().get();
        for (int stop = 4; stop <= 5; stop++) {
            assertEquals("", logged("InterstitialAd"));
            Start.tap(main, 5, 10, 10);
        }
        // Only the fifth stop shows the ad, and only once.
        assertEquals("show", logged("InterstitialAd"));
    }

    @Test
    public void analyticsEventsReachTheStandIn() {
        ActivityController<Main> controller = Start.launch();
        Start.tap(controller.get(), 9, 0, 10);
        controller.pause().stop();
        String events = logged("FirebaseAnalytics");
        assertTrue(events, events.contains("Main_Start"));
        // The typed 90 is read as 0 minutes 90 seconds, so the start is logged as 90 s.
        assertTrue(events, events.contains("Timer_Start Bundle[{time=US 90}]"));
        assertTrue(events, events.contains("Main_Stop"));
    }
}
