package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's DialogError: an error from one of the stand-in's dialogs.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
