package com.galtalor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galtalor.framework.util.TwitterAuthorizationActivity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;

/** Plays the user's browser approving the Twitter authorization screen. */
public final class TwitterSignIn {
	private TwitterSignIn() {
	}

	/** Starts the screen the login intent names, approves its page without following the redirect, hands the callback to it and waits for it to finish. */
	public static TwitterAuthorizationActivity approve(Intent login) throws Exception {
		TwitterAuthorizationActivity auth = Robolectric.buildActivity(TwitterAuthorizationActivity.class, login).setup().get();
		WebView web = find((ViewGroup) auth.findViewById(android.R.id.content));
		// the screen pulls its request token on its own thread before it loads the page
		PanelStarter.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
		HttpGet approve = new HttpGet(shadowOf(web).getLastLoadedUrl());
		approve.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		String callback = new DefaultHttpClient().execute(approve).getFirstHeader("Location").getValue();
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		// and exchanges it for the access token on its own thread before it finishes
		PanelStarter.idleUntil(auth::isFinishing, 5000);
		return auth;
	}

	private static WebView find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
			if (child instanceof ViewGroup && find((ViewGroup) child) != null) return find((ViewGroup) child);
		}
		return null;
	}
}
