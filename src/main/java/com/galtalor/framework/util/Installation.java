package com.galtalor.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galtalor.R;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import org.apache.commons.io.IOUtils;

public class Installation
{
	// --------------------------------------------------------
	// Private member variables
	// --------------------------------------------------------
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Static, so the result is cached for the life of the process.
	 */
	private static boolean mIsFirst = false;
	private static boolean mHasChecked = false;

	/**
	 * Check whether this is the first run, creating the installation file if it does not exist yet
	 * 
	 * @param context Application context
	 * @return Whether or not this is the first run
	 */

	synchronized public static Boolean isFirstRun(Context context)
	{
		// After the first call, this returns the cached value. It stays true for the whole process
		// even though the file now exists.
		if(mHasChecked)
		{
			return mIsFirst;
		}
		else
		{
			// 
			// -- If a first time install create the installation file
			// ---------------------------------------------------
			//
			File installation = new File(context.getFilesDir(), INSTALLATION);

			try
			{
				// -- Don't continue checking if this fails
				mHasChecked = true;

				// -- Write the installation file as this will be the first time it is run
				if(!installation.exists())
				{
					// Set before writing. writeInstallationFile catches its own errors, so true is
					// returned even if the write failed.
					mIsFirst = true;
					writeInstallationFile(installation);
				}
			}
			catch(Exception e)
			{
				Util.logE("EXCEPTION: Installation :: isFirstRun - " + e.getMessage());
			}

			return mIsFirst;
		}
	}

	/**
	 * Get the version name from the string.xml file
	 * 
	 * @param context Application context
	 * @return A string that is the Version Name
	 */
	public static String getVersion(Context context)
	{
		String versionName = context.getResources().getString(R.string.app_svnversion);
		return versionName;
	}

	/**
	 * Assign A/B and report to flurry if date has rolled over
	 * 
	 * @param context Application context
	 */
	public static void reportAB(Context context)
	{
		try
		{
			Resources resources = context.getResources();
			String installationLastPingKey = resources.getString(R.string.installation_last_ping_date_key);
			String installationABKey = resources.getString(R.string.installation_AB_key);
			String valueAB = null;
			Date lastPingDate = null;

			// 
			// -- Get the Shared Preference
			// --------------------------------------------------------------
			//
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);

			if(preference != null)
			{

				// -- -1 when no ping date is stored
				long tempDate = preference.getLong(installationLastPingKey, -1);

				if(tempDate != -1)
				{
					lastPingDate = new Date(tempDate);
				}

				valueAB = preference.getString(installationABKey, null);
			}

			// 
			// -- Report
			// ----------------------------------------------------------------------
			//
			long currentTime = System.currentTimeMillis();
			Date currentDate = new Date(currentTime);

			// -- Check if its first time run or error handling
			if(lastPingDate == null || valueAB == null)
			{
				SharedPreferences.Editor editor = preference.edit();

				Random randomInt = new Random();
				// nextInt(2) returns 0 or 1, giving an even split between A and B.
				int generatedInt = randomInt.nextInt(2);

				if(generatedInt == 0)
				{
					valueAB = "A";
				}
				else
				{
					valueAB = "B";
				}

				editor.putString(installationABKey, valueAB);
				editor.putLong(installationLastPingKey, currentTime);
				editor.commit();
			}
			else
			{
				// -- Report if a day has rolled over
				if(currentDate.compareTo(lastPingDate) > 0)
				{
					// getDate() returns the day of the month in the default time zone.
					if(currentDate.getDate() != lastPingDate.getDate() || currentDate.getMonth() != lastPingDate.getMonth()
						|| currentDate.getYear() != lastPingDate.getYear())
					{
						HashMap<String, String> flurryParam = new HashMap<String, String>();
						flurryParam.put("Value", "" + valueAB);
						FlurryAgent.logEvent("AB Test", flurryParam, true);

						// -- Set the Shared Preference
						SharedPreferences.Editor editor = preference.edit();
						// The ping time changes only when an event is sent, so it records the last
						// report.
						editor.putLong(installationLastPingKey, currentTime);
						editor.commit();
					}

				}
			}

		}
		catch(Exception e)
		{
			Util.logE("EXCEPTION: Installation :: reportAB - " + e.getMessage());

		}

	}

	// --------------------------------------------------------
	// Privates
	// --------------------------------------------------------
	/**
	 * Read the contents of the installation file
	 * 
	 * @param installation The installation file
	 * @return The file contents, or null if it could not be read
	 */
	private static String readInstallationFile(File installation) throws IOException
	{
		String returnedID = null;

		try
		{
			RandomAccessFile randomAccessFile = new RandomAccessFile(installation, "r");
			byte[] fileBytes = new byte[(int)randomAccessFile.length()];
			randomAccessFile.readFully(fileBytes);
			randomAccessFile.close();
			returnedID = new String(fileBytes);
		}
		catch(Exception e)
		{
			Util.logE("EXCEPTION: Installation.readInstallationFilee - " + e.getMessage());
		}

		return returnedID;
	}

	/**
	 * Write a random UUID to the specified file
	 * 
	 * @param installation The installation file
	 * @throws IOException Exception while writing file
	 */
	private static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(installation);
			// isFirstRun checks only that the file exists, not what it contains.
			String installationABTest = UUID.randomUUID().toString();
			out.write(installationABTest.getBytes());
			out.close();
		}
		catch(Exception e)
		{
			// Errors are logged and swallowed, so callers never receive the declared IOException.
			Util.logE("EXCEPTION: Installation.writeInstallationFile - " + e.getMessage());
		}
		finally
		{
			IOUtils.closeQuietly(out);
		}
	}
}
