package com.galtalor.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Util;

/**
 * The ThemedButton may be styled in 3 modes: disabled, enabled press, and enabled up. The ThemedButton may
 * act as a checkbox, or a longpress checkbox (see the attributes below), in which case when it's checked, the ThemedButton will use
 * the checked images for these modes rather than the normal ones.
 * 
 * Example.  A checkbox ThemedButton that is not checked, with srcNormal=normalDrawable would appear as normalDrawable.
 * 
 * Example.  A checkbox ThemedButton that is checked, with checkedNormal=checkedNormalDrawable would appear as checkedNormalDrawable.
 * 
 * Given a different image for each mode, including the checked versions, a button can use up to 6 different images.
 * 
 * 
 * To set the checked state of a ThemedButton from Java code use ThemedButton.setChecked() and pass the boolean.
 * 
 * 
 * <b>XML's</b><pre>
 * <ThemedButton
        
        	theme:button_checkbox="true"
        	theme:button_longPressCheckbox="false"
        	
        	theme:button_srcNormal="@android:drawable/ic_menu_add"
        	theme:button_srcPressed="@android:drawable/ic_menu_add"
        	theme:button_srcDisabled="@android:drawable/ic_menu_add"
        	
        	theme:button_checkedNormal="@android:drawable/ic_menu_help"
        	theme:button_checkedPressed="@android:drawable/ic_menu_help"
        	theme:button_checkedDisabled="@android:drawable/ic_menu_help"
        	android:clickable="true"
        	android:id="@+id/main_bottom_toolbar_themedbutton_test_image"
        	android:background="@color/black">
        </ThemedButton>
 * </pre>
 *
 */
public class ThemedButton extends ImageView {

	// local state  
	private Context mContext;
	protected boolean mIsChecked = false;

	// internal listeners
	private View.OnClickListener mClickListener;
	private View.OnLongClickListener mLongClickListener;
	private boolean mCheckbox;
	private boolean mLongPressCheckbox;
	private Bitmap mSrcNormalBitmap;
	private Bitmap mSrcPressedBitmap;
	private Bitmap mSrcDisabledBitmap;
	private Bitmap mCheckedNormalBitmap;
	private Bitmap mCheckedPressedBitmap;
	private Bitmap mCheckedDisabledBitmap;
	protected boolean mIsPressed = false;

	/**
	 * Creates the button from its styled attributes.
	 */
	public ThemedButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		mContext = context;
		
		// Each image attribute is read as a string and loaded through BitmapUtil. An absent or
		// failing one leaves its bitmap null.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.theme, defStyle, 0);
	    mCheckbox = a.getBoolean(		R.styleable.theme_button_checkbox, false);
	    mLongPressCheckbox = a.getBoolean(R.styleable.theme_button_longPressCheckbox, false);
		mSrcNormalBitmap = getBitmap(a.getString(      R.styleable.theme_button_srcNormal));
		mSrcPressedBitmap = getBitmap(a.getString(      R.styleable.theme_button_srcPressed));
		mSrcDisabledBitmap = getBitmap(a.getString(      R.styleable.theme_button_srcDisabled));
		mCheckedNormalBitmap =  getBitmap(a.getString(      R.styleable.theme_button_checkedNormal));
		mCheckedPressedBitmap =  getBitmap(a.getString(      R.styleable.theme_button_checkedPressed));
		mCheckedDisabledBitmap =  getBitmap(a.getString(      R.styleable.theme_button_checkedDisabled));	   
		a.recycle();
		
		// Notify developer about common mistakes.
		if (mSrcNormalBitmap == null) { Util.logE("Claystone: ThemedButton created, but no button_srcNormal attribute was included."); }
		if (mCheckbox && mCheckedNormalBitmap == null) { Util.logE("Claystone: ThemedButton created, with button_checkbox set to true, but no theme_button_checkedNormal attribute was included."); }
		if (mLongPressCheckbox && mCheckedNormalBitmap == null) { Util.logE("Claystone: ThemedButton created, with button_longPressCheckbox set to true, but no theme_button_checkedNormal attribute was included."); }
	}

	/**
	 * Calls constructor with style 0.
	 */
	public ThemedButton(Context context) { this(context, null); }
	
	/**
	 * Calls constructor with style 0.
	 */
	public ThemedButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	/**
	 * Runs only for views inflated from XML. A button built in code never gets the internal
	 * listeners and does not run update() here.
	 */
	public void onFinishInflate() 
	{
		super.onFinishInflate();
		// These calls pass the internal listeners, so the overrides below hand them to View.
		// Listeners supplied from outside are only stored and called by the internal ones.
		setOnTouchListener(onTouch);
		setOnClickListener(onClick);
		setOnLongClickListener(onLongClick);
		update();
	}

	public void setOnLongClickListener(View.OnLongClickListener listener) 
	{
		// Any other listener is kept and called from onLongClick. It never replaces the internal
		// one.
		if(listener != onLongClick) {
			mLongClickListener = listener;
		} else  {
			super.setOnLongClickListener(listener);
		}
	}

	public void setOnClickListener(View.OnClickListener listener) 
	{
		// Same routing as setOnLongClickListener: outside listeners are stored and called from
		// onClick.
		if(listener != onClick) {
			mClickListener = listener;
		} else {
			super.setOnClickListener(onClick);
		}
	}

	public void setChecked(boolean isChecked) 
	{
		mIsChecked = isChecked;
		update();
	}

	public boolean getChecked() { return mIsChecked; }

	public void setPressed(boolean isPressed) 
	{
		// View's pressed state is kept too, and the local flag drives the image choice in update().
		super.setPressed(isPressed);
		mIsPressed = isPressed;
		update();
	}

	public boolean getPressed() { return mIsPressed; }

	public void setEnabled(boolean enabled) 
	{
		super.setEnabled(enabled);
		update();
	}

	/**
	 * Updates the look of the button given current state.
	 */
	private final void update() 
	{
		// Checked images are used only by checkbox or long-press checkbox buttons that are
		// checked. A plain button ignores mIsChecked.
		if ((!mCheckbox && !mLongPressCheckbox) || !mIsChecked) {
			// check for button being pressed or enabled
			if (mIsPressed) {
				// Pressed takes priority over the enabled state. If a mode's bitmap is null, the
				// current image stays.
				if(mSrcPressedBitmap != null) setImageBitmap(mSrcPressedBitmap);				// check for pressed
			} else if (isEnabled()) {
				if(mSrcNormalBitmap != null) setImageBitmap(mSrcNormalBitmap);				// check for enabled or disabled
			} else { if(mSrcDisabledBitmap != null) setImageBitmap(mSrcDisabledBitmap); }	// check for disabled
		} else {
			// check for button being checked
			if (mIsPressed) {
				if(mCheckedPressedBitmap != null) setImageBitmap(mCheckedPressedBitmap);	// check for pressed
			} else if (isEnabled()) {
				if(mCheckedNormalBitmap != null) setImageBitmap(mCheckedNormalBitmap);		// check for enabled
			} else { if(mCheckedDisabledBitmap != null) setImageBitmap(mCheckedDisabledBitmap); } 	// disabled
		}
	}

	/**
	 * Returns the Bitmap of the image specified by the resPath String.
	 */
	private Bitmap getBitmap(String resPath)
	{
		if(resPath != null) {
			try {
				// A null path returns null without logging. Any load exception is logged, and null
				// is returned too.
				return BitmapUtil.getBitmap(mContext, new ClaystoneIntent(resPath));
			} catch (Exception e) {
				Util.logE("ThemedButton.getBitmap - Exception - " + e.getMessage());
			}
		}
		return null;
	}
	
	// touch listener
	private final View.OnTouchListener onTouch = new View.OnTouchListener() 
	{
		public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mIsPressed = true;
				if (mCheckbox) {
					// A checkbox toggles on touch-down, so it shows the new state while pressed.
					mIsChecked = mIsChecked ? false : true; 
				}
				update();
			} else if(event.getAction() == MotionEvent.ACTION_OUTSIDE || 
					event.getAction() == MotionEvent.ACTION_CANCEL) {
				mIsPressed = false;
				if (mCheckbox) {
					// A cancelled or outside touch undoes the toggle from touch-down. A long-press
					// checkbox is reset to unchecked instead.
					mIsChecked = mIsChecked ? false : true; 
				}
				if (mLongPressCheckbox){
					mIsChecked = false;
				}
				update();
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				mIsPressed = false;
				update();
			}
			// Returning false lets View's own handling still run, which is what produces the click
			// and long-click callbacks.
			return false;
		}
	};

	// long click listener
	private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() 
	{
		public boolean onLongClick(View v) {
			if (mLongPressCheckbox) {
				mIsChecked = !mIsChecked;
				update();
			}
			if(mLongClickListener != null) mLongClickListener.onLongClick(v);
			// Returning true consumes the long press, so no click follows it.
			return true; 
		}
	};

	// click listener
	private final android.view.View.OnClickListener onClick = new android.view.View.OnClickListener() 
	{
		public void onClick(android.view.View v) 
		{
			if (mLongPressCheckbox){
				// A plain click clears a long-press checkbox. update() is not called here, so the
				// image changes at the next update.
				mIsChecked = false;
			}
			if(mClickListener != null) mClickListener.onClick(v);
		}
	};
	
	/**
	 * Recycles the current images and releases the references to them.
	 */
	public void destroy() 
	{
		// Each bitmap is recycled and then nulled, so a second destroy() does nothing. The button
		// must not be redrawn from these images afterwards.
		if(mSrcNormalBitmap != null) {
			mSrcNormalBitmap.recycle();
			mSrcNormalBitmap = null;
		}
		if(mSrcPressedBitmap != null) {
			mSrcPressedBitmap.recycle();
			mSrcPressedBitmap = null;
		}
		if(mCheckedNormalBitmap != null) {
			mCheckedNormalBitmap.recycle();
			mCheckedNormalBitmap = null;
		}
		if(mCheckedPressedBitmap != null) {
			mCheckedPressedBitmap.recycle();
			mCheckedPressedBitmap = null;
		}
		if(mSrcDisabledBitmap != null) {
			mSrcDisabledBitmap.recycle();
			mSrcDisabledBitmap = null;
		}
		if(mCheckedDisabledBitmap != null) {
			mCheckedDisabledBitmap.recycle();
			mCheckedDisabledBitmap = null;
		}		
	}
}
