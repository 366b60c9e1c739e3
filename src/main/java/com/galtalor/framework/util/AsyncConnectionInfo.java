/*
 * Value holder describing one request for AsyncConnection: URL, method, two header arrays, HTTP
 * params and an optional body. Every field may be null; AsyncConnection skips absent headers,
 * params and body.
 */
package com.galtalor.framework.util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

//region AsyncConnectionInfo
public class AsyncConnectionInfo {
	//region Properties
	private String mUrl = null;
	/**
	 * Must be set before the task runs, because AsyncConnection switches on it and a null value
	 * ends in an error result.
	 */
	private AsyncConnection.Methods mMethod = null;
	/**
	 * Appended with addHeader, so a name may occur more than once.
	 */
	private Header[] mHeadersToAdd = null;
	/**
	 * Applied with setHeaders before the added headers, replacing earlier headers of the same
	 * name.
	 */
	private Header[] mHeadersToSet = null;
	private HttpParams mHttpParams = null;
	/**
	 * Attached only for post and put; get and delete ignore it.
	 */
	private HttpEntity mBody = null;

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public AsyncConnection.Methods getMethod() {
		return mMethod;
	}

	public void setMethod(AsyncConnection.Methods method) {
		this.mMethod = method;
	}

	public Header[] getHeadersToAdd() {
		return this.mHeadersToAdd;
	}

	public void setHeadersToAdd(Header[] headersToAdd) {
		this.mHeadersToAdd = headersToAdd;
	}

	public Header[] getHeadersToSet() {
		return this.mHeadersToSet;
	}

	public void setHeadersToSet(Header[] headersToSet) {
		this.mHeadersToSet = headersToSet;
	}

	public HttpParams getHttpParams() {
		return this.mHttpParams;
	}

	public void setHttpParams(HttpParams httpParams) {
		this.mHttpParams = httpParams;
	}

	public HttpEntity getBody() {
		return this.mBody;
	}

	public void setBody(HttpEntity body) {
		this.mBody = body;
	}
	//endregion

	//region AsyncConnectionInfo
	public AsyncConnectionInfo(
										String url										//url
										, AsyncConnection.Methods method									//method
										, Header[] addHeaders				//headers to add
										, Header[] headers					//headers
										, HttpParams httpParams				//http params
										, HttpEntity body)					//body
	{
		// Stores the arrays and objects by reference, so changing a passed header array afterwards
		// changes what the request sends.
		this.mUrl = url;
		this.mMethod = method;
		this.mHeadersToAdd = addHeaders;
		this.mHeadersToSet = headers;
		this.mHttpParams = httpParams;
		this.mBody = body;
	}
	// endregion
}
//endregion
