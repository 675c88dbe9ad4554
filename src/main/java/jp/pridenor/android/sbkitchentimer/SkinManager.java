/*
 * Builds a timer skin from the skin XML and from drawable resources named after the skin, filling
 * a caller-supplied SkinData with view-sized page bitmaps, pushed-state crops, button rectangles
 * and digit rectangles. loadSkin reads the XML twice: once to pick the named skin's orientation,
 * and again, after page 00 fixes the scale, to place that skin's button and digit boxes. Page
 * bitmaps come from loadSkinBitmap, which fits each page over an optional background. Pushed
 * images come from loadSkinPartBitmap, which crops the union of all button boxes out of each
 * page's pushed variant. The shared Paint smooths every scaled draw, and each return of loadSkin
 * sets the flag that isLoaded reports.
 */
package jp.pridenor.android.sbkitchentimer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.text.DecimalFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SkinManager {

    /**
     * Holds one loaded skin; after loadSkin, slots for pages and buttons the skin does not define
     * are null.
     */
    public static class SkinData {
    	// 基準  1 = portrait, 0 = landscape
    	public int										orientation;
    	/**
    	 * Horizontal offset in view pixels of the scaled art within the view; it is 0 in portrait,
    	 * where the art spans the full view width.
    	 */
    	public int										left;
    	/**
    	 * Top-left corner, in view pixels, where a page's pushed crop is drawn; it equals the
    	 * top-left of the union of all button boxes.
    	 */
    	public int										inputPanelPushBitmapLeft, inputPanelPushBitmapTop;
    	/**
    	 * Indexed by the two-digit page number in the resource names, 00 to 30.
    	 */
    	public InputPanelBitmapListItem[]				inputPanelBitmapList;
    	public InputPanelButtonListItem[]				inputPanelButtonList;
    	public Bitmap									digitPanelBitmap;
    	/**
    	 * Four digit boxes, indexed by the XML order attribute minus one.
    	 */
    	public Rect[]									digitPanelRectList;
    	public SkinData() {
    		orientation = 1;
    		left = 0;
    		inputPanelBitmapList = new InputPanelBitmapListItem[InputPanelPageNums];
    		inputPanelButtonList = new InputPanelButtonListItem[InputPanelButtonNums];
    		digitPanelBitmap = null;
    		digitPanelRectList = new Rect[4];
    	}
    }

    public static class InputPanelBitmapListItem {
        /**
         * bitmap_unpushed is the whole view-sized page, while bitmap_pushed covers only the button
         * area.
         */
        public Bitmap bitmap_unpushed, bitmap_pushed;
        
    }

    public static class InputPanelButtonListItem {
        Rect rect;
    }
    
	/**
	 * Anti-aliased, bitmap-filtering paint shared by every scaled draw, so stretched art is
	 * smoothed.
	 */
	private Paint	paint;
	private Resources resources;
	/**
	 * View size in pixels; all skin geometry is fitted to it.
	 */
	private int		width, height;
	private boolean isSkinLoaded;

	static final String PNGFILENAMETAIL = "";
	static final int InputPanelPageNums = 31;
	static final int InputPanelButtonNums = 15;

	public SkinManager(Resources r, int w, int h) {
		resources = r;
		width  = w;
		height = h;
		paint = new Paint();
		isSkinLoaded = false;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
	}

	/**
	 * Renders one page into a new w-by-h RGB_565 bitmap. When backgroundResource is nonzero, the
	 * background is first stretched over the whole bitmap, and the page is then scaled with its
	 * aspect ratio kept. Portrait (nonzero orientation) fits the width and stays top-aligned;
	 * landscape fits the height and is centered. Example: a 960x640 page in an 800x480 view gets
	 * width 960*480/640 = 720 and x = (800-720)/2 = 40.
	 */
	private Bitmap loadSkinBitmap(Resources r, int orientation, int w, int h, int resource, int backgroundResource) {
		System.gc();
		Bitmap image_bg = null, dst;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inScaled = false;
		Bitmap image = BitmapFactory.decodeResource(r, resource, opt);
		if (backgroundResource != 0) {
			image_bg = BitmapFactory.decodeResource(r, backgroundResource, opt);
		}
		dst = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas dstCan = new Canvas(dst);
		int x = 0, newWidth, newHeight;
		if (orientation != 0) {
			newWidth = w;
			newHeight = (image.getHeight() * w) / image.getWidth();
		} else {
			newHeight = h;
			newWidth = (image.getWidth() * h) / image.getHeight();
			x = (w - newWidth)/2;
		}
		if (image_bg != null) {
			Rect srcBgRect = new Rect(0, 0, image_bg.getWidth(), image_bg.getHeight());
			Rect dstBgRect = new Rect(0, 0, w, h);
			dstCan.drawBitmap(image_bg, srcBgRect, dstBgRect, paint);
		}
		Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
		Rect dstRect = new Rect(x, 0, newWidth+x, newHeight);
		dstCan.drawBitmap(image, srcRect, dstRect, paint);
		return dst;
	}

	/**
	 * Cuts the box left..bottom, in view pixels from the art's left edge, out of the unscaled
	 * resource by dividing by scale, e.g. scale 1.5 maps left 30 to source x 20. The result has the
	 * view-space size.
	 */
	private Bitmap loadSkinPartBitmap(Resources r, int left, int top, int right, int bottom, float scale, int resource) {
		Bitmap dst;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inScaled = false;
		Bitmap image = BitmapFactory.decodeResource(r, resource, opt);
		int newWidth, newHeight;
		newWidth = right-left;
		newHeight = bottom-top;
		dst = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
		Canvas dstCan = new Canvas(dst);
		Rect srcRect = new Rect(Math.round(left/scale), Math.round(top/scale), Math.round(right/scale), Math.round(bottom/scale));
		Rect dstRect = new Rect(0, 0, newWidth, newHeight);
		dstCan.drawBitmap(image, srcRect, dstRect, paint);

		return dst;
	}

	public boolean isLoaded() {
		return isSkinLoaded;
	}

	/**
	 * Returns true only when page 00, buttons and digits were all found for skinName; otherwise it
	 * returns false with isSkinLoaded false. Bitmaps already stored into skinData remain there
	 * after a failure.
	 */
	public boolean loadSkin(SkinData skinData, String skinName) {
		Resources r = resources;

		// First pass: only the skin element whose name matches sets orientation, and an
		// unrecognised orientation value keeps skinData's current value.
		XmlPullParser xrp = r.getXml(R.xml.skin);
		boolean isReadXml = true;
		while (isReadXml) {
			int eventType = XmlPullParser.START_DOCUMENT;
			try {
				eventType = xrp.next();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String elementName = xrp.getName();
				if (elementName.equals("skin")) {
					String name = "", orientation = "portrait";
					for (int i=0; i < xrp.getAttributeCount(); i++) {
						String aN = xrp.getAttributeName(i);
						String aV = xrp.getAttributeValue(i);
						if (aN.equals("name")) {
							name = aV;
						} else if (aN.equals("orientation")) {
							orientation = aV;
						}
					}
					if (name.equals(skinName)) {
						if (orientation.equals("portrait")) {
							skinData.orientation = 1;
						} else if (orientation.equals("landscape")) {
							skinData.orientation = 0;
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.END_DOCUMENT:
				isReadXml = false;
				break;
			}
		}
		
		int w = width, h = height;
		DecimalFormat df2 = new DecimalFormat("00");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = false;
		opt.inScaled = false;
		boolean aflag = false;
		int orientation = skinData.orientation;
		int indexFirst = 0;
		// Background resource id, or 0 when the skin has none, in which case loadSkinBitmap draws
		// only the page.
		int imgResFirst = r.getIdentifier(skinName+"_bg", "drawable", "jp.pridenor.android.sbkitchentimerfree");
		// Tries every page number from 00 to 30; for a skin named x, page 3 is looked up as
		// drawable x_03a. Gaps are allowed and leave null slots.
		for (int index=indexFirst; index<InputPanelPageNums; index++) {
			int imgRes = r.getIdentifier(skinName+"_"+df2.format(index)+"a", "drawable", "jp.pridenor.android.sbkitchentimerfree");
			skinData.inputPanelBitmapList[index] = null;
			if (imgRes != 0) {
		        InputPanelBitmapListItem inputPanelBitmapListItem = new InputPanelBitmapListItem();
				inputPanelBitmapListItem.bitmap_unpushed = loadSkinBitmap(r, orientation, w, h, imgRes, imgResFirst);
		        skinData.inputPanelBitmapList[index] = inputPanelBitmapListItem;
				aflag = true;
			}
		}
		if (!aflag) {
			isSkinLoaded = false;
			return false;
		}

		// The digit strip is kept at native size, and digitPanelRectList says where digits go in
		// view space.
		skinData.digitPanelBitmap = BitmapFactory.decodeResource(r, r.getIdentifier(skinName+"_digit", "drawable", "jp.pridenor.android.sbkitchentimerfree"), opt);

		// Page 00 is decoded at native size to learn the art's pixel dimensions, so it must exist
		// even when later pages do.
		Bitmap imageBorder = BitmapFactory.decodeResource(r, r.getIdentifier(skinName+"_"+df2.format(indexFirst)+"a", "drawable", "jp.pridenor.android.sbkitchentimerfree"), opt);
		if (imageBorder == null) {
			isSkinLoaded = false;
			return false;
		}

		// skin XML coordinates are given relative to a 320-pixel-wide layout
		float baseScale = imageBorder.getWidth() / 320.0f;
		float scale;
		// Fits the art to the view as loadSkinBitmap does: portrait keeps w and derives h, while
		// landscape keeps h and derives w. Example: 640x960 art in a 480-wide portrait view gives
		// scale 0.75 and h 720.
		if (orientation != 0) {
			scale = ((float)w)/((float)imageBorder.getWidth());
			h = (imageBorder.getHeight() * w)/imageBorder.getWidth();
		} else {
			scale = ((float)h)/((float)imageBorder.getHeight());
			w = (imageBorder.getWidth() * h)/imageBorder.getHeight();
		}
		// Centers the art horizontally; in portrait w equals width, so the offset is 0.
		skinData.left = (width - w)/2;
		
		// Starts inverted so the first button sets the box. With no button for this skin the box
		// stays inverted and no crop is made.
		int left = width, top = height, right = 0, bottom = 0;
		final int w_real = imageBorder.getWidth(), h_real = imageBorder.getHeight();
		// Clears the button slots so buttons from an earlier load on the same SkinData do not
		// linger.
		for (int index=0; index<InputPanelButtonNums; index++) {
			skinData.inputPanelButtonList[index] = null;
		}

		int flagFind = 0;
		// Second pass: skinNameOfXml tracks the most recent skin element, so button and digit
		// elements are taken only when they follow the requested skin's tag.
		xrp = r.getXml(R.xml.skin);
		isReadXml = true;
		String skinNameOfXml = "";
		while (isReadXml) {
			int eventType = XmlPullParser.START_DOCUMENT;
			try {
				eventType = xrp.next();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String elementName = xrp.getName();
				if (elementName.equals("button")) {
					if (skinNameOfXml.equals(skinName)) {
						InputPanelButtonListItem inputPanelButtonListItem = new InputPanelButtonListItem();
						int bLeft = 0, bTop = 0, bRight = 0, bBottom = 0;
						int nameOfBtn = 0;
						int leftOfBtn = 0;
						int topOfBtn = 0;
						int widthOfBtn = 0;
						int heightOfBtn = 0;
						for (int i=0; i < xrp.getAttributeCount(); i++) {
							String aN = xrp.getAttributeName(i);
							String aV = xrp.getAttributeValue(i);
							if (aN.equals("name")) {
								// The button name is the slot index in inputPanelButtonList, so it
								// must lie in 0 to 14; a button without a name lands in slot 0.
								nameOfBtn = Integer.valueOf(aV);
							} else if (aN.equals("color")) {
								;	// the color attribute is not used
							} else if (aN.equals("left")) {
								leftOfBtn = Integer.valueOf(aV);
								// Maps layout units to view pixels, with value*w/w_real truncated
								// by integer division before baseScale applies. Example: left 100
								// with w 480, w_real 640 and baseScale 2 gives 75, then 150, plus
								// skinData.left.
								leftOfBtn = skinData.left + Math.round((leftOfBtn*w)/w_real*baseScale);
							} else if (aN.equals("top")) {
								topOfBtn = Integer.valueOf(aV);
								// Vertical values use the fitted height h over the art height,
								// keeping the same aspect as the horizontal mapping.
								topOfBtn = Math.round((topOfBtn*h)/h_real*baseScale);
							} else if (aN.equals("width")) {
								widthOfBtn = Integer.valueOf(aV);
								widthOfBtn = Math.round((widthOfBtn*w)/w_real*baseScale);
							} else if (aN.equals("height")) {
								heightOfBtn = Integer.valueOf(aV);
								heightOfBtn = Math.round((heightOfBtn*h)/h_real*baseScale);
							}
						}
						bLeft   = leftOfBtn;
						bTop    = topOfBtn;
						bRight  = leftOfBtn + widthOfBtn;
						bBottom = topOfBtn + heightOfBtn;
						
				        inputPanelButtonListItem.rect = new Rect(bLeft, bTop, bRight, bBottom);
				        skinData.inputPanelButtonList[nameOfBtn] = inputPanelButtonListItem;
				        // Bit 0x1 records that the skin has buttons, and the running min/max below
				        // grow the crop box to cover every button.
				        flagFind |= 0x1;
				        if (left > bLeft) {
				        	left = bLeft;
				        }
				        if (top > bTop) {
				        	top = bTop;
				        }
				        if (right < bRight) {
				        	right = bRight;
				        }
				        if (bottom < bBottom) {
				        	bottom = bBottom;
				        }
					}
				} else if (elementName.equals("digit")) {
					if (skinNameOfXml.equals(skinName)) {
						int orderOfDigitSegment = 0;
						int leftOfDigitSegment = 0;
						int topOfDigitSegment = 0;
						int widthOfDigitSegment = 0;
						int heightOfDigitSegment = 0;
						for (int i=0; i < xrp.getAttributeCount(); i++) {
							String aN = xrp.getAttributeName(i);
							String aV = xrp.getAttributeValue(i);
							if (aN.equals("order")) {
								// The order attribute is 1-based in the XML, so it must be 1 to 4
								// to fit the four slots.
								orderOfDigitSegment = Integer.valueOf(aV) - 1;
							} else if (aN.equals("left")) {
								leftOfDigitSegment = Integer.valueOf(aV);
								leftOfDigitSegment = skinData.left + Math.round((leftOfDigitSegment*w)/w_real*baseScale);
							} else if (aN.equals("top")) {
								topOfDigitSegment = Integer.valueOf(aV);
								topOfDigitSegment = Math.round((topOfDigitSegment*h)/h_real*baseScale);
							} else if (aN.equals("width")) {
								widthOfDigitSegment = Integer.valueOf(aV);
								widthOfDigitSegment = Math.round((widthOfDigitSegment*w)/w_real*baseScale);
							} else if (aN.equals("height")) {
								heightOfDigitSegment = Integer.valueOf(aV);
								heightOfDigitSegment = Math.round((heightOfDigitSegment*h)/h_real*baseScale);
							}
						}
						skinData.digitPanelRectList[orderOfDigitSegment] = new Rect(leftOfDigitSegment, topOfDigitSegment, leftOfDigitSegment + widthOfDigitSegment, topOfDigitSegment + heightOfDigitSegment);
						// Bit 0x2 records that digits were found; success needs both bits.
						flagFind |= 0x2;
					}
				} else if (elementName.equals("skin")) {
					// Each skin element resets the current name, so elements under a skin without
					// a name attribute match no request.
					skinNameOfXml = "";
					for (int i=0; i < xrp.getAttributeCount(); i++) {
						String aN = xrp.getAttributeName(i);
						String aV = xrp.getAttributeValue(i);
						if (aN.equals("name")) {
							skinNameOfXml = aV;
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			case XmlPullParser.END_DOCUMENT:
				isReadXml = false;
				break;
			}
		}
		// For each page that has an a image, crops the same button box out of its b image. The box
		// is shifted by skinData.left because loadSkinPartBitmap measures from the art's left
		// edge, not the view's. With no buttons found, no crop is made.
		for (int index = indexFirst; index<InputPanelPageNums; index++) {
			int imgRes = r.getIdentifier(skinName+"_"+df2.format(index)+"a", "drawable", "jp.pridenor.android.sbkitchentimerfree");
			if (imgRes != 0 && (flagFind & 0x1) != 0) {
				skinData.inputPanelBitmapList[index].bitmap_pushed = loadSkinPartBitmap(r, left - skinData.left, top, right - skinData.left, bottom, scale, r.getIdentifier(skinName+"_"+df2.format(index)+"b", "drawable", "jp.pridenor.android.sbkitchentimerfree"));
			}
		}
		
		// Stored unshifted in view coordinates, so the crop is drawn back exactly over the
		// buttons.
		skinData.inputPanelPushBitmapLeft = left;
		skinData.inputPanelPushBitmapTop = top;
		
		// Fails unless both buttons (0x1) and digits (0x2) were found, even though page bitmaps
		// have already been filled in.
		if (flagFind != 0x3) {
			isSkinLoaded = false;
			return false;
		}
		isSkinLoaded = true;
		return true;
	}
}
