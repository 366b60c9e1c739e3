package com.galtalor.apps.youtube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galtalor.R;
import com.galtalor.framework.util.Stabilizer;

/**
 * YoutubeSearchDialog.
 */
public class YoutubeSearchDialog extends Dialog implements View.OnClickListener {

	// --------------------------------------------------
	// Variables
	// --------------------------------------------------
	private final Context mContext;
	/**
	 * Set only when the search button is pressed; null until then.
	 */
	private String mKeyword;

	/** Listener for search. */
	private YoutubeSearchDialogListener mListener = null;

	/** Search button. */
	private Button mOkButton = null;
	
	/** Cancel button. */
	private Button mCancelButton = null;

	// --------------------------------------------------
	// Constructor
	// --------------------------------------------------
	public YoutubeSearchDialog(Context context) {
		super(context);
		// Must be an Activity, because onCreate casts it to one to reach resources and the window
		// manager.
		mContext = context;
	}

	// --------------------------------------------------
	// Lifecycle
	// --------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_search_dialog);
		
		// Set title
		setTitle(((Activity) mContext).getResources().getString(R.string.search_widget_title));
		
        // Adjust view, in case of landscape orientation
		Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
        // Caps the width at 480 px: an 800-px-wide display gets 480, while a 320-px one fills the
        // parent.
        getWindow().setLayout(width > 480 ? 480 : android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // Get references to (and apply localized text to) the search and cancel button 
        mOkButton = (Button) findViewById(R.id.youtube_search_button);
        mOkButton.setText(mContext.getResources().getString(R.string.search_widget_title));
        mCancelButton = (Button) findViewById(R.id.youtube_cancel_button);
        mCancelButton.setText(mContext.getResources().getString(R.string.filesystemdialog_button_cancel));
        
        // Set up listeners
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-attach the button handlers on every show, since dismiss clears them
		mOkButton = (Button) findViewById(R.id.youtube_search_button);
		mCancelButton = (Button) findViewById(R.id.youtube_cancel_button);
		mOkButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
	}
	
	// --------------------------------------------------
	// Callbacks / Listeners
	// --------------------------------------------------
	@Override
	public void onClick(View v) {
		try {
			if (v == mCancelButton) {
				dismiss();
			} else if (v == mOkButton) {
				final EditText editBox = (EditText) findViewById(R.id.youtube_search_keyword);
				// Trimmed, and may be empty; the listener receives it either way.
				mKeyword = editBox.getText().toString().trim();
				if (mListener != null) {
					// The dialog stays open after a search; closing it is left to the listener.
					mListener.onSearch(this, mKeyword);
				}
			}
			// The normal path returns here; the dismiss below runs only after an exception.
			return;
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, null);
		} catch (Throwable e) {
			Stabilizer.getInstance().fatalException(e, null, R.string.base_activity_fatal_exception);
		}
		dismiss();
	}

	@Override
	public void dismiss() {
		// Clears the listener and the button handlers, so no click reaches onSearch after
		// dismissal. A reused dialog needs its listener set again.
		mListener = null;

		if (mOkButton != null) {
			mOkButton.setOnClickListener(null);
			mOkButton = null;
		}

		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(null);
			mCancelButton = null;
		}
		
		super.dismiss();
	}

	// --------------------------------------------------
	// Accessors
	// --------------------------------------------------
	/**
	 * Gets the search keyword from search dialog
	 * @return the search keyword
	 */
	public String getSearchKeyword() {
		return mKeyword;
	}
	
	/**
	 * Set the YoutubeSearchDialogListener.
	 * 
	 * @param listener
	 *            - the YoutubeSearchDialogListener
	 */
	public void setYoutubeSearchDialogListener(YoutubeSearchDialogListener listener) {
		mListener = listener;
	}
	
	// --------------------------------------------------
	// Interfaces
	// --------------------------------------------------
	/**
	 * YoutubeSearchDialogListener.
	 */
	public interface YoutubeSearchDialogListener {
		/**
		 * onSearch.
		 * 
		 * @param dialog - reference to the YoutubeSearchDialog
		 * @param keyword - text from edit text view
		 */
		public void onSearch(Dialog dialog, String keyword);
	}
}
