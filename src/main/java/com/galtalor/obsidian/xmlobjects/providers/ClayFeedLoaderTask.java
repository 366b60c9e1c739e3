package com.galtalor.obsidian.xmlobjects.providers;

import com.galtalor.obsidian.util.FeedLoaderTask;

import org.apache.http.Header;

/**
 * FeedLoaderTask that takes its provider after construction and sends request headers with a
 * remote feed. Each item reaches the provider's onProviderItemLoaded, then onFeedLoaded or
 * onFeedError ends the load.
 */
public class ClayFeedLoaderTask extends FeedLoaderTask {

	/**
	 * @param parentElementTag - the tag holding the items, or null
	 * @param nodeName - the tag of a single item, or null
	 * @param headers - headers sent with a remote request, or null
	 */
	public ClayFeedLoaderTask(String parentElementTag, String nodeName, Header[] headers) {
		super(null, null, parentElementTag, nodeName);
		mHeaders = headers;
	}

	public void setOnProviderListener(ClayFeedProvider provider) {
		mContext = provider.context();
		mActivity = provider.activity();
		setOnFeedLoadedListener(provider);
	}
}
