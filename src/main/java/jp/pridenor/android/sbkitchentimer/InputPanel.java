package jp.pridenor.android.sbkitchentimer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class InputPanel extends View {

	private Bitmap surface;
	private int page = 0;
	private int oldpage = -1;
	private SkinManager.SkinData skinData = null;
	private OnInputListener onInputListener;
	private Paint paint = new Paint();
	
	/*  package  */ interface OnInputListener {
		/**
		 * Call back when button pushed.
		 * @param view
		 * @param index index of the pushed button
		 * @return
		 */
		boolean OnInput(InputPanel view ,int index);
	}

	public InputPanel(Context context ,AttributeSet attrs) {
		super(context , attrs);
	}
	
	/**
	 * Set call back listener.
	 * @param l
	 */
	public void setOnInputListener(OnInputListener l) {
		onInputListener = l;
	}
	
	/**
	 * Set new skin.
	 * 
	 * Redraws the panel surface with the unpushed image of the current page
	 * and invalidates the view. Before the first layout there is no surface yet, and
	 * onSizeChanged draws the skin.
	 * 
	 * @param _skinData
	 *         New skin, or null to clear the panel.
	 */
	public void setSkinData(SkinManager.SkinData _skinData) {
		skinData = _skinData ;
		if(surface==null) return;
		
		Canvas canvas = new Canvas(surface);
		canvas.drawARGB(255, 0, 0, 0);
		if(skinData!=null) {
			canvas.drawBitmap(skinData.inputPanelBitmapList[page].bitmap_unpushed, 0, 0, paint);
		}
		
		invalidate();
	}

	
	protected void onSizeChanged(int newWidth ,int newHeight ,int oldWidth ,int oldHeight) {
		super.onSizeChanged(newWidth ,newHeight ,oldWidth ,oldHeight);
		
		// A new surface starts empty, so the current skin is redrawn into it.
		surface = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		setSkinData(skinData);
	}
	
	protected void onDraw(Canvas canvas) {
		canvas.drawARGB(255, 0, 0, 0);
		canvas.drawBitmap(surface, 0, 0, paint);
	}
	
	private void inputNumber(int id) {
		if(onInputListener!=null) {
			onInputListener.OnInput(this, id);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(skinData==null) return super.onTouchEvent(event);

			switch(event.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_DOWN:
			{
				// Get the location of touched screen
				float x = event.getX();
				float y = event.getY();
				
				int i;
				// Checks up to 15 buttons and skips null entries. Edges count as inside, so the
				// first matching index wins on a shared edge.
				for(i=0 ;i<SkinManager.InputPanelButtonNums ;i++) {
					if(skinData.inputPanelButtonList[i]==null) continue;
					Rect rect = skinData.inputPanelButtonList[i].rect;

					if(x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
						inputNumber(i);
						
						// Copy the pushed image of the button area, shifted by the push bitmap offset
						Canvas canvas = new Canvas(surface);
						Rect rectPushed = new Rect(rect);
						// The pushed image is read from the button rect shifted back by the push
						// offset and drawn at the unshifted rect. Example: left 100 with offset 20
						// reads from x 80 and draws at x 100.
						rectPushed.left -= skinData.inputPanelPushBitmapLeft;
						rectPushed.top -= skinData.inputPanelPushBitmapTop;
						rectPushed.right -= skinData.inputPanelPushBitmapLeft;
						rectPushed.bottom -= skinData.inputPanelPushBitmapTop;
						canvas.drawBitmap(skinData.inputPanelBitmapList[page].bitmap_pushed, rectPushed, rect, paint);
						invalidate();
									
						// Already processed it.
						return true ;
					}
				}
				
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				Canvas canvas = new Canvas(surface);
				// Repaints the whole unpushed page, which clears whichever button was shown
				// pushed.
				canvas.drawBitmap(skinData.inputPanelBitmapList[page].bitmap_unpushed, 0, 0, paint);
				invalidate();
				
				break;
			}
			}
			
			// Returning true even when the press hits no button keeps this view receiving the
			// gesture, so ACTION_UP still repaints.
			return true ;
	}

	public void setPage(int _page) {
		page = _page;
		// oldpage starts at -1, so the first call always redraws.
		if(oldpage!=_page) {
			oldpage = page;
			setSkinData(skinData);
		}
	}
	
}
