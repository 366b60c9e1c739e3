package com.galtalor.apps.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.galtalor.R;
import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.util.Stabilizer;

/**
 * This class represents the Edit Web Browser Home page Dialog for Claystone
 * Apps.
 */
public class EditWebBrowserHomePageDialog extends Dialog implements View.OnClickListener {

	/**
	 * These interface methods are called on an event.
	 */
	public interface EditWebBrowserHomePageDialogListener {

		/**
		 * event handler for setting home page.
		 * 
		 * @param dialog
		 *            This dialog.
		 * @param homePage
		 *            Home page.
		 */
		void onSetHomePage(Dialog dialog, String homePage);
	}

	// Variables
	private final Context mContext;
	private EditWebBrowserHomePageDialogListener mListener = null;
	private String mHomePage;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Android Application Context.
	 * @param homePage
	 *            Current Home page.
	 */
	public EditWebBrowserHomePageDialog(Context context, String homePage) {

		// The context must be an Activity, since onCreate and the error path cast it. The
		// out-of-memory path also casts it to BaseActivity.
		super(context);

		// Initialize member variables.
		mContext = context;
		mHomePage = homePage;
	}

	/**
	 * Getter for Home Page.
	 * 
	 * @return Home Page.
	 */
	public String getHomePage() {
		// Returns the constructor value until OK is pressed, and the trimmed edit text after that.
		return mHomePage;
	}

	/**
	 * On create.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Setup content view.
		setContentView(R.layout.preferences_webbrowser_edit_homepage_dialog);

		// Set the title.
		setTitle(((Activity) mContext).getResources().getString(R.string.text_set_home_page));

		// Get edit text control.
		EditText editBox = (EditText) findViewById(R.id.panel_name);

		// Set home page URL in edit text.
		editBox.setText(mHomePage);

		// Adjust width for large screen devices.
		Display display = ((WindowManager) ((Activity) mContext).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int windowWidth = display.getWidth();
		// Same width rule as the other dialogs: 480 px on displays wider than that, full width
		// otherwise. For example, 1024 gives 480.
		windowWidth = windowWidth > 480 ? 480 : WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);

		// Setup button and attach listener for buttons.
		Button okButton = (Button) findViewById(R.id.panel_rename);
		// The button labels are set here so this layout shows OK and Cancel.
		okButton.setText(mContext.getResources().getString(R.string.dialogbox_ok));
		Button cancelButton = (Button) findViewById(R.id.panel_cancel);
		cancelButton.setText(mContext.getResources().getString(R.string.filesystemdialog_button_cancel));

		// Attach button listeners.
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * OnClick event handler.
	 */
	public void onClick(View view) {
		try {
			Button okButton = (Button) findViewById(R.id.panel_rename);
			Button cancelButton = (Button) findViewById(R.id.panel_cancel);

			// process event.
			if (view == cancelButton) {
				// cancel and dismiss.
				dismiss();						
			} else if (view == okButton) {

				// Get edit text control.
				EditText editBox = (EditText) findViewById(R.id.panel_name);

				// Get home page.
				mHomePage = editBox.getText().toString().trim();

				// Notify listener.
				if (mListener != null) {
					// OK does not dismiss the dialog; the listener is expected to.
					mListener.onSetHomePage(this, mHomePage);
				}
			}
		} catch (OutOfMemoryError oe) {
			Stabilizer.getInstance().memoryError(oe, (BaseActivity) mContext);
		} catch (Throwable t) {
			Stabilizer.getInstance().fatalException(t, (Activity) mContext, R.string.base_activity_fatal_exception);
		}
	}

	/**
	 * Set the set home page dialog listener.
	 * 
	 * @param listener
	 *            Listener.
	 */
	public void setEditWebBrowserHomePageDialogListener(EditWebBrowserHomePageDialogListener listener) {
		mListener = listener;
	}
}
