package com.galtalor.apps.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.view.numberpicker.NumberPicker;

/**
 * Dialog for choosing the visible panels per stack with a number picker bounded by the min and max
 * given to the constructor. The chosen value is reported only through the listener, and only on
 * OK.
 */
public class EditButterflyStackPanelsDialog extends Dialog implements View.OnClickListener {

	public interface EditButterflyStackPanelsDialogListener {
		/**
		 * event handler for editing the visible panels per stack.
		 * 
		 * @param dialog
		 *            This dialog.
		 * @param stackVisiblePanels
		 *            Visible panels per stack.
		 */
		void onStackPanelsEdited(Dialog dialog, int stackVisiblePanels);
	}

	// Variables
	private final Context mContext;
	private EditButterflyStackPanelsDialogListener mListener = null;
	private int mCurrentPanelsCount;
	private int mMinPanelsCount;
	private int mMaxPanelsCount;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Android Application Context.
	 * @param visiblePanelsPerStack
	 *            Current visible panels per stack.
	 * @param minPanelsCount
	 *            Minimum panels count.
	 * @param maxPanelsCount
	 *            Maximum panels count.
	 */
	public EditButterflyStackPanelsDialog(Context context, int visiblePanelsPerStack, int minPanelsCount, int maxPanelsCount) {

		// The context must be an Activity, since onCreate and the error path cast it. The
		// out-of-memory path also casts it to BaseActivity.
		super(context);
		mContext = context;
		mCurrentPanelsCount = visiblePanelsPerStack;

		mMinPanelsCount = minPanelsCount;
		mMaxPanelsCount = maxPanelsCount;
	}

	/**
	 * On create.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Setup content view.
		setContentView(R.layout.butterfly_edit_stack_panels_dialog);

		// Set the title.
		setTitle( ( (Activity) mContext).getResources().getString(R.string.display_preferences_stack_visible_panels_title));

		// Adjust width for large screen devices.
		Display display = ( (WindowManager) ( (Activity) mContext).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int windowWidth = display.getWidth();
		// The width is capped at 480 px on wider displays. Otherwise it is -1, the value of
		// FILL_PARENT, so the dialog spans the screen. For example, 800 gives 480 and 320 gives
		// full width.
		windowWidth = windowWidth > 480 ? 480 : -1;
		getWindow().setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);

	    // add in the number picker
		NumberPicker stackVisiblePanelsNumberPicker = (NumberPicker) findViewById( R.id.butterfly_stack_visible_panels_numberpicker );
	    stackVisiblePanelsNumberPicker.setRange( mMinPanelsCount, mMaxPanelsCount );
	    stackVisiblePanelsNumberPicker.setCurrent( mCurrentPanelsCount ); 
	    
		// Setup button and attach listener for buttons.
		Button okButton = (Button) findViewById(R.id.butterfly_stack_visible_panels_ok_button);
		Button cancelButton = (Button) findViewById(R.id.butterfly_stack_visible_panels_cancel_button);

		// Attach button listeners.
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * OnClick event handler.
	 */
	public void onClick(View view) {
		// Any failure while handling a click is passed to Stabilizer instead of propagating.
		try {
			Button okButton = (Button) findViewById(R.id.butterfly_stack_visible_panels_ok_button);
			Button cancelButton = (Button) findViewById(R.id.butterfly_stack_visible_panels_cancel_button);

			// process event.
			if (view == cancelButton) {
				// cancel and dismiss.
				dismiss();						
			} else if (view == okButton) {
				// OK never dismisses the dialog here; the listener must do it. With no listener
				// set, pressing OK does nothing.
				if (mListener != null) {
		
					// Get number picker control.
					NumberPicker stackVisiblePanelsNumberPicker = (NumberPicker) findViewById( R.id.butterfly_stack_visible_panels_numberpicker );
					int stackVisiblePanels = stackVisiblePanelsNumberPicker.getCurrent();

					// Notify listener.
					mListener.onStackPanelsEdited(this, stackVisiblePanels);
				}
			}

		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, (BaseActivity) mContext);
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, (Activity) mContext, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Set the edit stack panels dialog listener.
	 * 
	 * @param listener
	 *            Listener.
	 */
	public void setEditButterflyStackPanelsDialogListener(EditButterflyStackPanelsDialogListener listener) {
		// May be null, in which case OK is ignored.
		mListener = listener;
	}
}
