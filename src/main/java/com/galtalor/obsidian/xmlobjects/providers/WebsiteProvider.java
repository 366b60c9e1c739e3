/*
 * Keeps a list of saved websites read from shared preferences and shown as WebsiteIntent children.
 * doLoad restores the children from instance state when it can. Otherwise it runs
 * WebsitesLoaderTask on a pool thread, which parses the stored string and hands the list to
 * onProviderLoaded or reports onProviderError. refreshContent refreshes each WebsiteIntent and
 * sets the "refreshed" state 1.5 seconds later. Touching the panel opens WebsitesActivity, whose
 * result clears the children and loads them again; no timer is involved.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.activities.WebsitesActivity;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.WebsiteIntent;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class WebsiteProvider	extends ClayProvider {
	
	//-------------------------------------------------------
    /**
     * @param context
     * @param clayParams
     * @throws Exception
     */
    public WebsiteProvider(Context context, ClayParams clayParams, ConstructorVo constructorVo, Integer line) throws Exception {
        super(context, clayParams, constructorVo, line); 
    }
		
	//-------------------------------------------------------
	//-------------------------------------------------------
	@Override
	public void loadContent() {
		super.loadContent();
		doLoad();
 	}

	//-------------------------------------------------------
	@Override
	public void refreshContent() {
		super.refreshContent();
		try {
			WebsiteIntent	website	= null;
			ClayObject		o		= null;
			
			// Children that are not WebsiteIntent are skipped.
			for (int i = 0; i < children().size(); i++) {
				o = children().get(i);
				if (o instanceof WebsiteIntent) {
					website = (WebsiteIntent) o;
					website.refresh();
				}
			}

			Runnable r = new Runnable() {
				@Override
				public void run() {
					state("refreshed");		
				}
			};
			
			// Only the state change is delayed; the child refreshes above have already been
			// requested.
			activity().handler().postDelayed(r, 1500L);
 		} catch (Throwable t) {
			Util.logE("WebsiteProvider.refreshContent :: Exception " + t.getMessage());
		}
	}

	//-------------------------------------------------------
	/**
	 * This is hit when a provider panel is touched. Provider type specific panels will be loaded here
	 */
	@Override
	public void touch() {
		try {
			Intent i = new Intent();
			i.setClass(activity(), WebsitesActivity.class);
			i.putExtra("id", id());
			// Opens WebsitesActivity with this provider's id as the "id" extra; the result returns
			// through activityForResult, which reloads.
			activity().startActivityForResult(i, 16309);
		} catch (Throwable t) {
 			Util.logE("WebsiteProvider.touch :: Exception : " + t.getMessage());
		}
	}
	
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#activityForResult(Intent)
	 */
	@Override
	public void activityForResult(Intent data) {
		// Clearing first makes the reload start from an empty child list.
		clearChildren();
		doLoad();
	}

	//-------------------------------------------------------
	/**
	 * @see Providers#touchState()
	 */
	@Override
	public void touchState() {
		// The base touch state applies only when there are no websites.
		if (children().size() == 0) {
			super.touchState();
		}
	}

	//-------------------------------------------------------
	/**
	 * @see Providers#touchTitle()
	 */
	@Override
	public String touchTitle() {
		return activity().getResources().getString(R.string.websites_customize_title);
	}
		
	//-------------------------------------------------------
	/**
	 * @see ClayProvider#refreshable()
	 */
	@Override
	public Boolean refreshable() {
		return new Boolean(true);
	}
	
	/**
	 * @see ClayProvider#customizable()
	 */
	@Override
	public Boolean customizable() {
		return new Boolean(true);
	}
	
	//-------------------------------------------------------
	@Override
	public void refreshedState() {
		state("touch");
	}
	
	// With nothing stored yet the stack offers its screen, as after a refresh.
	@Override
	public void emptyState() {
		state("touch");
	}
	
	//-------------------------------------------------------
	@Override
	public void onProviderLoaded(ArrayList<ClayObject> results) {
		super.onProviderLoaded(results);
		
		SharedPreferences 	settings	= PreferenceManager.getDefaultSharedPreferences(activity());

		// Without a stored websites key, loaded(false) is called after the base class has taken
		// the empty result list.
		if (!settings.contains(activity().getString(R.string.websites_key))) {
			loaded(false);
		}
	}
	
	//---------------------------------------------------
	private void doLoad() {
		// When the base class restores the children from instance state, no task is started.
		if (!loadFromInstanceState()) {
			WebsitesLoaderTask	task	= new WebsitesLoaderTask();
			task.setOnProviderListener(this);
			Util.executeOnThreadPool(task);
		}
	}
	
	//---------------------------------------------------
	/**
	 * Load websites from preferences
	 */
	private class WebsitesLoaderTask extends ClayProviderTask {
		//-------------------------------------------------------
		public WebsitesLoaderTask() {
			super();
		}
		
		//-------------------------------------------------------
		@Override
		protected Void doInBackground(Void... params) {
			// A cancelled task leaves mResults untouched and calls neither listener method.
			if (!isCancelled()) {
				mResults = new ArrayList<ClayObject>();
				mResults.clear();
				loadWebsites();
			}
			return null;
		}

		//-------------------------------------------------------
		private void loadWebsites() {
			WebsiteIntent	website			= null;
			try {
				// The listener is the provider set in doLoad; without one the method returns
				// before either callback.
				WebsiteProvider	provider	= (WebsiteProvider) this.mListener;
				
				if (provider == null) {
					return;
				}

				SharedPreferences 	pref	= PreferenceManager.getDefaultSharedPreferences(provider.activity());
				// A missing key reads as an empty string, which yields no websites.
				String 				data	= pref.getString(provider.activity().getString(R.string.websites_key), "");
				
				if (!TextUtils.isEmpty(data)) {
					String delim = provider.activity().getString(R.string.websites_delimiter);
					// String.split treats the delimiter resource as a regular expression.
					String[] parts = data.split(delim);
					
					//Format is title|link, each escaped with Util.escapeField
					for (int i = 0; i < parts.length; i++) {
	 					// StringTokenizer merges adjacent separators and ignores a leading one. So
	 					// "title||link" still gives two tokens, while "|link" gives one and is
	 					// skipped.
	 					StringTokenizer st = new StringTokenizer(parts[i], "|");
						
						// A record needs both title and link. A record with "title" alone is
						// skipped.
						if (st.countTokens() >= 2) {
							website = new WebsiteIntent(mContext, new ClayParams(), 
								new ConstructorVo(provider.activity(), provider.objectGraph(), provider.scene()), -1);
							// Only the first two tokens are read; any further tokens in a record
							// are ignored.
							website.title(Util.unescapeField(st.nextToken()));
							website.link(Util.unescapeField(st.nextToken()));
							// The link doubles as the intent id.
							website.intentId(website.link());
							mResults.add(website);
							website = null;
						}
					}
				}
			} catch (Throwable t) {
				// On error, onProviderLoaded is never called, so websites parsed before the
				// failure are not delivered.
				if (mListener != null) {
					mListener.onProviderError(t.getMessage());
				} 
				return;
			} 
			if (mListener != null) {
				mListener.onProviderLoaded(mResults);
			}
		}
	}
}
