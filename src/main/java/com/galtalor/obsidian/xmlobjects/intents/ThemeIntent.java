package com.galtalor.obsidian.xmlobjects.intents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.util.StringTokenizer;

/**
 * A downloadable theme feed item. The current theme is stored in shared preferences as
 * "title|package|xml".
 */
public class ThemeIntent extends FeedItemIntent implements Parcelable
{
	// package name
	private String mPackageName;

	// xml name
	private String mXmlName = "claystone";

	// version
	private String mVersion;
	
	// flag indicating if apk has been installed
	private Boolean mInstalled = false;

    public ThemeIntent() {}

    public ThemeIntent(Context ctx,
			           ClayParams clayParams,
			           ConstructorVo ctorVo,
			           Integer parentId)
		throws Exception
	{
		super(ctx, clayParams, ctorVo, parentId);
	}

    // getters/setters
    public void installed(boolean value) { mInstalled = value; }
    /**
     * Returns null rather than false when not installed, so a non-null value means installed.
     * applyTheme relies on this null check.
     */
    public Boolean installed() { return mInstalled == true ? new Boolean(true) : (Boolean)null; }
	public String packageName() { return mPackageName; }
	public void packageName(String argPackageName) { mPackageName = argPackageName; }
	public String xmlName() { return mXmlName; }
	public void xmlName(String argXmlName) { mXmlName = argXmlName; }
	public String version() { return mVersion; }
	public void version(String argVersion) { mVersion = argVersion; }
	/**
	 * Same convention: true when this is the stored current theme, otherwise null.
	 */
	public Boolean current() {
		return isCurrentTheme() ? new Boolean(true) : (Boolean)null;
	}

	/**
	 * Open up a browser that will allow the user to download this feed item
	 */
	public void download()
	{
		// launch browser for this theme link
		if(link() != null && link().length() != 0) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link()));
				activity().startActivity(intent);
			}
			catch(Throwable th) {
				Util.logE("ThemeIntent.download :: Exception : " + th.getMessage());
			}
		}
	}

	/**
	 * Identifies the type of this intent
	 */
	@Override
	public int intentType() {
		return 23;
	}

	/**
	 * Given this type of feed item, this method will answer how the image
	 * associated with this feed item is to be populated. In this case an
	 * image coming from a remote server
	 */
	@Override
	public ImageLoaderTask.ImageType imageType() {
		return ImageLoaderTask.ImageType.remoteImage;
	}

	/**
	 * Apply the selected theme
	 */
	public void applyTheme() {
		// Does nothing unless the theme is installed.
		if(installed() != null) {
			try {
				// check if this is already the current theme
				if(isCurrentTheme())
				{
					// run on ui thread
					activity().runOnUiThread(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(
								activity().getApplicationContext(),
								    R.string.pref_theme_current, Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});
				}
				else
				{
					// store the new theme and restart the whole framework
					SharedPreferences.Editor ed =
						PreferenceManager.getDefaultSharedPreferences(activity()).edit();

					// Example stored value: "Dark|com.example.dark|claystone". isCurrentTheme
					// splits on '|', so a '|' inside the title or package would shift the fields.
					ed.putString(activity().getString(R.string.current_theme_key),
						         title() + "|" + packageName() + "|" + xmlName());

                    // commit() writes synchronously, so the new value is persisted before
                    // restartAndWarn runs.
                    ed.commit();

                    restartAndWarn();
				}

			} catch(Throwable th) {
				Util.logE("ThemeIntent.applyTheme :: Exception : " + th.getMessage());
			}
		}
	}

	/**
     * This method generates a human friendly version of this object 
	 */
	@Override
    public String toString()
    {
        String output = "ThemeIntent :: ";

        output += title() + "\n";
        output += "                 " + packageName() + "\n";
        output += "                 " + xmlName() + ".xml\n";
        output += "                 " + version() + "\n";
        output += "                 " + imageLink() + "\n";
        output += "                 " + link() + "\n";
        output += "                 " + description() + "\n";
        output += "                 " + "installed:" + installed() + "\n";

        return output;
    }

    private boolean isCurrentTheme()
	{
		String key = activity().getString(R.string.current_theme_key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity());
		String val = prefs.getString(key, null);
		if(TextUtils.isEmpty(val))
		{
			return false; // no current theme set
		}
		else
		{
			// At least two tokens are required; fewer make nextToken throw NoSuchElementException.
			// StringTokenizer skips empty fields, so "a||b" yields only a and b.
			StringTokenizer tokenizer = new StringTokenizer(val, "|");
			String theme = tokenizer.nextToken(); // get the first token (theme name)
			String packageName = tokenizer.nextToken(); // get the second token (package name)

			// get the xml name (if any), stored values without one use the default
			String xmlName = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : "claystone";
			
			return ( TextUtils.equals(theme, title()) && 
					 TextUtils.equals(packageName, packageName()) &&
					 TextUtils.equals(xmlName, xmlName()) );
		}	
	}

	/**
	 * Required to be able to write/read this clay object to a parcel.
	 * Parcels are basically Android buffers
	 */
	@Override
	public int describeContents() { return 0; }

	/**
	 * The write order must match createFromParcel exactly.
	 */
	@Override
    public void writeToParcel(Parcel out, int flags)
    {
        try {
            out.writeString(title());
            out.writeString(intentId());
            out.writeString(date());
            out.writeString(imageLink());
            out.writeString(link());
            out.writeString(description());
            // installed is written as byte 1 or 0, and only 1 reads back as true.
            out.writeByte((byte)(installed() != null && installed().booleanValue() ? 1 : 0));
            out.writeString(packageName());
            out.writeString(version());
            out.writeString(xmlName());
        }
        catch(Throwable th) {
            Util.logE("ThemeIntent.writeToParcel - Exception :: " + th.getMessage());
        }
    }

	/**
	 * Implementation of the Creator interface to be able to re-create this
	 * object from a Parcel (a buffer)
	 */
	public static final Parcelable.Creator<ThemeIntent> CREATOR
						= new Parcelable.Creator<ThemeIntent>()
	{       

		public ThemeIntent createFromParcel(Parcel in)
		{
			ThemeIntent mClayLink = new ThemeIntent();

			try {
	            mClayLink.title(in.readString());
	            mClayLink.intentId(in.readString());
	            mClayLink.date(in.readString());
	            mClayLink.imageLink(in.readString());
	            mClayLink.link(in.readString());
	            mClayLink.description(in.readString());
	            mClayLink.installed(in.readByte() == 1 ? true : false);
	            mClayLink.packageName(in.readString());
	            mClayLink.version(in.readString());
	            mClayLink.xmlName(in.readString());
			}
	        catch(Throwable th) {
	            Util.logE("ThemeIntent.createFromParcel - Exception :: " + th.getMessage());
	        }

			return mClayLink;
		}

		public ThemeIntent[] newArray(int size) {
			return new ThemeIntent[size];
		}
	};
}
