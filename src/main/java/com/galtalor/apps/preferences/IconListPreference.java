/*
 * Shows a list preference as rows with an icon, a title and a radio button, and persists the entry
 * value of the row the user taps. The row icons come from a list of intents given through
 * setIntents, matched to entries by position. A row tap calls setResult, which records the value
 * and intent, simulates a positive button click and dismisses the dialog. onDialogClosed then
 * skips ListPreference's own handling and persists the recorded value if the change listener
 * accepts it.
 */
package com.galtalor.apps.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.BitmapUtil;
import com.galtalor.framework.util.Stabilizer;

import java.util.ArrayList;

public class IconListPreference extends ListPreference {

	/**
	 * Matched to the entries by position, so it needs at least as many items as there are entries.
	 */
	private ArrayList<ClaystoneIntent> mIntents;
	/**
	 * Set only by setResult; persisted when the dialog closes positively.
	 */
	private String mPreferenceValue;
	private class IconArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {
		/**
		 * Position of the row whose radio button starts checked.
		 */
		int index;
		Context mContext;
		public IconArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int selected) {
			super(context, textViewResourceId, objects);
			index = selected;			
			mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the intent list by the same position as the entry, without checking its size.
			ClaystoneIntent intent = mIntents.get(position);
			String title = (String)getItem(position);
			
			// The context has to be an Activity, since its inflater is used.
			View row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.icon_list_preference, parent, false);
			// The row's tag holds its position, which onClick passes on to setResult.
			row.setTag(position);
			row.setOnClickListener(this);
			TextView tv =(TextView) row.findViewById(R.id.icon_text);
			if (tv != null) {
				tv.setText(title);
			}
			
			if (intent != null) {
				ImageView image = (ImageView) row.findViewById(R.id.icon_image);
				if (image != null) {
					// The bitmap is loaded again each time the row is built and stored on the
					// intent before it is shown.
					intent.setBitmap(BitmapUtil.getBitmap(getContext(), intent));
					image.setImageBitmap(intent.getBitmap());
				}
			}
						
			row.setOnClickListener(this);
			RadioButton button = (RadioButton)row.findViewById(R.id.radio);
			if (position == index) {
				button.setChecked(true);
			}
			// The radio button only shows the state; taps are handled by the row.
			button.setClickable(false);
			return row;
		}
		
        @Override
        public void onClick(final View v) 
        {                
            try {
            	setResult((Integer)v.getTag());
            } catch ( final Throwable t ) {
                Stabilizer.getInstance().fatalException( t, (Activity)getContext(), 0 );
            }
        }
	}
    private ClaystoneIntent mSelectedIntent = null;
        
	public IconListPreference(Context context) {
		super(context);
	}

	public IconListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// The stored value defaults to "1"; findIndexOfValue gives -1 when no entry matches.
		int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
		// Without intents, no icon adapter is attached to the dialog.
		if (mIntents != null) {
			ListAdapter listAdapter = new IconArrayAdapter(getContext(), R.layout.icon_list_preference, getEntries(), index);
	    	builder.setAdapter(listAdapter, this);
		}
		// A stored feed that is not in the list (or none yet) selects nothing.
		if (index >= 0)
			setValueIndex(index);
		super.onPrepareDialogBuilder(builder);
	}

	public void setIntents(ArrayList<ClaystoneIntent> intents) {
		mIntents = intents;
	}
	
	/**
	 * The last tapped intent, null until a row has been tapped.
	 */
	public ClaystoneIntent getSelectedIntent() {
		return mSelectedIntent;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference would hand the listener the entry the dialog opened with, not the row tapped.
		super.onDialogClosed(false);
		
		// The change listener receives the tapped row's value; if it rejects that value, nothing
		// is persisted.
		if (positiveResult && callChangeListener(mPreferenceValue)) {
			if (shouldPersist()) {
				persistString(mPreferenceValue);
			}
			notifyChanged();
		}
	}
	 
	/**
	 * An out-of-range position keeps the earlier value and intent; setIntents must have been
	 * called, because the intent list's size is read.
	 */
	public void setResult(int position) {
    	if(position >=0 && position < getEntryValues().length)
    	{
            mPreferenceValue = (String)getEntryValues()[position];
    	}
    	if (position >= 0 && position < mIntents.size()) {
    		mSelectedIntent = mIntents.get(position);
    	}
    	
        // Recording a positive click before dismissing makes the dismissal close the dialog with a
        // positive result, which runs onDialogClosed with positiveResult true.
        onClick(getDialog(),DialogInterface.BUTTON_POSITIVE);
        getDialog().dismiss();
	}
}
