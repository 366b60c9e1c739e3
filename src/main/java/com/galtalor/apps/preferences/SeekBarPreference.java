/*
 * Dialog preference that picks one of three string values with a slider: positions 0, 50 and 100
 * stand for the slower, standard and faster values given as XML attributes. Opening the dialog
 * inflates the slider layout, loads the stored string and moves the slider to the matching stop.
 * Dragging only records the raw position in mCurrentSliderValue; releasing snaps it to the nearest
 * stop and maps that stop to mPreferenceValue. The value reaches shared preferences only when the
 * dialog closes with a positive result.
 */
package com.galtalor.apps.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.util.Stabilizer;

public final class SeekBarPreference extends DialogPreference
	implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * The three stops; mapSliderValueToPreference matches only these exact values.
     */
    private static final int SLIDER_MAX_VALUE = 100;
    private static final int SLIDER_MIN_VALUE = 0;
    private static final int SLIDER_MID_VALUE = 50;
    
    /**
     * Last position reported by the SeekBar or set by updateSliderPosition; it is 0 until a stop
     * is chosen, and it keeps its value between dialog openings.
     */
    private int mCurrentSliderValue;
        
    private final String mPreferenceKey;
    private final String mStandardPrefValue;
    private final String mSlowerPrefValue;
    private final String mFasterPrefValue;
    private final String mDefaultPrefValue;
    /**
     * String chosen by the slider, persisted under mPreferenceKey on a positive close.
     */
    private String mPreferenceValue;
    
    private TextView mInfoText;
    private SeekBar mSeekBar;
    
    private Context mContext; 
    
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = null;
        mContext = context;
        mPreferenceKey = getKey();
        
        // Attributes are read by index from the styleable array: 0 gives the slower value, 1
        // standard, 2 faster, and 3 the default used when nothing is stored.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_galtalor_apps_preferences_SeekBarPreference);
        mStandardPrefValue  = a.getString(1);
        mSlowerPrefValue  = a.getString(0);
        mFasterPrefValue  = a.getString(2);
        mDefaultPrefValue  = a.getString(3);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.preferences_slider, null);
        
        TextView midText = (TextView) view.findViewById(R.id.mid_value);
        midText.setText(getContext().getResources().getString(R.string.performance_preferences_standard));
        
        TextView minText = (TextView) view.findViewById(R.id.min_value);
        minText.setText(getContext().getResources().getString(R.string.performance_preferences_slower));
        
        TextView maxText = (TextView) view.findViewById(R.id.max_value);
        maxText.setText(getContext().getResources().getString(R.string.performance_preferences_faster));
        
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        mSeekBar.setMax(SLIDER_MAX_VALUE);
        mSeekBar.setOnSeekBarChangeListener(this);

        mInfoText = (TextView) view.findViewById(R.id.current_pref_value);
        
        // The stored value must be loaded before the slider is positioned, because
        // updateSliderPosition compares it against the three values.
        getDefaultPreference();
        updateSliderPosition();
        
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);

        // A cancelled dialog persists nothing, and the next opening reloads the stored string, so
        // the unsaved slider choice is dropped.
        if (positiveResult) {

            if (shouldPersist()) {
            	persistString(mPreferenceValue);
            }
            notifyChanged();
        }
    }
    
    // Gets called when the slider is moved
    @Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
    	try {
    		// Only records the raw position; snapping and mapping wait until release.
    		mCurrentSliderValue = value;
    	}catch(OutOfMemoryError oe){
    		// Error reporting casts the constructor's context to BaseActivity here and to Activity
    		// below, so this preference is expected to be hosted by such an activity.
    		Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
    	} catch(Throwable e) {
    		Stabilizer.getInstance().fatalException(e, (Activity)mContext, R.string.base_activity_fatal_exception);
    	}
    }
    
    // Gets called when the slider is touched
    @Override
	public void onStartTrackingTouch(SeekBar seek) {

    }
    
    // Gets called when the slider is released
    @Override
	public void onStopTrackingTouch(SeekBar seek) {
    	// Ties round upward: a release at 25 gives diff1 25 and diff2 25, which is not less, so
    	// the bar goes to 50; at 30, 30 versus 20 also gives 50; at 10 it gives 0; at 75 the tie
    	// goes to 100.
    	try {
    		// Determine the closest setting
    		if (mCurrentSliderValue <= SLIDER_MID_VALUE && mCurrentSliderValue >= SLIDER_MIN_VALUE) {
    			int diff1 = mCurrentSliderValue - SLIDER_MIN_VALUE;
    			int diff2 = SLIDER_MID_VALUE - mCurrentSliderValue;
    			if (diff1 < diff2) {
    				mSeekBar.setProgress(SLIDER_MIN_VALUE);
    			} else {
    				mSeekBar.setProgress(SLIDER_MID_VALUE);
    			}
    		} else {
    			int diff1= mCurrentSliderValue - SLIDER_MID_VALUE;
    			int diff2 = SLIDER_MAX_VALUE - mCurrentSliderValue;
    			if (diff1 < diff2) {
    				mSeekBar.setProgress(SLIDER_MID_VALUE);
    			} else {
    				mSeekBar.setProgress(SLIDER_MAX_VALUE);
    			}
    		}
    		// setProgress calls onProgressChanged, which stores the snapped stop in
    		// mCurrentSliderValue before this mapping runs; if the bar already sat on that stop,
    		// no call comes, but the field already holds it.
    		mapSliderValueToPreference();
    	} catch(OutOfMemoryError oe){
    		Stabilizer.getInstance().memoryError(oe, (BaseActivity)mContext);
    	} catch(Throwable e) {
    		Stabilizer.getInstance().fatalException(e, (Activity)mContext, R.string.base_activity_fatal_exception);
    	}
    }
    
    // Loads the stored preference, falling back to the default set in the XML file
    private void getDefaultPreference() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        mPreferenceValue = sharedPreferences.getString(mPreferenceKey, mDefaultPrefValue);
        // The info text is cleared on every load and on every mapping.
        mInfoText.setText("");
    }
    
    // Positions the Slider to the position of the current preference value
    private void updateSliderPosition() {
    	// Checks run faster, then standard, then slower, so with equal attribute values the later
    	// match wins; a stored value matching none leaves the previous position, which is 0 on the
    	// first opening.
    	if (mPreferenceValue.compareTo(mFasterPrefValue) == 0) {
    		mCurrentSliderValue = SLIDER_MAX_VALUE;
    	} 
    	if (mPreferenceValue.compareTo(mStandardPrefValue) == 0) {
    		mCurrentSliderValue = SLIDER_MID_VALUE;
    	}
    	if (mPreferenceValue.compareTo(mSlowerPrefValue) == 0) {
    		mCurrentSliderValue = SLIDER_MIN_VALUE;
    	}
        mSeekBar.setProgress(mCurrentSliderValue);
    }
    
    // Calculates the appropriate preference value according to the Slider's position
    private void mapSliderValueToPreference() {
    	// Any value other than the three stops leaves mPreferenceValue unchanged.
    	switch (mCurrentSliderValue) {
    		case SLIDER_MAX_VALUE: {
    			mPreferenceValue = mFasterPrefValue;
    			mInfoText.setText("");
    			break;
    		}
    		case SLIDER_MID_VALUE: {
    			mPreferenceValue = mStandardPrefValue;
    			mInfoText.setText("");
    			break;
    		}
    		case SLIDER_MIN_VALUE: {
    			mPreferenceValue = mSlowerPrefValue;
    			mInfoText.setText("");
    			break;
    		}
    	}
    }
}
