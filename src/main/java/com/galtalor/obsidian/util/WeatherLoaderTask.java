/*
 * Fetches weather data for the device's last known location on a background thread and passes each
 * parsed item to a WeatherLoaderListener. doInBackground builds the request URL from the location,
 * runs an HTTP GET with DefaultHttpClient and hands the response stream to XmlUtil.getFeed with
 * the node names given at construction; XmlUtil reports items through onFeedItem, which forwards
 * each Bundle to the listener. The listener must be set through weatherLoaderListener before the
 * task runs, or nothing is fetched.
 */
package com.galtalor.obsidian.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.obsidian.xmlobjects.ClayObject;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeatherLoaderTask extends AsyncTask<Void, Void, Void> implements XmlUtil.OnFeedItemListener {

	private final Context 		mContext;
	private WeatherLoaderListener mListener = null;
	private HttpMessage 		mConnection = null;
	private DefaultHttpClient 	mClient = null;
	private XmlUtil 			mXmlUtil = null;
	private String 				mUrl = ""; 
	private String 				mParentNodeName;
	private String 				mNodeName;
	private ClayObject mParent;

	public interface WeatherLoaderListener {
		public void onWeatherLoaded(Bundle data);
	}

	/**
	 * Construct asynchronous task for reading weather data.<br>
	 * Call execute() to start the task.
	 * @param context
	 * @param parentNodeName
	 * @param nodeName
	 */
	public WeatherLoaderTask(Context context, String parentNodeName, String nodeName) {

		mContext 			= context;
		mParentNodeName 	= parentNodeName;
		mNodeName 			= nodeName;

		mXmlUtil = new XmlUtil();
		mXmlUtil.setOnFeedItemListener(this);
	}

	/**
	 * @param bundle
	 * 	Contains weather data fields
	 */
	@Override
	public void onFeedItem(XmlUtil xmlUtilInstance, Bundle bundle) {

		if(mListener!= null){
			try { 
				// Listener exceptions are logged here so they do not escape back into the XmlUtil
				// parse.
				if(mListener!=null) mListener.onWeatherLoaded(bundle);
			} catch (Exception e) { 
				Util.logE("WeatherLoaderTask.onFeedItem() :: Failed to create intent "+" :: EXCEPTION: "+e.toString());
			}
		}
	}

	public void weatherLoaderListener(WeatherLoaderListener listener)
	{
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {

		mUrl = getUrlFromDeviceLocation();

		// TextUtils.isEmpty also covers the null URL returned when no location is known; in that
		// case the listener never hears back.
		if(mListener != null && !TextUtils.isEmpty(mUrl) && !isCancelled()){

			// The listener must also be a ClayObject; this cast sits outside the try, so any other
			// listener type throws ClassCastException out of doInBackground.
			mParent = (ClayObject)mListener;
			if (mParent !=null) {

				InputStream is = null;
				try {

					mConnection = new HttpGet(mUrl);
					mClient = new DefaultHttpClient();
					HttpResponse response = mClient.execute((HttpUriRequest)mConnection);

					// If cancelled during the request, the client is shut down and cleared right
					// away so the finally block does not shut it down a second time.
					if (!isCancelled())
					{
						HttpEntity entity = response.getEntity();
						if (entity==null) { Util.logPM("Returned remote data is null"); }
						else {
							is = entity.getContent(); // open content stream
							final Bundle bundle = new Bundle();
							// The request bundle pairs each output key with the lookup string
							// passed to getFeed for it.
							bundle.putString(XmlUtil.FeedItemData.thumbnails.getName(), "icon@data");
							bundle.putString("title", "condition@data");
							bundle.putString("temperatureF", "temp_f@data");
							bundle.putString("temperatureC", "temp_c@data");
							mXmlUtil.getFeed(is, mParentNodeName, mNodeName, bundle);
						}
					} else { mClient.getConnectionManager().shutdown(); mClient = null; }

				} catch (Throwable t) { Util.logE(t.getMessage()); }
				finally {
					if (is != null) { try { is.close(); } catch (Exception e) { Util.logE(e.toString()); } }
					// Shutting down the connection manager releases the client's connections
					// whether parsing succeeded or failed.
					if (mClient != null) mClient.getConnectionManager().shutdown();
				}
			}
		}

		return null;
	}

	private String getUrlFromDeviceLocation() {

		final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Both providers give last known fixes, so the position may be stale; null from both leads
		// to a null URL.
		Location location = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER); // wifi or cell

		if(location==null){
			location = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER); // satellite location
		}
		String url = null;

		if (location != null)
		{
			// Degrees are scaled to millionths and truncated toward zero: latitude 51.5 becomes
			// "51500000", and -0.1234567 becomes "-123456".
			String lat = ((long) (location.getLatitude() * 1000000))+"";

			String lng = ((long) (location.getLongitude() * 1000000))+"";

			url = ("http://www.google.com/ig/api?weather=,,," + lat + "," + lng);

		} 
		return url;
	}
}
