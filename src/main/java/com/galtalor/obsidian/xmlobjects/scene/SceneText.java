/*
 * Renders the intent's text, or a string resource as fallback, into a power-of-two texture. update
 * stores the text in mIntentFieldObject and sets mChanged only when the text changes. render lays
 * the text out with StaticLayout at the largest size that fits and draws it with the color, size
 * and typeface of the ClayStyle named by the style param. The drawing is then scaled to textureW
 * by textureH.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.style.ClayStyle;

@SuppressWarnings("serial")
public class SceneText extends ClayIntentPrimitive implements Cloneable {

    /**
     * Looks the style up by id on every call, so render resolves it several times; returns null
     * when the style param is absent.
     */
    public ClayStyle style() {
        ClayStyle style = null;
        if (stringParam("style") != null)
        {
            style = (ClayStyle) apks().findClayObject(stringParam("style"));
        }
        return style;
    }

	public SceneText(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
	}
	
	@Override
	public SceneText clone() {
		SceneText o = (SceneText) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
	
	@Override
	protected void update() {		
		int title = referenceParam("title");
		String newText = (String) loadObjectFromIntent();
		// The title reference is used only when the intent yields no text; 0 means no title was
		// given.
		if (newText == null && title != 0) {
			newText = activity().getResources().getString(title);
		}
		String oldText = (String) mIntentFieldObject;
		// The object from the intent
		if (newText != null && !newText.equals(oldText)) {
			mChanged = true;
			mIntentFieldObject = newText;
		}
	}

	@Override
	protected Bitmap render() {
		final int textureWidth = textureW();
		int textureHeight = textureH();
		
		// Must be a power of 2
		if (((textureW() & (textureW()-1)) != 0) || ((textureHeight & (textureHeight-1)) != 0)) {
			logError("Target texture width and height must be a power of 2");
		}
		
		Rect canvas = null;
		// The canvas keeps the node's aspect ratio with its long side at texture size: height 300,
		// width 150 and textureH 256 give a 128 by 256 canvas.
		if (height() > width()) {
		    float ratio = (float)width()/(float)height();
		    canvas = new Rect(0, 0, (int)(textureHeight * ratio), textureHeight);
		} 
		else {
            float ratio = (float)height()/(float)width();
            canvas = new Rect(0, 0, textureWidth, (int)(textureWidth * ratio));
		}

		Bitmap target = Bitmap.createBitmap(canvas.width(), canvas.height(), Bitmap.Config.ARGB_8888);
		Canvas temp = new Canvas(target);
		
		String text = (String) this.mIntentFieldObject;
		
		TextPaint paint = new TextPaint();
		paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

		// This is the starting size when no style is set; with a style, the style's textSize
		// replaces it before the first layout.
		float size = 28.0f;
        if (style() != null) {
            paint.setColor(style().color());
            size = style().textSize();
            if (null != style().textFont()) {
                paint.setTypeface(style().typeFace());
            }
        }
        else {
            Util.logE("TextPainter :: Style not set for this text painter.");
	        paint.setTextSize(size);
	        paint.setColor(Color.RED);
        }
        // shrink down until we figure out the perfect size
        Layout.Alignment a = alignment();
		StaticLayout l = null;
		// The layout uses the size just set, then size drops by one. The loop ends when the text
		// fits the canvas height or, once a layout exists, size falls below 4. Line spacing is 1x
		// plus 2 pixels over the canvas width.
		do {
			paint.setTextSize(size);
			size -= 1;
			if (size < 4 && l != null) {
				break;
			}
			// Example: on a canvas 128 high, a layout 140 high at size 28 is retried at 27, and so
			// on, until the wrapped text is no taller than 128.
			l = new StaticLayout(text, paint, temp.getWidth(), a, 1, 2, true);
		} while(l.getHeight() > canvas.height());
		temp.save();
		l.draw(temp);
		temp.restore();

		Bitmap output = null;
		if (target != null && !target.isRecycled()) {
			// The canvas-shaped drawing is stretched to the full texture size, and the
			// intermediate bitmap is then recycled.
			output = Bitmap.createScaledBitmap(target, textureW(), textureH(), true);
			target.recycle();		
		}
		return output;
	}
	
	// 1 = center, 2 = right, otherwise left
    private Layout.Alignment alignment() {
        Layout.Alignment alignment;
		switch(intParam("textAlign")) {
		case 1:
		    alignment = Layout.Alignment.ALIGN_CENTER;
		    break;
	    case 2:
	        // ALIGN_OPPOSITE follows the text direction, so left-to-right text is right-aligned.
	        alignment = Layout.Alignment.ALIGN_OPPOSITE;
	        break;
	    default:
	        alignment = Layout.Alignment.ALIGN_NORMAL;
		    break;
		}
        return alignment;
    }
}
