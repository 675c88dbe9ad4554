/*
 * Checks how a skin is drawn and chosen. Pressing a key paints only that key's pushed art. The
 * landscape skin cuts its pushed art from a page centred on a wider area. An unknown skin name
 * falls back to the portrait white skin. Drawing is checked through Robolectric's bitmap
 * descriptions, which record each draw call in order.
 */
package jp.pridenor.android.sbkitchentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SkinTest {

    private static void chooseSkin(String skin) {
        Start.settings().putString("skin_color", skin).commit();
    }

    @Test
    public void pushedArtShowsAtThePressedKeyOnly() {
        Main main = Start.launch().get();
        InputPanel inputPanel = main.findViewById(R.id.input_panel);
        SkinManager.SkinData skinData = ReflectionHelpers.getField(main, "skinData");
        Rect rect = skinData.inputPanelButtonList[5].rect;
        // A press alone with no release, so the pushed art stays drawn.
        inputPanel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));

        // Drawn since the page was last repainted unpushed: the pushed art at key 5's box alone.
        String description = shadowOf((Bitmap) ReflectionHelpers.getField(inputPanel, "surface")).getDescription();
        // Starts at the last full-page draw of the unpushed art, so draws made before that repaint
        // are left out.
        String drawn = description.substring(description.lastIndexOf("drawable/white_10a"));
        // Exactly one pushed-art draw has happened since that repaint.
        assertEquals(1, drawn.split("drawable/white_10b").length - 1);
        assertTrue(drawn.contains("at (" + rect.left + "," + rect.top + ") with height=" + rect.height() + " and width=" + rect.width()));
    }

    @Test
    public void landscapePushedArtIsCutFromTheCentredPage() {
        SkinManager.SkinData skinData = new SkinManager.SkinData();
        // Loads the black skin for a 600 by 320 area.
        new SkinManager(RuntimeEnvironment.getApplication().getResources(), 600, 320).loadSkin(skinData, "black");
        // The art stands 60 px in, and the pushed crop is read in the art's own pixels.
        String description = shadowOf(skinData.inputPanelBitmapList[0].bitmap_pushed).getDescription();
        assertTrue(description, description.contains("Rect(" + (skinData.inputPanelPushBitmapLeft - 60) + ", "));
        // Before any layout the panel only keeps the skin.
        new InputPanel(RuntimeEnvironment.getApplication(), null).setSkinData(skinData);
    }

    @Test
    public void unknownSkinFallsBackToWhite() {
        chooseSkin("pink");
        Main main = Start.launch().get();
        // pink names no skin, so the white skin's portrait orientation applies.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        Start.tap(main, 7);
        // The keys still work after the fallback: key 7 shows 7.
        assertEquals(7, Start.display(main));
    }
}
