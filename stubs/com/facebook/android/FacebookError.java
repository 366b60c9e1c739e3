package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's FacebookError (a sign-in service is not rebuilt): an error the
 * stand-in reports for a failed request.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
