/*
 * Holds a text style read from its parameters: size, font asset path and color. The size is read
 * once in init(), and the Typeface is loaded lazily from assets on first request. init() runs
 * after construction and after each clone, so a clone starts with no cached Typeface and a freshly
 * read size.
 */
package com.galtalor.obsidian.xmlobjects.style;

import android.content.Context;
import android.graphics.Typeface;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class ClayStyle extends ClayObject implements Cloneable {

	/** Cached Typeface */
	private Typeface mTypeFace;
	
	public int textSize() {
		return mTextSize;
	}
	
	public String textFont() {
		// A missing textFont falls back to "default": no param yields fonts/default.otf, and
		// textFont="serif" yields fonts/serif.otf.
		String fontName = "default";
		if (stringParam("textFont") != null)
			fontName = stringParam("textFont");
		return "fonts/" + fontName + ".otf";
	}
	
	/** Text size (cached for efficiency) */
	private int mTextSize;
	
	public int color() {
		return colorParam("color");
	}

	/** Get cached typeFace */
	public Typeface typeFace() {
		// Loaded on first call and reused afterwards, so a later change to textFont is not seen
		// once cached.
		if (mTypeFace == null) {
			mTypeFace = Typeface.createFromAsset(activity().getAssets(), textFont());
		}
		return mTypeFace;
	}
	
	public ClayStyle(Context context, ClayParams params, ConstructorVo ctorVo, Integer templateId)
			throws Exception {
		super(context, params, ctorVo, templateId);
		init();
	}
	
	@Override
	public ClayStyle clone() {
		ClayStyle rc = (ClayStyle)super.clone();
		rc.init();
		return rc;
	}

	private void init() {
		// Cleared so that a clone loads its own Typeface instead of reusing the source's.
		mTypeFace = null;
		
		// Cache text size; assume it won't change.
		mTextSize = intParam("textSize");
	}
}
