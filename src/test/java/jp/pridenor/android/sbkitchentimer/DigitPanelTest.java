/*
 * Checks the display's digit handling through real taps: typed digits shift in and only the last
 * four are kept, add keys carry seconds into minutes, and a countdown ends at zero.
 */
package jp.pridenor.android.sbkitchentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DigitPanelTest {

    @Test
    public void digitsAppendAndKeepFour() {
        Main main = Start.launch().get();
        Start.tap(main, 1, 2, 3);
        assertEquals(123, Start.display(main));
        Start.tap(main, 4, 5);
        // Typing 4 and 5 after 123 pushes the 1 out, leaving 2345.
        assertEquals(2345, Start.display(main));
    }

    @Test
    public void addKeysCarryBetweenMinutesAndSeconds() {
        Main main = Start.launch().get();
        // 9 5 5 is 9:55, or 595 s. Key 14 adds 10 s to make 605 s, which is 10:05 and shows as
        // 1005.
        Start.tap(main, 9, 5, 5, 14);
        assertEquals(1005, Start.display(main));
        // Key 13 adds one minute: 11:05.
        Start.tap(main, 13);
        assertEquals(1105, Start.display(main));
        // Key 12 adds ten minutes: 21:05.
        Start.tap(main, 12);
        assertEquals(2105, Start.display(main));
    }

    @Test
    public void countdownReachesZero() {
        Main main = Start.launch().get();
        Start.tap(main, 1, 0, 10);
        Start.pass(2);
        int shown = Start.display(main);
        // Two seconds into a ten-second count, the value lies between 1 and 9 depending on tick
        // timing.
        assertTrue("shows " + shown, shown > 0 && shown < 10);
        Start.pass(8);
        assertEquals(0, Start.display(main));
    }
}
