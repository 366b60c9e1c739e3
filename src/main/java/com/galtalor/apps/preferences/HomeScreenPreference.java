/*
 * Lets the user pick the home screen from images of the panels in the desktop's home stack, shown
 * in a Gallery inside the preference dialog. Creating the dialog view loads shared preferences
 * first, because loading the gallery reads the stored home screen from them. Loading builds copies
 * of each panel's intent and cached bitmap, in reverse panel order, and preselects the stored
 * entry or else the default one. On a positive close, the activity id of the gallery's selected
 * item is persisted and the copied bitmaps are recycled.
 */
package com.galtalor.apps.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.gl.Panel;
import com.galtalor.framework.main.gl.Stack;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.util.Util;

import java.util.ArrayList;

/**
 * 
 * This class represents the Home Screen Preference for Claystone Apps.
 * 
 */
public class HomeScreenPreference extends DialogPreference {

	// Variables.
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Rebuilt each time the dialog view is created; closing the dialog reads its selected item.
	 */
	private Gallery mGallery = null;
	/**
	 * Copies of the home stack's panels, with their own bitmap copies; stays null when the home
	 * stack or its panel list is null.
	 */
	ArrayList<ClaystoneIntent> mList = null;
	/**
	 * Set by a tap on an item, then replaced on a positive close by the gallery's selected item.
	 */
	private String mPreferenceValue;

	/**
	 * 
	 * HomeScreenAdapter.
	 * 
	 */
	private class HomeScreenAdapter extends ArrayAdapter<ClaystoneIntent> {

		// Intent list.
		protected final ArrayList<ClaystoneIntent> mData;

		/**
		 * Constructor.
		 * 
		 * @param context
		 *            Application context.
		 * @param data
		 *            Data.
		 */
		public HomeScreenAdapter(Context context, ArrayList<ClaystoneIntent> data) {
			// Resource id 0 is enough because getView builds its own image views.
			super(context, 0, data);
			mData = data;
		}

		/**
		 * Get view.
		 * 
		 * @param position
		 *            Position.
		 * @param convertView
		 *            Convert view.
		 * @param parent
		 *            View group.
		 * @return Image view for the panel.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// No data means no view for any position.
			if (mData == null) {
				return null;
			}

			ImageView image = null;
			try {
				ClaystoneIntent intent = mData.get(position);

				// A fresh ImageView is made on every call; convertView is not reused.
				image = new ImageView(getContext());
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));

				// Set bitmap.
				if (intent.getBitmap() != null) {
					// Panels without a cached bitmap show an empty image view.
					image.setImageBitmap(intent.getBitmap());
				}

			} catch (Throwable t) {
				// Failures are only logged; the view built so far, possibly null, is still
				// returned.
				Util.logE("HomeScreenAdapter.getView :: Exception :" + t.getMessage());
			}

			return image;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Application context.
	 * @param attrs
	 *            Attributes.
	 */
	public HomeScreenPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the dialog view for Home Screen Preference.
	 * 
	 * @return Created View.
	 */
	@Override
	protected View onCreateDialogView() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.preference_gallery, null);

		// Obtain the interface objects.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Shared preferences must already be set here, because loadGallery reads the stored home
		// screen from them.
		mGallery = (Gallery) view.findViewById(R.id.gallery);

		// Load Gallery.
		loadGallery();

		// Listener to handle Click Event.
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ClaystoneIntent intent = (ClaystoneIntent) parent.getItemAtPosition(position);
				// A tap only records the value; nothing is persisted until the dialog closes.
				mPreferenceValue = intent.getActivityId();
			}
		});

		return view;
	}

	/**
	 * On Dialog Close.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A closed dialog with no selected gallery item changes nothing and keeps the bitmap
		// copies.
		if (positiveResult && mGallery.getSelectedItem() != null) {
			ClaystoneIntent selected = (ClaystoneIntent) mGallery.getSelectedItem();
			mPreferenceValue = selected.getActivityId();
			if (shouldPersist()) {
				persistString(mPreferenceValue);
			}
			notifyChanged();

			// Release bitmap from memory.
			for (ClaystoneIntent intent : mList) {
				Bitmap bitmap = intent.getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Load Gallery.
	 */
	private void loadGallery() {
		// Get default home screen
		String defaultHome = getContext().getString(R.string.home_key_preferences_default_value);
		// The stored home screen, or the default resource value when none is stored.
		String currentHomeScreen = mSharedPreferences.getString(getContext().getString(R.string.home_key_preferences_key), defaultHome);

		// A null home stack or panel list returns early, leaving the gallery without an adapter.
		Stack homeStack = MainActivity.getInstance().getDesktop().getHomeStack();
		if (homeStack == null) {
			return;
		}

		ArrayList<Panel> originalPanels = homeStack.getPanels();
		if (originalPanels == null) {
			return;
		}

		// Claim panels into array list.
		mList = new ArrayList<ClaystoneIntent>();
		// -1 means no match yet, for the default entry and for the stored one.
		int defaultIndex = -1;
		int index = -1;

		// Add a copy of the bitmap (to keep the parent table intact).
		for (int i = 0; i < originalPanels.size(); i++) {
			Panel panel = originalPanels.get(i);
			ClaystoneIntent intent = new ClaystoneIntent();
			intent.setClassName(panel.mIntent.getClassName());
			intent.setId(panel.mIntent.getId());

			if (panel.getCachedBitmap() != null) {
				Bitmap src = panel.getCachedBitmap();
				// The copy keeps the source's config and mutability, so recycling it later leaves
				// the panel's cache intact.
				Bitmap bitmap = src.copy(src.getConfig(), src.isMutable());
				intent.setBitmap(bitmap);
			}
			// Inserting at index 0 reverses the order: panels A, B, C appear in the gallery as C,
			// B, A.
			mList.add(0, intent);
		}

		for (int i = 0; i < mList.size(); i++) {
			ClaystoneIntent intent = mList.get(i);
			// If several items share an id, the last match in the reversed list wins.
			if (TextUtils.equals(intent.getActivityId(), currentHomeScreen)) {
				index = i;
			}
			if (TextUtils.equals(intent.getActivityId(), defaultHome)) {
				defaultIndex = i;
			}
		}

		// When the stored value matches nothing, the default's position is used; if that is
		// missing too, index stays -1.
		if (index == -1) {
			index = defaultIndex;
		}

		HomeScreenAdapter adapter = new HomeScreenAdapter(getContext(), mList);
		mGallery.setAdapter(adapter);
		mGallery.setSelection(index, true);
		mGallery.setSpacing(20);
	}
}
