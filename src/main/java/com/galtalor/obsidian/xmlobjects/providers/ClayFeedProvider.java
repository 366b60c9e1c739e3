/*
 * Loads a provider's items from a feed: loadContent and refreshContent set the base state and then
 * start a FeedLoaderTask with this object as its listener. Each loaded item passes through
 * onProviderItemLoaded, which skips intentIds already listed and notes in mFreshItems that
 * something new arrived. onFeedLoaded then moves the state on from the one it finds and notifies
 * Providers and the content listener. With no remoteUrl, localAsset, localFile or localId param
 * set, isFolder reports true.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.FeedLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.intents.ProviderStateIntent;

public class ClayFeedProvider extends ClayProvider implements FeedLoaderTask.OnFeedLoadedListener {

	/**
	 * Set once an item not yet listed is added; refreshContent clears it, and refreshedTitle picks
	 * its text from it.
	 */
	private boolean mFreshItems = false;
	
	public ClayFeedProvider(Context context, ClayParams params,
			ConstructorVo ctorVo, Integer line) throws Exception {
		super(context, params, ctorVo, line);
	}
	
	public String remoteUrl() {
		String remoteUrl = stringParam("remoteUrl");
		
		// With useCountryCode set, the param is a format string: a value ending in "/%s/feed" gets
		// the result of Util.simCountryCode in place of %s.
		if(remoteUrl != null && booleanParam("useCountryCode")) {
			remoteUrl = String.format(remoteUrl,Util.simCountryCode(activity()));
		}
		
		return remoteUrl;
	}
	public void remoteUrl(String value) {
		stringParam("remoteUrl",value);
	}
	public int connectionMethod() {
		return intParam("connection");
	}
	public String localAsset() {
		return stringParam("localAsset");
	}
	public String localFile() {
		return stringParam("localFile");
	}
	public String localId() {
		return stringParam("localId");
	}
	

	@Override
	public void loadContent() {
		super.loadContent();
		doLoad();
	}
	
	@Override
	public void refreshContent() {
		// Cleared before the base call sets the refreshing state, so only items added by this
		// refresh count as fresh.
		mFreshItems = false;
		super.refreshContent();
		doLoad();
	}
	
	@Override
	public String refreshedTitle() {
		return mFreshItems ? activity().getResources().getString(R.string.stack_state_refresh_new) : activity().getResources().getString(R.string.stack_state_refresh_empty);
	}
	
	@Override
	public void refreshedState() {
		addStateIntent();
		
		final Runnable r = new Runnable() {
		        public void run() {
				    state("refresh");
		        }
		    };
		    
		// Shows the refreshed panel for 1.5 seconds on the activity's handler, then drops back to
		// the refresh state.
		activity().handler().postDelayed(r,1500);
	}
	
	@Override
	public void clearFilter() {
		super.clearFilter();
		// On the active stack the base call sets ready, which removes the state panel; refresh
		// then adds it back.
		state("refresh");
	}
	
	public boolean isFolder() {
		return ((remoteUrl() == null)
				&& (localAsset() == null)
				&& (localId() == null)
				&& (localFile() == null));
	}
	
	// OnFeedLoadedListener
	public void onFeedLoaded() {
		Util.logPM("ClayFeedProvider.onFeedLoaded : " + remoteUrl());
		
		// Maps the state in force when loading ends: remotelySearching to ready, refreshing to
		// refreshed, any other to refresh.
		if(TextUtils.equals(state(), "remotelySearching")) {
			state("ready");
		} else if(TextUtils.equals(state(), "refreshing")) {
			state("refreshed");
		} else {
			state("refresh");
		}
		
		final Providers providers = (Providers)apks().findFirst(Providers.class);
		if(providers != null) {
			providers.notifyComplete(this);
		}
		
		if(children().size() == 0) {
			state("empty");
		}
		
		if(mListener != null) {
			mListener.onContentChanged();
		}
		
	}
	public void onFeedError(String error) {
		Util.logE("ClayFeedProvider.onFeedError : " + error);
		state("error");
	}
	public void onFeedItemLoaded(FeedItemIntent intent, Bundle extras) {
		onProviderItemLoaded(intent, extras);
	}
	@Override
	public void onProviderItemLoaded(ClayObject item, Bundle extras) {
		final FeedItemIntent intent = (FeedItemIntent) item;
		
		// An item whose intentId is already listed is dropped; while remotely searching, new items
		// go into the filtered list, ahead of any trailing state intent.
		if(!feedContains(intent)) {
			mFreshItems = true;
			if(TextUtils.equals(state(), "remotelySearching")) {
				mFilteredChildren.add(getAddIndex(mFilteredChildren),intent);
			} else {
				children().add(getAddIndex(children()),intent);
			}
		}
	}
	
	protected boolean feedContains(FeedItemIntent intent) {
		boolean bContains = false;
		try {
			for(ClayObject o:children()) {
				// State intents are skipped; a child of any other non-feed type makes the cast
				// throw, and the empty catch then returns false.
				if(!(o instanceof ProviderStateIntent)) {
					FeedItemIntent fi = (FeedItemIntent)o;
					if(TextUtils.equals(intent.intentId(), fi.intentId())) {
						return true;
					}
				}
			}
		} catch (Throwable e) {
			
		}
		
		return bContains;
	}
	
	private void doLoad() {
		final FeedLoaderTask loader = new FeedLoaderTask(mContext,activity(),null,null);
		loader.setOnFeedLoadedListener(this);
		loader.execute();
	}
	

}
