package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service is not rebuilt). A session is
 * valid only with a token that this stand-in's own authorize dialog issued in this process. A
 * request answers with the JSON file that the run provides: the directory is the system property
 * "com.facebook.android.data", the file is named after the REST "method" parameter (or the graph
 * path, '/' as '_') plus ".json". A POST answers with a new id. Dialogs are plain AlertDialogs.
 */
public class Facebook {
	public static final String DATA_DIR_PROPERTY = "com.facebook.android.data";
	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;
	private static final Set<String> sIssuedTokens = Collections.synchronizedSet(new HashSet<String>());

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && sIssuedTokens.contains(mAccessToken)
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 32665, listener);
	}

	/** Asks in a dialog; "Log in" issues a token, "Cancel" reports onCancel. */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new AlertDialog.Builder(activity).setTitle("Facebook (stand-in)")
				.setMessage("Log in to " + mAppId + (permissions == null ? "" : " for " + TextUtils.join(", ", permissions)) + "?")
				.setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String token = UUID.randomUUID().toString();
						sIssuedTokens.add(token);
						setAccessToken(token);
						setAccessExpires(System.currentTimeMillis() + SESSION_MILLIS);
						Bundle values = new Bundle();
						values.putString("access_token", token);
						values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
						listener.onComplete(values);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).setCancelable(false).show();
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// The stand-in's authorize flow is a dialog, so no activity result belongs to it.
	}

	/** A dialog (e.g. "feed") with a message field; "Share" answers with a new post_id. */
	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		final EditText message = new EditText(context);
		new AlertDialog.Builder(context).setTitle("Facebook " + action + " (stand-in)").setView(message)
				.setPositiveButton("Share", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle values = new Bundle();
						values.putString("post_id", parameters.getString("to") + "_" + UUID.randomUUID());
						listener.onComplete(values);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).show();
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (!isSessionValid()) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
		}
		if ("POST".equals(httpMethod)) {
			return "{\"id\":\"" + UUID.randomUUID() + "\"}";
		}
		String name = parameters != null && parameters.getString("method") != null ? parameters.getString("method")
				: String.valueOf(graphPath).replace('/', '_');
		String dir = System.getProperty(DATA_DIR_PROPERTY);
		File file = new File(dir == null ? "." : dir, name + ".json");
		if (dir == null || !file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	String logout(Context context) {
		sIssuedTokens.remove(mAccessToken);
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}
}
