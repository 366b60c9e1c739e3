/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome as an Object[]
 * whose first element is a Status. doInBackground reads the request settings from the
 * AsyncConnectionInfo passed to execute, builds the matching request, applies headers, params and
 * body, and executes it with a new DefaultHttpClient. It then hands the response to processResult,
 * which subclasses override to read it. Thrown failures become error or memoryError arrays, with
 * user-facing text from getNetworkError. onProgressUpdate and onPostExecute are empty here, so
 * subclasses override them to deliver progress and results.
 */
package com.galtalor.framework.util.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * In every array built in this class, index 0 is a Status, index 1 is a message, the HttpResponse
 * or null, and index 2, when present, is the caught Throwable.
 */
public class AsyncConnection extends AsyncTask<AsyncConnectionInfo, Object, Object[]> {

	/**
	 * An enum specifying the type of connection method.
	 */
	public enum Methods {
		/** Represents an HTTP DELETE request. */
		delete,
		/** Represents an HTTP GET request. */
		get,
		/** Represents an HTTP POST request. */
		post,
		/** Represents an HTTP PUT request. */
		put
	}

	/**
	 * An enum specifying the type of progress status, this is passed in the progress values method.
	 */
	public enum Status {
		/** Represents an error progress status. */
		error,
		/** Represents a memory error progress status. */
		memoryError,
		/** Represents a results progress status. */
		result,
		/** Represents a loading progress status. */
		loading
	}

	/**
	 * Kept as HttpMessage so headers and params can be applied to any method type; it is later
	 * cast to HttpUriRequest to execute and to HttpEntityEnclosingRequest to attach a body.
	 */
	private HttpMessage mConnection = null;
	/**
	 * A new client is created on each run; this class shuts its connection manager down only on
	 * the cancelled path.
	 */
	private DefaultHttpClient mClient = null;
	/**
	 * Assigned from params[0] inside doInBackground, so getInfo returns null until the background
	 * work has read it.
	 */
	private AsyncConnectionInfo mInfo;
	
	public AsyncConnectionInfo getInfo() {
		return mInfo;
	}

	@Override
	protected Object[] doInBackground(AsyncConnectionInfo... params) {		
		Object[] result;
		// Cancellation is checked before params are read, so a task cancelled before it starts
		// never opens a connection.
		if (isCancelled()) {
			String errorMessage = "AsyncConnection.doInBackground() :: Connection canceled by user by calling cancel()"; 
			result = new Object[] {AsyncConnection.Status.error, errorMessage};
		} else {
			// Only the first AsyncConnectionInfo is used; any others passed to execute are
			// ignored.
			mInfo = params[0];
			if (mInfo == null) {
				String errorMessage = "AsyncConnection.doInBackground() :: You must pass AsyncConnectionInfo instance"; 
				result = new Object[] {AsyncConnection.Status.error, errorMessage};
			} else {
				try {
					// Delivered to onProgressUpdate on the UI thread before the request is built.
					publishProgress(AsyncConnection.Status.loading);
					
					String url = mInfo.getUrl();
					Methods method = mInfo.getMethod();
					HttpEntity body = mInfo.getBody();
					Header[] headersToAdd = mInfo.getHeadersToAdd();
					Header[] headersToSet = mInfo.getHeadersToSet();
					HttpParams httpParams = mInfo.getHttpParams();
					
					// A null method makes this switch throw NullPointerException, which the
					// Throwable catch turns into {error, null, exception} because getNetworkError
					// has no text for it.
					switch (method) {
						case delete:
							mConnection = new HttpDelete(url);
							break;
						case get:
							mConnection = new HttpGet(url);
							break;
						case post:
							mConnection = new HttpPost(url);
							break;
						case put:
							mConnection = new HttpPut(url);
							break;
						default:
							mConnection = new HttpGet(url);
							break;
					}
					// Set the connection headers
					if (headersToSet != null && headersToSet.length > 0) {
						mConnection.setHeaders(headersToSet);
					}
					if (headersToAdd != null && headersToAdd.length > 0) {
						for (Header headerToAdd : headersToAdd) {
							mConnection.addHeader(headerToAdd);
						}
					}
					// Set the connection params
					if (httpParams != null) {
						mConnection.setParams(httpParams);
					}
					// Set the connection body
					if (body != null && mConnection instanceof HttpEntityEnclosingRequest) {
						((HttpEntityEnclosingRequest)mConnection).setEntity(body);
					}
					// Start downloading
					mClient = new DefaultHttpClient();
					// Blocks until a response arrives; UnknownHostException,
					// ClientProtocolException and other IOExceptions fall through to the catch
					// blocks.
					HttpResponse response = mClient.execute((HttpUriRequest) mConnection);
					// Proceed with the result if the connection wasn't manually canceled
					if (!isCancelled()) {
						result = processResult(response);
					} else {
						HttpEntity responseEntity = response.getEntity();
						try {
							if (responseEntity != null) {
								responseEntity.consumeContent();
							}
						} finally {
							// The finally block shuts the client down even if consumeContent
							// throws; that exception then reaches the Throwable catch.
							mClient.getConnectionManager().shutdown();
						}
						mClient = null;
						String errorMessage = "AsyncConnection.doInBackground() :: Connection canceled by user by calling cancel()"; 
						result = new Object[] {AsyncConnection.Status.error, errorMessage};
					}
				} catch (OutOfMemoryError memory) {
					String errorMessage = getNetworkError(memory);
					result = new Object[] {AsyncConnection.Status.memoryError, errorMessage, memory};
				} catch (IllegalArgumentException urlException) {
					// A malformed URL makes the request constructor throw
					// IllegalArgumentException; this branch reports it with status result, a null
					// second element and the exception third.
					result = new Object[] {AsyncConnection.Status.result, null, urlException};
				} catch (Throwable exception) {
					String errorMessage = getNetworkError(exception);
					result = new Object[] {AsyncConnection.Status.error, errorMessage, exception};
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Object... params) {}
	
	/**
	 * Do NOT call this method directly. This method is called automatically by doInBackground() to process the result from
	 * the server response.
	 * 
	 * @param response The remote server response.
	 */
	protected synchronized Object[] processResult(HttpResponse response) {
		// Returns the response unread, so its entity stream is left open for whoever handles the
		// result.
		return new Object[] {AsyncConnection.Status.result, response};
	}

	@Override
	protected void onPostExecute(Object[] result) {}
	
	/**
	 * Maps a throwable to a localized message through the MainActivity singleton.
	 * UnknownHostException and ClientProtocolException are both IOExceptions, so they must be
	 * tested before the IOException branch.
	 */
	private String getNetworkError(Throwable error) {
		String errorMessage = null;
		MainActivity mainActivity = MainActivity.getInstance();
		
		if (error instanceof UnknownHostException) {
			// No active network gives network_down; an active and connected network gives
			// host_down; an active but unconnected network gives network_down.
			ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			
			if (activeNetwork == null) {
				errorMessage = mainActivity.getString(R.string.main_error_network_down);                            
			} else {
				if (connectivityManager.getActiveNetworkInfo().isConnected()) {
					errorMessage = mainActivity.getString(R.string.main_error_host_down);
				} else {
					errorMessage = mainActivity.getString(R.string.main_error_network_down);
				}
			}
		} else if (error instanceof ClientProtocolException) {
			errorMessage = mainActivity.getString(R.string.main_error_exception_client_protocol);
		} else if (error instanceof IllegalStateException) {
			errorMessage = mainActivity.getString(R.string.main_error_exception_illegal_state);
		} else if (error instanceof IOException) {
			errorMessage = mainActivity.getString(R.string.main_error_exception_io);
		} else if (error instanceof OutOfMemoryError) {
			errorMessage = mainActivity.getString(R.string.main_error_exception_out_of_memory);
		}
		
		// Null for any type not listed above, such as NullPointerException.
		return errorMessage;
	}
}
