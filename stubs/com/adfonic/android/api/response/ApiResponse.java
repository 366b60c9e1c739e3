package com.adfonic.android.api.response;

/**
 * Stand-in for Adfonic's ApiResponse (an ad service is not rebuilt): it keeps the response text
 * but never holds an ad, so isError() is always true and the caller's own fallback runs.
 */
public class ApiResponse {
	private String mResponse;

	public void handleResponse(String response) {
		mResponse = response;
	}

	public boolean isError() {
		return true;
	}

	public String getDestinationUrl() {
		return null;
	}

	public String getAdContent() {
		return null;
	}
}
