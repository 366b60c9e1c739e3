/*
 * Variant of XmlConnection that keeps its loading path but passes the whole response stream to the
 * listener with null root, entry and namespaces, so the listener parses it with no field map. If
 * the stream cannot be opened, it is closed and an error array carrying the exception text is
 * returned.
 */
package com.galtalor.framework.util.connection;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.commons.io.IOUtils;

public class FeedConnection extends XmlConnection {

	public FeedConnection(Object data) {
		super(data);
	}
	
	@Override
	protected Object[] processResult(HttpResponse response) {
		String tag = "ShowFeedActivity.XmlPullConnection.processResult() :: ";
		Object[] result;
		HttpEntity entity = response.getEntity();
		
		if (entity == null) {
			tag += "Returned remote data is null";
			result = new Object[] {AsyncConnection.Status.error, tag, null};
		} else {
			InputStream instream = null;
			try {
				instream = entity.getContent();
				// Called on the background thread while the stream is open; the same stream is
				// then returned as index 1.
				mListener.onConnectionProcessResult(instream, null, null, null);
				result = new Object[] {AsyncConnection.Status.result, instream};
			} catch (IllegalStateException e) {
				IOUtils.closeQuietly(instream);
				result = new Object[] {AsyncConnection.Status.error, e.toString(), e};
			} catch (IOException e) {
				IOUtils.closeQuietly(instream);
				result = new Object[] {AsyncConnection.Status.error, e.toString(), e};
			}
		}
		
		return result;
	}
}
