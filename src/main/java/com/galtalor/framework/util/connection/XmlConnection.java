package com.galtalor.framework.util.connection;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.util.Util;
import com.galtalor.obsidian.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.commons.io.IOUtils;

/**
 * Loads an XML feed from mData, which may be a URL string, a local file path, an XML resource id
 * (Integer), an XmlResourceParser or an InputStream. Local sources are wrapped in a synthetic
 * response so that every source goes through the same processResult.
 */
public class XmlConnection extends AsyncConnection {

	
	/**
	 * The interface responsible of returning the downloaded XML data to the corresponding parent activity
	 */
	protected XmlConnectionListener mListener = null;
	private Object mData = null;
	
	/**
	 * Null is accepted here but fails in doInBackground with a parse error.
	 */
	public XmlConnection(Object data) {
		mData = data;
	}
	
	/**
	 * Sets the instance of the {@link XmlConnectionListener}.
	 * 
	 * @param listener The instance of the {@link XmlConnectionListener}.
	 */
	public void setConnectionListener(XmlConnectionListener listener) {
		mListener = listener;
	}
	
	@Override
	protected Object[] doInBackground(AsyncConnectionInfo... params) {
		Object[] result;
		
		try {
			if (mData == null) {
				String error = "XmlConnection.doInBackground() :: mData can't be null";
				Util.logE(error);
				String errorMessage = MainActivity.getInstance().getString(R.string.main_error_parse);
				result = new Object[] {AsyncConnection.Status.error, errorMessage};
			} else {
				// This HTTP/1.0 200 response only carries the local entity; processResult never
				// reads its status line.
				ProtocolVersion protocol = new ProtocolVersion("HTTP", 1, 0);
				BasicHttpResponse response = new BasicHttpResponse(protocol, 200, "YEAH");
				HttpEntity body = null;
				
				if (mData instanceof String) {
					String data = mData.toString();
					
					if (TextUtils.isEmpty(data) == true) {
						String error = "XmlConnection.doInBackground() :: mData can't be an empty string";
						result = new Object[] {AsyncConnection.Status.error, error};
					} else {
						// Any string containing a scheme anywhere counts as remote. The request uses
						// the URL in params[0], or mData when the caller gave none.
						if (data.contains("http://") || data.contains("https://")) {
							if (params[0].getUrl() == null) params[0].setUrl(data);
							result = super.doInBackground(params);
						} else {
							File dataFile = new File(data);
							
							if (dataFile.exists() == false) {
								String error = "XmlConnection.doInBackground() :: mData='" + mData + "' Provided local path is not a valid file";
								Util.logE(error);
								String errorMessage = MainActivity.getInstance().getString(R.string.main_error_parse);
								result = new Object[] {AsyncConnection.Status.error, errorMessage};
							} else {
								// The file stream is handed to the entity and reaches the listener
								// through processResult.
								FileInputStream fileStream = new FileInputStream(dataFile);
								body = new InputStreamEntity(fileStream, dataFile.length());
								response.setEntity(body);
								result = processResult(response);
								if (AsyncConnection.Status.error.equals(result[0])) fileStream.close();
							}
						}
					}
				} else {
					// Any other type leaves body null, so processResult reports "Returned remote
					// data is null".
					if (mData instanceof Integer || mData instanceof XmlResourceParser) {
						if (mData instanceof Integer) {
							int id = Util.parseInteger(mData.toString());
							Resources resources = MainActivity.getInstance().getResources();
							// mData is overwritten with the parser so the cast below works for
							// both input kinds. An unknown id throws Resources.NotFoundException,
							// which the outer catch reports as a parse error.
							mData = resources.getXml(id);
							
							if (mData == null) {
								String error = "XmlConnection.doInBackground() :: mData='" + id + "' Provided XML ID does not point to a valid XML resource";
								Util.logE(error);
								String errorMessage = MainActivity.getInstance().getString(R.string.main_error_parse);
								return new Object[] {AsyncConnection.Status.error, errorMessage};
							}
						}
						
						XmlUtil xml = new XmlUtil();
						// The whole resource is converted to a string in memory before it is
						// parsed.
						String data = xml.convertXmlResourceParserToString((XmlResourceParser) mData);
						
						if (TextUtils.isEmpty(data) == true) {
							String error = "XmlConnection.doInBackground() :: Provided [mData] is an empty string";
							Util.logE(error);
							String errorMessage = MainActivity.getInstance().getString(R.string.main_error_parse);
							result = new Object[] {AsyncConnection.Status.error, errorMessage};
							return result;
						}
						
						body = new StringEntity(data, "UTF-8");
					} else if (mData instanceof InputStream) {
						// A length of -1 marks the stream length as unknown.
						body = new InputStreamEntity((InputStream) mData, -1); 
					}
					
					response.setEntity(body);
					result = processResult(response);
				}
			}
		} catch (Exception exception) {
			// Reached by failures opening the file or converting the resource. Errors inside
			// processResult are caught there, and those on the remote path are caught by
			// AsyncConnection.
			Util.logE("XmlConnection.doInBackground() :: EXCEPTION:" + exception.toString());
			String errorMessage = MainActivity.getInstance().getString(R.string.main_error_parse);
			result = new Object[] {AsyncConnection.Status.error, errorMessage};
		}
		
		return result;
	}
	
	/**
	 * Runs on the background thread, so onConnectionProcessResult does too. The same stream is
	 * also returned in the result. The listener is not null-checked here; without one, the
	 * NullPointerException is returned as an error.
	 */
	@Override
	protected Object[] processResult(HttpResponse response) {
		Object[] result;
		HttpEntity entity = response.getEntity();
		
		if (entity != null) {
			InputStream instream = null;
			try {
				instream = entity.getContent();
				// Keys are data names. Values are paths in the root//element@attribute form, so
				// averageRating reads the average attribute of rating.
				Bundle namespaces = new Bundle();
				
				namespaces.putString("id", "id");
				namespaces.putString("title", "title");
				namespaces.putString("iconId", "iconId");
				namespaces.putString("path", "path");
				namespaces.putString("className", "className");
				namespaces.putString("packageName", "packageName");
				namespaces.putString("type", "type");
				namespaces.putString("stackId", "stackId");
				namespaces.putString("poster", "poster");
				namespaces.putString("averageRating", "rating@average");
				namespaces.putString("shortcutId", "shortcutId");
				namespaces.putString("shortcutClassName", "shortcutClassName");
				
				// "feed" is the root element and each "entry" is one item.
				mListener.onConnectionProcessResult(instream, "feed", "entry", namespaces);
				result = new Object[] {AsyncConnection.Status.result, instream};
			} catch (Exception e) {
				IOUtils.closeQuietly(instream);
				result = new Object[] {AsyncConnection.Status.error, e.toString(), e};
			}
		} else {
			String errorTag = "FeaturedFeedConnection.processResult() :: Returned remote data is null";
			result = new Object[] {AsyncConnection.Status.error, errorTag, null};
		}
		
		return result;
	}

	@Override
	protected void onProgressUpdate(Object... params) {
		// Progress is published only by the remote-URL path in AsyncConnection. Local sources
		// never report loading.
		if (mListener != null) {
			mListener.onConnectionProgressUpdate(params);
		}
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if (mListener != null) {
			mListener.onConnectionPostExecute(result);
		}
	}
	
	/**
	 * Provides the structure for communication between activities and the connection that is downloading data for the activity.
	 * This interface is useful into separating the logic between the connection and the activity.
	 */
	public interface XmlConnectionListener {
		/**
		 * Called to hand the remote server result to the parent activity.
		 * 
		 * @param instream The remote server response as an InputStream.
		 * @param headerElement The root XML element. If NULL is the value passed then this XML document does NOT contain a header.
		 * @param entryElement The root child element. If NULL is the value passed then this XML document does NOT contain an entry.
		 * @param namespaces The XML document namespaces, keyed by the data name. If no namespaces are defined then NULL is the value passed.
		 * The accepted formats are <b>root//element@attribute</b> (e.i., rating@average, author//name).
		 */
		void onConnectionProcessResult(InputStream instream, String headerElement, String entryElement, Bundle namespaces);
		
		/**
		 * Called after doInBackground has finished its execution.
		 * 
		 * @param result The result of the <b>doInBackground()</b> method. The 1st element is the {@link AsyncConnection.Status}.
		 */
		void onConnectionPostExecute(Object[] result);

		/**
		 * Called with the progress values published from within the <b>doInBackground()</b> method.
		 * 
		 * @param result The published progress values.
		 */
		void onConnectionProgressUpdate(Object... result);
	}
}
