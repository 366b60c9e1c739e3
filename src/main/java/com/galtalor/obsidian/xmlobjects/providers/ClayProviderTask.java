package com.galtalor.obsidian.xmlobjects.providers;

import android.os.AsyncTask;

import com.galtalor.obsidian.xmlobjects.ClayObject;

import java.util.ArrayList;

/**
 * Background load of a provider's children. Subclasses fill mResults in doInBackground and report
 * to mListener, the provider given to setOnProviderListener. Run through Util.executeOnThreadPool.
 */
public abstract class ClayProviderTask extends AsyncTask<Void, Void, Void> {

	protected ArrayList<ClayObject> mResults = null;
	protected ClayProvider mListener = null;

	public ClayProviderTask() {
		super();
	}

	public void setOnProviderListener(ClayProvider listener) {
		mListener = listener;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
