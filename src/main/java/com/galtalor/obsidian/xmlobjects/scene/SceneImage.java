/*
 * Draws a Bitmap taken from the bound intent into a power-of-two texture, with optional aspect fit
 * or fill. update stores the intent object in mIntentFieldObject and sets mChanged. render reads
 * that object as a Bitmap and draws it onto an intermediate bitmap shaped like the node's
 * width-to-height ratio, then scales the result to textureW by textureH. aspectFit supplies the
 * destination rectangle for that draw and aspectFill the source crop.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

@SuppressWarnings("serial")
public class SceneImage extends ClayIntentPrimitive implements Cloneable  {
	
	public SceneImage(Context context, ClayParams params, ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
		
		init();
	}
	
	@Override
	public SceneImage clone() {
		SceneImage o = (SceneImage) super.clone();
		o.init();
		return o;
	}
	
	private void init() {
	}
	
	/**
	 * Pixel format of the intermediate bitmap; subclasses can override it.
	 */
	protected Bitmap.Config bitmapConfig() {
		return Bitmap.Config.ARGB_8888;
	}
	
	@Override
	protected void update() {
		// The object from the intent
		mIntentFieldObject = loadObjectFromIntent();
		mChanged = true;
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
		// The intermediate canvas keeps the node's aspect ratio with its long side at texture
		// size: width 200, height 100 and textureW 256 give a 256 by 128 canvas.
		if (height() > width()) {
		    float ratio = (float)width()/(float)height();
		    canvas = new Rect(0, 0, (int)(textureHeight * ratio), textureHeight);
		} 
		else {
            float ratio = (float)height()/(float)width();
            canvas = new Rect(0, 0, textureWidth, (int)(textureWidth * ratio));
		}
		Bitmap target = Bitmap.createBitmap(canvas.width(), canvas.height(), bitmapConfig());
		Canvas temp = new Canvas(target);
		Bitmap source = (Bitmap) mIntentFieldObject;
		Rect dstRect = new Rect(0,0,temp.getWidth(),temp.getHeight());
		Rect srcRect = null;
		
		// 1 = fit, 2 = fill
		switch(intParam("fit"))
        {
            case 1:
                dstRect = aspectFit(dstRect, source);
                break;
            case 2:
                srcRect = aspectFill(dstRect, source);
                break;
            default:
                break;
        }
		
		// A null srcRect draws the whole source; when the fit param is neither mode, the source is
		// stretched over the whole canvas.
		temp.drawBitmap(source, srcRect, dstRect, null);
		
		Bitmap output = null; 
		if (target != null && !target.isRecycled()) {
			output = Bitmap.createScaledBitmap(target, textureW(), textureH(), true);
			target.recycle();		
		}
		return output;
	}
	
	/**
	 * Returns where the whole source lands inside canvas at the largest uniform scale, centred on
	 * the spare axis: canvas 256 by 128 and a 100 by 100 source take the second branch, factor
	 * 1.28, rect 64,0 to 192,128.
	 */
	protected Rect aspectFit(Rect canvas, Bitmap source)
	{
	    Rect result = new Rect();
	    
	    float sourceAR = (float)source.getWidth()/(float)source.getHeight();
	    float canvasAR = (float)canvas.width()/(float)canvas.height();
	    
	    if(sourceAR > canvasAR)
	    {
	        float factor = (float)canvas.width()/(float)source.getWidth();
	        result.right = (int)(factor*source.getWidth());
	        result.bottom = (int)(factor*source.getHeight());
	        result.offsetTo(canvas.left,(canvas.height() - result.height())/2);
	    }
	    else
	    {
	        float factor = (float)canvas.height()/(float)source.getHeight();
            result.bottom = canvas.bottom;
            result.right = (int)(factor*source.getWidth());
            result.offsetTo((canvas.width() - result.width())/2, canvas.top);
	    }
	    return result;
    }
	
	/**
	 * Returns the centred crop of bmp that matches the canvas aspect ratio: canvas 256 by 128 and
	 * bmp 100 by 100 give ratios 2.56 and 1.28, so w 100, h 50 and crop 0,25 to 100,75.
	 */
	protected Rect aspectFill(Rect canvas, Bitmap bmp)
    {
	    // Computing as double, int loses too much precision
	    Rect result = new Rect();
	    
	    double widthRatio = (double)canvas.width()/(double)bmp.getWidth();
	    double heightRatio = (double)canvas.height()/(double)bmp.getHeight();
	    
	    int h = 0;
	    int w = 0;
	    
	    if(!(widthRatio > heightRatio))
	    {
            w = (int)(canvas.width() / heightRatio);
            h = bmp.getHeight();
	    }
	    else
	    {
            w = bmp.getWidth();
            h = (int)(canvas.height() / widthRatio);
	    }
	    
	    result.left = Math.abs(bmp.getWidth() - w)/2;
	    result.top = Math.abs(bmp.getHeight() - h)/2;
	    result.right = result.left + w;
	    result.bottom = result.top + h;
	    return result;
    }
}
