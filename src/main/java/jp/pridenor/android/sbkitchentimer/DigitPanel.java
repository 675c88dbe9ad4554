package jp.pridenor.android.sbkitchentimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The four-digit timer display, laid over the InputPanel at the same size. It draws each digit of
 * the MMSS value into the skin's digit boxes, cut from the skin's strip of ten cells (0 to 9).
 */
public class DigitPanel extends View {

    private static final int DIGIT_NUMS = 4;
    private static final int DIGIT_MAX = 10000;

    private InputPanel inputPanel;
    private SkinManager.SkinData skinData = null;
    private int digits = 0;
    private final Paint paint = new Paint();

    public DigitPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The keypad beneath, which gets every touch on the display. */
    public void setInputPanel(InputPanel panel) {
        inputPanel = panel;
    }

    public void setSkinData(SkinManager.SkinData _skinData) {
        skinData = _skinData;
        invalidate();
    }

    public int getDigits() {
        return digits;
    }

    /** Only the last four digits are kept, so a fifth typed digit pushes the first one out. */
    public void setDigits(int _digits) {
        _digits %= DIGIT_MAX;
        if (digits != _digits) {
            digits = _digits;
            invalidate();
        }
    }

    /** Seconds to MMSS digits: 90 gives 130. */
    public long timeToDigit(long seconds) {
        return (seconds / 60) * 100 + seconds % 60;
    }

    /** MMSS digits to seconds: 190 gives 150. */
    public long digitToTime(long _digits) {
        return (_digits / 100) * 60 + _digits % 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skinData == null || skinData.digitPanelBitmap == null) {
            return;
        }
        int cellWidth = skinData.digitPanelBitmap.getWidth() / 10;
        int cellHeight = skinData.digitPanelBitmap.getHeight();
        int value = digits;
        // Box order 1 to 4 runs left to right, from thousands to ones.
        for (int i = DIGIT_NUMS - 1; i >= 0; i--) {
            int digit = value % 10;
            value /= 10;
            Rect src = new Rect(digit * cellWidth, 0, (digit + 1) * cellWidth, cellHeight);
            canvas.drawBitmap(skinData.digitPanelBitmap, src, skinData.digitPanelRectList[i], paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return inputPanel.onTouchEvent(event);
    }
}
