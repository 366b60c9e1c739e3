/*
 * Reads a Facebook session and a link from the static FacebookWallIntent.FacebookReadPostBridge
 * and closes at once if the session is missing or invalid. Otherwise it asks the user, in a yes/no
 * dialog, whether to open the link in a browser. Yes writes a true flag to the default preferences
 * and then launches an ACTION_VIEW intent for the link. Either button finishes the activity.
 */
package com.galtalor.obsidian.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.intents.FacebookWallIntent;
import com.facebook.android.Facebook;

public class FacebookReadPostActivity extends Activity
{
	private Facebook mFacebook   = null;

	private String mLink;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// Both values come from the bridge, so they must be set before this activity starts; a
		// null Facebook object only leads to an immediate finish.
		mFacebook = FacebookWallIntent.FacebookReadPostBridge.getFacebook();
		mLink = FacebookWallIntent.FacebookReadPostBridge.getPostId();

		if(mFacebook == null)
		{
			// No dialog and no result are set in this case; the activity just closes.
			finish();
		}
		else if (!mFacebook.isSessionValid())
		{
			finish();
		}
		else
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(getResources().getString(R.string.facebook_website_redirect_dialog_warning));
			alertbox.setPositiveButton(getResources().getString(R.string.main_yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Stores to ignore the next time
						SharedPreferences preferences =	PreferenceManager.getDefaultSharedPreferences(
								FacebookReadPostActivity.this);
						SharedPreferences.Editor editor = preferences.edit();
						// The flag is written before the view intent is started, so it is kept
						// even if startActivity throws because no app can handle the link; the
						// catch below only logs that failure.
						editor.putBoolean(getString(R.string.facebook_redirect_warning_key), true);
						editor.commit();

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(mLink));
						startActivity(intent);
					}
					catch(Throwable e)
					{
						Util.logE("FacebookReadPostActivity :: Exception : " + e.getMessage());
					}
					// This sits outside the try so the activity closes whether or not the link was
					// opened.
					finish();
				}
			});
			alertbox.setNegativeButton(getResources().getString(R.string.main_no), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					finish();
				}
			});
			alertbox.show();
		}
    }
}
