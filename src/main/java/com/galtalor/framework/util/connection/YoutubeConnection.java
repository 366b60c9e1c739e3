/*
 * Variant of XmlConnection that keeps its loading path but, in processResult, opens the response
 * stream and passes it to the listener. It names "feed" as the root, "entry" as each item, and
 * gives a Bundle mapping field names to element paths.
 */
package com.galtalor.framework.util.connection;

import android.os.Bundle;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.commons.io.IOUtils;

public class YoutubeConnection extends XmlConnection {

	public YoutubeConnection(Object data) {
		super(data);
	}
	
	@Override
	protected Object[] processResult(HttpResponse response) {
		Object[] result;
		HttpEntity entity = response.getEntity();
		
		if (entity != null) {
			InputStream instream = null;
			try {
				instream = entity.getContent();
				// Keys are the names the listener receives. Values use the root//element@attribute
				// form documented on XmlConnectionListener; for example, averageRating reads the
				// average attribute of the rating element.
				Bundle namespaces = new Bundle();
				
				namespaces.putString("id", "id");
				namespaces.putString("title", "title");
				namespaces.putString("lowQualityLink", "group//content[@type='video/3gpp',format=6]@url");
				namespaces.putString("highQualityLink", "group//content[@type='video/3gpp',format=1]@url");
				namespaces.putString("description", "group//description");
				namespaces.putString("thumbnail", "group//thumbnail@url");
				namespaces.putString("date", "published");
				namespaces.putString("updated", "updated");
				namespaces.putString("author", "author//name");
				namespaces.putString("authorUrl", "author//uri");
				namespaces.putString("keywords", "group//keywords");
				namespaces.putString("aspectRatio", "group//aspectRatio");
				namespaces.putString("duration", "group//duration@seconds");
				namespaces.putString("uploaded", "group//uploaded");
				namespaces.putString("videoId", "group//videoid");
				namespaces.putString("averageRating", "rating@average");
				namespaces.putString("maxRating", "rating@max");
				namespaces.putString("minRating", "rating@min");
				namespaces.putString("numRaters", "rating@numRaters");
				namespaces.putString("numLikes", "rating@numLikes");
				namespaces.putString("numDislikes", "rating@numDislikes");
				namespaces.putString("viewCount", "statistics@viewCount");
				namespaces.putString("favoriteCount", "statistics@favoriteCount");
				namespaces.putString("released", "firstReleased");
				namespaces.putString("rated", "group//rating");
				namespaces.putString("producer", "group//credit[@role='Producer']");
				namespaces.putString("writer", "group//credit[@role='Writer']");
				namespaces.putString("director", "group//credit[@role='Director']");
				namespaces.putString("actor", "group//credit[@role='Actor']");
				namespaces.putString("poster", "group//thumbnail[@name='poster']@url");
				
				// Runs on the background thread with the stream still open; the same stream is
				// then returned as index 1 of the result.
				mListener.onConnectionProcessResult(instream, "feed", "entry", namespaces);
				result = new Object[] {AsyncConnection.Status.result, instream};
			} catch (Exception e) {
				IOUtils.closeQuietly(instream);
				result = new Object[] {AsyncConnection.Status.error, e.toString(), e};
			}
		} else {
			// A response with no entity yields an error array whose third element is null.
			String errorTag = "YoutubeConnection.processResult() :: Returned remote data is null";
			result = new Object[] {AsyncConnection.Status.error, errorTag, null};
		}
		
		return result;
	}

}
