/*
 * Fetches a response through AsyncConnection and hands its content to a listener, which parses it
 * as a feed of entries. processResult opens the entity stream and builds a Bundle mapping output
 * field names to paths inside each entry. It then passes the stream, the root tag "feed" and the
 * child tag "entry" to onYoutubeConnectionProcessResult. Progress and completion calls are
 * forwarded unchanged to the same listener, so setYoutubeConnectionListener must be called before
 * the connection runs. Each result is an array whose first element is a Status: result followed by
 * the stream, or error followed by a message and the exception or null.
 */
package com.galtalor.apps.youtube;

import android.os.Bundle;

import com.galtalor.framework.util.AsyncConnection;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.commons.io.IOUtils;

public class YoutubeConnection extends AsyncConnection {

	//-------------------------------------------------------------------------
	// ATTRIBUTES
	//-------------------------------------------------------------------------
	private YoutubeConnectionListener mListener = null;

	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------
	public void setYoutubeConnectionListener(YoutubeConnectionListener listener) {
		// A later call replaces the earlier listener; the three forwarding calls below dereference
		// it without a null check.
		mListener = listener;
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		mListener.onYoutubeConnectionProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object[] result) {
		mListener.onYoutubeConnectionPostExecute(result);
	}

	@Override
	protected Object[] processResult(HttpResponse response) {
		Object[] result = null;
		
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream is = null;
			try {
				is = entity.getContent();
				// Each key is a field name the listener should produce, and each value is the path
				// inside an entry from which that field is read.
				Bundle keys = new Bundle();
				keys.putString("id", "id");
				keys.putString("title", "title");
				keys.putString("lowQualityLink", "group//content[@type='video/3gpp',format=6]@url");
				keys.putString("highQualityLink", "group//content[@type='video/3gpp',format=1]@url");
				keys.putString("description", "group//description");
				keys.putString("thumbnail", "group//thumbnail@url");
				keys.putString("date", "published");
				keys.putString("updated", "updated");
				keys.putString("author", "author//name");
				keys.putString("authorUrl", "author//uri");
				keys.putString("keywords", "group//keywords");
				keys.putString("aspectRatio", "group//aspectRatio");
				keys.putString("duration", "group//duration@seconds");
				keys.putString("uploaded", "group//uploaded");
				keys.putString("videoId", "group//videoid");
				keys.putString("averageRating", "rating@average");
				keys.putString("maxRating", "rating@max");
				keys.putString("minRating", "rating@min");
				keys.putString("numRaters", "rating@numRaters");
				keys.putString("numLikes", "rating@numLikes");
				keys.putString("numDislikes", "rating@numDislikes");
				keys.putString("viewCount", "statistics@viewCount");
				keys.putString("favoriteCount", "statistics@favoriteCount");
				keys.putString("released", "firstReleased");
				keys.putString("rated", "group//rating");
				keys.putString("producer", "group//credit[@role='Producer']");
				keys.putString("writer", "group//credit[@role='Writer']");
				keys.putString("director", "group//credit[@role='Director']");
				keys.putString("actor", "group//credit[@role='Actor']");
				keys.putString("poster", "group//thumbnail[@name='poster']@url");
				// On success the stream is not closed here; it is returned as the second element
				// of the result.
				mListener.onYoutubeConnectionProcessResult(is, "feed", "entry", keys);
				result = new Object[] { Status.result, is };
			} catch (Exception e) {
				// Only the failure path closes the stream; closeQuietly also accepts null if
				// getContent itself threw.
				IOUtils.closeQuietly(is);
				result = new Object[] { Status.error, e.toString(), e };
			}
		} else {
			// A missing entity still yields the three-element error shape, with null in place of
			// an exception.
			result = new Object[] { Status.error, "YoutubeConnection.processResult() :: Returned remote data is null", null };
		}
		
		return result;
	}
	
	//-------------------------------------------------------------------------
	// INNER CLASSES
	//-------------------------------------------------------------------------
	public interface YoutubeConnectionListener {
		/**
		 * onYoutubeConnectionProcessResult receives the raw stream, the tag names and the
		 * field-to-path Bundle; the other two methods receive the values passed to this
		 * connection's progress and post-execute hooks.
		 */
		public void onYoutubeConnectionProgressUpdate(Object...values);
		public void onYoutubeConnectionPostExecute(Object[] result);
		public void onYoutubeConnectionProcessResult(InputStream is, String rootTag, String childTag, Bundle keys);
	}

}
