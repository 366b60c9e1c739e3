/*
 * Sends a queue of HTTP requests one after another in a background AsyncTask and reports each
 * outcome. Callers chain addRequest() to queue DELETE, GET, POST or PUT requests, set a listener,
 * then call execute(). doInBackground wraps each response or error in a Result for
 * onAsyncConnectionResult, and the last Result reaches onAsyncConnectionComplete through
 * onPostExecute.
 */
package com.galtalor.obsidian.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.EventListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncConnection extends AsyncTask<HttpRequestBase, Void, AsyncConnection.Result> {
	
	private AsyncConnectionListener mAsyncConnectionListener = null;
	
	public ArrayList<HttpRequestBase> requests = new ArrayList<HttpRequestBase>();
	
	public int id = -1;
	
	/**
	 * Outcome of one request: index is its queue position, or -1 when the run stopped before any
	 * request; result holds an HttpResponse, a Throwable describing the failure, or a message
	 * String when the queue is null.
	 */
	public final class Result {
		public final int index;
        public final AsyncConnection connection;
        public final Object result;
        
		public Result(AsyncConnection connection, int index, Object result) {
			super();
			this.connection = connection;
			this.index = index;
			this.result = result;
		}
	}

	/**
	 * onAsyncConnectionResult is called from doInBackground, so on the worker thread;
	 * onAsyncConnectionComplete is called from onPostExecute on the UI thread.
	 */
	public interface AsyncConnectionListener extends EventListener {
		public void onAsyncConnectionComplete(Result result);
		
		public void onAsyncConnectionResult(Result result);
	}
	
	
	/**
	 * Copies the queue into an array and starts the task; from API 11 on, the thread pool executor
	 * lets several connections run in parallel instead of on the default serial executor. As with
	 * any AsyncTask, a second call throws.
	 */
	@SuppressLint("NewApi")
	public final AsyncConnection execute() {
		
		if(Build.VERSION.SDK_INT < 11) {
			execute(requests.toArray(new HttpRequestBase[requests.size()]));
		} else {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests.toArray(new HttpRequestBase[requests.size()]));
		}
		
	    
	    return this;
	}
	
	/**
	 * Matches the exact class name, so a subclass of one of the four types is rejected; a null
	 * class, an empty URL or an unsupported class is logged and queues nothing.
	 */
	public AsyncConnection addRequest(Class<? extends HttpRequestBase> requestClass, String url) {
		
		if(requests == null) {
			requests = new ArrayList<HttpRequestBase>();
		}
		
		if((requestClass == null) || (TextUtils.isEmpty(url))) {
			Util.logE("AsyncConnection.addRequest() :: requestClass or url can not be null or empty");
			return this;
		}
		
		String className = requestClass.getName();
		if(TextUtils.equals(className, HttpDelete.class.getName())) {
			requests.add(new HttpDelete(url));
		} else if (TextUtils.equals(className, HttpGet.class.getName())) {
			requests.add(new HttpGet(url));
		} else if (TextUtils.equals(className, HttpPost.class.getName())) {
			requests.add(new HttpPost(url));
		} else if (TextUtils.equals(className, HttpPut.class.getName())) {
			requests.add(new HttpPut(url));
		} else {
			Util.logE("AsyncConnection.addRequest() :: requestClass can be only "
					+ "{HttpDelete.class, HttpGet.class, HttpPost.class, HttpPut.class}");
		}
		
		return this;
	}
	
	/**
	 * Headers go only to a request this call added: with 2 queued and an unsupported class the
	 * size stays 2, so the earlier request keeps its own headers.
	 */
	public AsyncConnection addRequest(Class<? extends HttpRequestBase> requestClass, String url, Header [] headers) {
		
		int count = (requests == null) ? 0 : requests.size();
		addRequest(requestClass, url);
		
		if((headers != null) && (requests.size() > count)) {
			requests.get(requests.size() - 1).setHeaders(headers);
		}
		
		return this;
	}

	public AsyncConnection asyncConnectionListener(AsyncConnectionListener value) {
		mAsyncConnectionListener = value;

		return this;
	}

	@Override
	protected Result doInBackground(HttpRequestBase... request) {
		
		Result result = null;

		// A cancel() before the run drops the queue and reports an index -1 Throwable; AsyncTask
		// then skips onPostExecute for a cancelled task.
		if (isCancelled()) {
			requests = null;
			result = new Result(this, -1, new Throwable(
					"AsyncConnection.doInBackground() :: cancel() was called in advance. Aborting execution."));
			
			if (mAsyncConnectionListener != null) {
				mAsyncConnectionListener.onAsyncConnectionResult(result);
			}
			
			return result;
			
		}
		
		if (requests == null) {
			result = new Result(this, -1, "AsyncConnection.doInBackground() :: 'request' is null. Call addRequest() to add urls");
			if (mAsyncConnectionListener != null) {
				mAsyncConnectionListener.onAsyncConnectionResult(result);
			}
			return result;
		}
				
		// Each queued request is sent in turn; the last one's result is returned.
		int i = 0, size = requests.size();
		// An empty queue leaves result null, so onPostExecute passes null to the complete
		// callback.
		for (; i < size; i++) {
			try {
				HttpRequestBase r = requests.get(i);
				HttpResponse response;

				DefaultHttpClient client = new DefaultHttpClient();
				
				response = client.execute(r);
				
				if (!isCancelled()) {
					if (response != null) {
						result = new Result(this, i, response);
					} else {
						result = new Result(this, i, new Throwable(
										"AsyncConnection.doInBackground() :: returned result is null"));
					}
				} else {
					// Cancelled mid-run: the response is dropped and the connections are shut
					// down; later requests are still sent and each ends here too.
					client.getConnectionManager().shutdown();
					result = new Result(this, i, new Throwable(
							"AsyncConnection.doInBackground() :: Connection canceled by calling cancel() in advance"));
				}
			} catch (IllegalArgumentException e) {
				
				result = new Result(this, i, new Throwable("AsyncConnection.doInBackground() :: " + e.toString()));
				
			} catch (Throwable e) {
				
				result = new Result(this, i, new Throwable("AsyncConnection.doInBackground() :: " + e.toString()));
				
			}

			if (mAsyncConnectionListener != null) {
				mAsyncConnectionListener.onAsyncConnectionResult(result);
			}

		} 

		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		if (mAsyncConnectionListener != null) {
			mAsyncConnectionListener.onAsyncConnectionComplete(result);
		}
	}

}
