package com.galtalor.framework.util.connection;

import android.os.Bundle;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.obsidian.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.commons.io.IOUtils;

/**
 * Fetches current-conditions weather XML for a WeatherConnectionListener. A missing listener is
 * tolerated in every callback: the response is still fetched but no one receives it.
 */
public class WeatherConnection extends AsyncConnection {
	
	protected WeatherConnectionListener mListener = null;
	
	/**
	 * Sets the instance of the {@link WeatherConnectionListener}.
	 * 
	 * @param listener The instance of the {@link WeatherConnectionListener}.
	 */
	public void setConnectionListener(WeatherConnectionListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onProgressUpdate(Object... params) {
		if (mListener != null) {
			mListener.onWeatherProgressUpdate(params);
		}
	}

	/**
	 * Runs on the background thread, so onWeatherProcessResult runs there too. The listener gets
	 * "weather" as the root and "current_conditions" as the entry element.
	 */
	@Override
	protected Object[] processResult(HttpResponse response) {
		Object[] result;
		HttpEntity entity = response.getEntity();
		
		if (entity != null) {
			InputStream instream = null;
			try {
				instream = entity.getContent();
				Bundle namespaces = new Bundle();
				
				// Each value reads the data attribute of the named element. The thumbnail key is
				// taken from XmlUtil.FeedItemData rather than written as a literal.
				namespaces.putString(XmlUtil.FeedItemData.thumbnails.getName(), "icon@data");
				namespaces.putString("title", "condition@data");
				namespaces.putString("temperatureF", "temp_f@data");
				namespaces.putString("temperatureC", "temp_c@data");
				
				if (mListener != null) {
					mListener.onWeatherProcessResult(instream, "weather", "current_conditions", namespaces);
				}
				
				// This is the same stream handed to the listener, so by onPostExecute it may
				// already be consumed.
				result = new Object[] {AsyncConnection.Status.result, instream};
			} catch (IllegalStateException e) {
				IOUtils.closeQuietly(instream);
				// All failures map to one localized message, with the exception kept as the third
				// element. MainActivity.getInstance() must be non-null.
				result = new Object[] {AsyncConnection.Status.error, MainActivity.getInstance().getString(R.string.main_error_no_remote_data), e};
			} catch (IOException e) {
				IOUtils.closeQuietly(instream);
				result = new Object[] {AsyncConnection.Status.error, MainActivity.getInstance().getString(R.string.main_error_no_remote_data), e};
			}
		} else {
			result = new Object[] {AsyncConnection.Status.error, MainActivity.getInstance().getString(R.string.main_error_no_remote_data), null};
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if (mListener != null) {
			mListener.onWeatherPostExecute(result);
		}
	}
	
	public interface WeatherConnectionListener {
		/**
		 * Called to hand the remote server result to the parent activity.
		 * 
		 * @param instream The remote server response as an InputStream.
		 * @param headerElement The root XML element.
		 * @param entryElement The root child element.
		 * @param namespaces The XML document namespaces, keyed by the data name. The accepted formats are <b>root//element@attribute</b>
		 * (e.i., icon@data, author//name).
		 */
		void onWeatherProcessResult(InputStream instream, String headerElement, String entryElement, Bundle namespaces);
		/**
		 * Called after doInBackground has finished its execution.
		 * 
		 * @param result The result of the <b>doInBackground()</b> method. The 1st element is the {@link AsyncConnection.Status}.
		 */
		void onWeatherPostExecute(Object[] result);

		/**
		 * Called with the progress values published from within the <b>doInBackground()</b> method.
		 * 
		 * @param result The published progress values.
		 */
		void onWeatherProgressUpdate(Object... result);
	}
}
