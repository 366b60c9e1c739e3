/*
 * Mutable holder for one request's settings: URL, method, headers to set, headers to add, HTTP
 * params and body. AsyncConnection.doInBackground reads these to build the request.
 */
package com.galtalor.framework.util.connection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

public class AsyncConnectionInfo {
	
	private String mUrl = null;
	private AsyncConnection.Methods mMethod = null;
	/**
	 * Appended after mHeadersToSet has replaced the request's headers.
	 */
	private Header[] mHeadersToAdd = null;
	private Header[] mHeadersToSet = null;
	private HttpParams mHttpParams = null;
	private HttpEntity mBody = null;
	
	/**
	 * Any argument may be null. doInBackground skips null headers, params and body, but a null
	 * method ends in an error result. The arrays and objects are stored by reference.
	 */
	public AsyncConnectionInfo(String url, AsyncConnection.Methods method, Header[] headersToAdd, Header[] headersToSet, HttpParams httpParams, HttpEntity body) {
		mUrl = url;
		mMethod = method;
		mHeadersToAdd = headersToAdd;
		mHeadersToSet = headersToSet;
		mHttpParams = httpParams;
		mBody = body;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setUrl(String value) {
		mUrl = value;
	}
	
	public AsyncConnection.Methods getMethod() {
		return mMethod;
	}
	
	public void setMethod(AsyncConnection.Methods method) {
		mMethod = method;
	}
	
	public Header[] getHeadersToAdd() {
		return mHeadersToAdd;
	}
	
	public void setHeadersToAdd(Header[] headers) {
		mHeadersToAdd = headers;
	}
	
	public Header[] getHeadersToSet() {
		return mHeadersToSet;
	}
	
	public void setHeadersToSet(Header[] headers) {
		mHeadersToSet = headers;
	}
	
	public HttpParams getHttpParams() {
		return mHttpParams;
	}
	
	public void setHttpParams(HttpParams params) {
		mHttpParams = params;
	}
	
	public HttpEntity getBody() {
		return mBody;
	}
	
	public void setBody(HttpEntity body) {
		mBody = body;
	}

}
