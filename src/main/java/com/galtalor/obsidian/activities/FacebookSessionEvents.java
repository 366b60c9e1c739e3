/*
 * A process-wide relay: static lists hold the registered listeners. Each on* method calls the
 * matching callback on every listener, in the order they were added, on the caller's thread.
 */
package com.galtalor.obsidian.activities;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands Facebook login and logout events to the registered listeners (FacebookLoginActivity and
 * FacebookProvider).
 */
public class FacebookSessionEvents {

	/**
	 * Copy-on-write lets a listener be added while events are being dispatched; that pass walks
	 * the old snapshot.
	 */
	private static CopyOnWriteArrayList<AuthListener> mAuthListeners = new CopyOnWriteArrayList<AuthListener>();
	private static CopyOnWriteArrayList<LogoutListener> mLogoutListeners = new CopyOnWriteArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		// Adding the same listener twice makes it hear each event twice.
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : mLogoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
