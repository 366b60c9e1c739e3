package com.galtalor.framework.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

/** Util - Utilities functions class. */
public class Util 
{
	public final static String CLAYSTONE_ANALYTICS_ID = "UA-00000000-0";
	public final static String FLURRY_KEY = "YOUR_FLURRY_KEY";

	/** If in debug mode, enter verbose messages to the log file. */
	public static boolean debuggable = false;

	/**
	 * Like every helper below except logGL, this writes only while debuggable is true.
	 */
	public static void logE(String log)
	{
		if( debuggable )
			Log.e("CLAYSTONE", log);
	}
	
	/**
	 * Logs the message and then one line per stack frame, indenting every frame after the first by
	 * four spaces. A null throwable logs a note instead.
	 */
	public static void logE(Throwable t, String msg)
	{
		if( debuggable )
		{
			Log.e("CLAYSTONE", msg); // Log passed in message.
			
			if(t != null)
			{
				StackTraceElement steArray[] = t.getStackTrace(); // Get stack trace.
				for( int i = 0; i < steArray.length; ++i )
				{
					// Indent messages after the first one.
					Log.e("CLAYSTONE", ((i > 0 ? "    " : "") + steArray[i].toString()));
				}
			}
			else
			{
				Log.e("CLAYSTONE", "    Throwable is null.");
			}
		}
	}
	
	// Just a common place for app wide logging.
	public static void log(String msg)
	{
		if(debuggable)
			Log.d("CLAYSTONE", msg);
	}
	
	public static void logSEQ(String msg)
	{
		if( debuggable )
			Log.d("SEQUENCING", msg);
	}
	
	public static void logMEM(String msg)
	{
		if( debuggable )
			Log.d("MEMORY", msg);
	}
	
	public static void logMEME(String msg)
	{
		if( debuggable )
			Log.e("MEMORY", msg);
	}

	public static void logSEQE(String msg)
	{
		if( debuggable )
			Log.e("SEQUENCING", msg);
	}
	
	public static void logIM(String msg)
	{
		if( debuggable )
			Log.d("INPUT_MANAGER", msg);
	}
	
	public static void logIME(String msg)
	{
		if( debuggable )
			Log.e("INPUT_MANAGER", msg);
	}
	
	/**
	 * Same layout as logE(Throwable, String), but under the "INPUT_MANAGER" tag.
	 */
	public static void logIME(Throwable t, String msg)
	{
		if( debuggable )
		{
			Log.e("INPUT_MANAGER", msg); // Log passed in message.
			
			if(t != null)
			{
				StackTraceElement steArray[] = t.getStackTrace(); // Get stack trace.
				for( int i = 0; i < steArray.length; ++i )
				{
					// Indent messages after the first one.
					Log.e("INPUT_MANAGER", ((i > 0 ? "    " : "") + steArray[i].toString()));
				}
			}
			else
			{
				Log.e("INPUT_MANAGER", "    Throwable is null.");
			}
		}
	}
	
	public static void logDD(String msg)
	{
		if( debuggable )
			Log.d("DEV_A", msg);
	}
	
	public static void logPM(String msg)
	{
		if( debuggable )
			Log.d("DEV_B", msg);
	}
	
	public static void logLN(String msg)
	{
		if( debuggable )
			Log.d("DEV_C", msg);
	}
	
	public static void logDG(String msg)
	{
		if( debuggable )
			Log.d("DEV_D", msg);
	}
	
	public static void logTHM(String msg)
	{
		if( debuggable )
			Log.d("THEMES", msg);
	}
	
	public static void logCL(String msg)
	{
		if( debuggable )
			Log.d("DEV_E", msg);
	}

    /**
     * Unlike the helpers above, logGL ignores debuggable and always writes to the log. This
     * overload uses the "GL" tag.
     */
    public static void logGL(GL10 gl, String location)
    {
        logGL("GL", gl, location);
    }

	/** Verbose logging of glGeterror. */
	public static void logGL(String tag, GL10 gl, String location)
    { 
        // Sanity check.
        if( gl == null || tag == null || location == null )
        {
            // A null argument is reported under "CLAYSTONE" whatever tag was given, and no GL call
            // is made.
            Log.d("CLAYSTONE", "Util.logGL(" + tag + ", " + gl + ", " + location + ") - a parameter is null.");
            return;
        }

        // Get the last error.
        int glError = gl.glGetError();

        // glGetError returns and clears a single error flag, so each call reports at most one
        // pending error. GL_NO_ERROR is logged at debug level and everything else at error level.
        switch( glError )
        {
            case GL10.GL_NO_ERROR:

                Log.d(tag, "GLError: GL10.GL_NO_ERROR :: " + location);
                break;

            case GL10.GL_INVALID_ENUM:

                Log.e(tag, "GLError: GL10.GL_INVALID_ENUM :: " + location);
                break;

            case GL10.GL_INVALID_OPERATION:

                Log.e(tag, "GLError: GL10.GL10.GL_INVALID_OPERATION :: " + location);
                break;

            case GL10.GL_STACK_OVERFLOW:

                Log.e(tag, "GLError: GL10.GL_STACK_OVERFLOW :: " + location);
                break;

            case GL10.GL_STACK_UNDERFLOW:

                Log.e(tag, "GLError: GL10.GL_STACK_UNDERFLOW :: " + location);
                break;

            case GL10.GL_OUT_OF_MEMORY:

                Log.e(tag, "GLError: GL10.GL_OUT_OF_MEMORY :: " + location);
                break;

            // Codes without a case of their own are logged with their numeric value.
            default:

                Log.e(tag, "GLError: Unknown - error code: " + glError + " :: " + location);

        } // end of switch.

    } // end of logGL

    /**
     * A duration of 0 is Toast.LENGTH_SHORT.
     */
    public static void showMessage(Context pContext, String pMessage) 
    {
	    showMessage(pContext, pMessage, 0);
	}

    /**
     * pDuration is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showMessage(Context pContext, String pMessage, int pDuration) 
    {
	    Toast anToast = Toast.makeText(pContext, pMessage, pDuration);
	    anToast.setGravity(Gravity.CENTER, 0, 0); // Display in center of the screen. 
	    anToast.show();
	}

    public static void showNotification(Context pContext, int pId, Notification pNotification)
    {
    	// A null notification is ignored. Otherwise pContext must be non-null.
    	if( pNotification != null )
    	{
    			NotificationManager anNotificationMgr = (NotificationManager)pContext.getSystemService(Context.NOTIFICATION_SERVICE);
			    anNotificationMgr.notify(pId, pNotification);
    	}
	}

  /**
   * Restart the application from the current activity.
   */
    public static void restartClaystone(Context pContext)
    {
    	// Get the MainActivity instance.
		MainActivity anActiity = MainActivity.getInstance();
		
		// Close down main activity if it exists.
		if( anActiity != null )
		{
			// The current MainActivity is finished, then a new one of the same class is started
			// through pContext, so pContext must be non-null on this path. Further down, pContext
			// must also be an Activity for the cast to succeed.
			anActiity.finish( );
			// restart MainActivity.
			Intent recreateIntent = new Intent(anActiity, anActiity.getClass());
			pContext.startActivity(recreateIntent);
		}
		
		// Close down from sender's context.
		if( pContext != null )
		{
			
					// Set shared preference destroyKey true and then false, that will trigger start up page and destroy all activity
					SharedPreferences aSharePreferenceObject = PreferenceManager.getDefaultSharedPreferences(pContext);
					SharedPreferences.Editor anEditor = aSharePreferenceObject.edit();
					anEditor.putBoolean("destroyKey", true);
					// Two separate commits are needed. A single commit of both puts would store
					// only the final false, and the true value would never be written.
					anEditor.commit();
					
					// Set destroyKey back to false, because if it is stay at true,
					// For next launch it will close start up page right in the beginning.
					anEditor.putBoolean("destroyKey", false);
					anEditor.commit();
					
					((Activity)pContext).finish();
	
		}
	}

    /**
     * Returns false when the connectivity service is missing, when there is no active network, or
     * on any exception, such as a missing network-state permission. Exceptions are only logged.
     */
    public static boolean isOnline(Context pContext) 
    {
    	try
    	{
    		ConnectivityManager anConManager = (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    
    		if( anConManager != null )
		    {
		    	NetworkInfo anActiveNetworkInfo = anConManager.getActiveNetworkInfo();
		    	if( anActiveNetworkInfo != null )
		    	{
		    		return anConManager.getActiveNetworkInfo().isConnected();
		    	}
		    }
    	}
    	catch(Exception e)
    	{
    		Util.logE( "Util.isOnline() :: EXCEPTION:" + e.toString() );
    	}

        return false;
    }

    /**
     * True if either the GPS or the network provider is enabled. A missing service or any
     * exception gives false.
     */
    @SuppressWarnings("deprecation")
	public static boolean isLocationServiceOn(Context pContext) 
    { 	
    	try
    	{
    		LocationManager anLocManager = (LocationManager)pContext.getSystemService(Context.LOCATION_SERVICE);
		    
    		if( anLocManager != null )
		    {
		    	return anLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || 
		    		   anLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    }
    	}
    	catch(Exception e)
    	{
    		Util.logE( "Util.isLocationServiceOn() :: EXCEPTION:" + e.toString() );
    	}
    	
        return false;
    }
    
    /**
     * Only SCREENLAYOUT_SIZE_LARGE counts, so xlarge, normal and small layouts all return false.
     */
    public static boolean isTablet(Context pContext)
    {
    	Configuration config = pContext.getResources().getConfiguration();
    	return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A missing telephony service or PHONE_TYPE_NONE counts as unsupported.
     */
    public static boolean isPhoneServiceSupported(Context pContext)
    {
    	TelephonyManager manager = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
		return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }
    
    public static void addKeyboard(Context pContext, View pCurrentView) 
    {
    	InputMethodManager anInputMethodManager = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// SHOW_IMPLICIT marks the request as not made explicitly by the user, so the input method
    	// may decline to show the keyboard.
    	anInputMethodManager.showSoftInput(pCurrentView, InputMethodManager.SHOW_IMPLICIT);
    	pCurrentView.requestFocus();
    	pCurrentView.setSelected(true);
    }
    
    public static void removeKeyboard(Context pContext, View pForWhichView) 
    {
    	pForWhichView.clearFocus();
    	InputMethodManager anInputMethodManager = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	anInputMethodManager.hideSoftInputFromWindow(pForWhichView.getWindowToken(), 0);
    }
    
    public static boolean isKeyboardActive(Context pContext, View pForWhichView) 
    {
    	InputMethodManager anImm = (InputMethodManager)pContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
        boolean anIsActive = false;
        if( pForWhichView != null )
        {
           // With a null view, the else branch asks whether the input method is active for any
           // view at all.
           anIsActive = anImm.isActive(pForWhichView);
        }
        else
        {
           anIsActive = anImm.isActive();
        }

        return anIsActive;
    }
    
    public static boolean isPremium(Context pContext)
    {
    	boolean anIsPremium = false;
		SharedPreferences aLocalPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
		if( aLocalPreferences != null )
		{
			// Returns false when the flag was never stored.
			anIsPremium = aLocalPreferences.getBoolean(pContext.getString(R.string.premium_preferences_key), false);
		}
		return anIsPremium;
    }

    /**
     * Returns null when both inputs are null or empty. When only one side is empty, the other
     * input array itself is returned rather than a copy. Example: lengths 2 and 3 give a new array
     * of 5, with first's elements placed first.
     */
    public static Object[] concatenateArrays(Object[] first, Object[] second)
    {
    	Object[] anArray;
    	
    	if( (first == null || first.length == 0) && (second == null || second.length == 0) )
    	{
    		anArray = null;
    	}
    	else if( (first == null) || (first.length == 0) )
    	{
    		anArray = second;
    	}
    	else if( (second == null) || (second.length == 0) )
    	{
    		anArray = first;
    	}
    	else
    	{
    		int anFirstLength= first.length;

            int anSecondLength = second.length;

            anArray = new Object[anFirstLength + anSecondLength];

            System.arraycopy(first, 0, anArray, 0, anFirstLength);

            System.arraycopy(second, 0, anArray, anFirstLength, anSecondLength);
    	}
    	
        return anArray;
    }
    
    /**
     * Any input that does not parse, including null, yields -1, so a genuine -1 cannot be told
     * apart from a failure.
     */
    public static int parseInteger(String pValue)
    {
    	int anIntValue = -1;
    	try
    	{
    		anIntValue = Integer.parseInt(pValue);
    	}
    	catch(Exception e)
    	{
    		try
    		{
    			UUID.fromString(pValue);
    		}
    		catch(Exception e1)
    		{
    		}
    	}
    	return anIntValue;
    }

    /**
     * As with parseInteger, -1 stands for both a failed parse (including null) and a real -1.
     */
    public static long parseLong(String pValue)
    {
    	long anLongValue = -1;
    	try
    	{
    		anLongValue = Long.parseLong(pValue);
    	}
    	catch(Exception e)
    	{
    	}
    	return anLongValue;
    }

    /**
     * -1 stands for both a failed parse (including null) and a real -1.
     */
    public static double parseDouble(String pValue)
    {
    	double anDoubelValue = -1;
    	try
    	{
    		anDoubelValue = Double.parseDouble(pValue);
    	}
    	catch(Exception e)
    	{
    	}
    	return anDoubelValue;
    }
    
    /**
     * -1 stands for both a failed parse (including null) and a real -1.
     */
    public static float parseFloat(String pValue)
    {
    	float anFloatValue = -1;
    	try
    	{
    		anFloatValue = Float.parseFloat(pValue);
    	}
    	catch(Exception e)
    	{
    	}
    	return anFloatValue;
    }
    
    /**
     * Boolean.parseBoolean does not throw. It gives true only for "true" in any letter case, and
     * false for everything else, including null.
     */
    public static Boolean parseBoolean(String pValue)
    {
    	Boolean anBooleanValue = false;
    	try
    	{
    		anBooleanValue = Boolean.parseBoolean(pValue);
    	}
    	catch(Exception e)
    	{
    	}
    	return anBooleanValue;
    }
   /**
    * Extracts the class name from the string, assumes the '.' stands for package separation 
    * and '@' stands for instance separation. For example 
    * String keyValue = defaultPack.TestGalleryActivity@186bf07c.
    * For the above key value, it returns the class name from it.
    * @param pKey - The key string.
    * @return The class name, or badparam if it can't be extracted.
    */
    public static String extractClassName(String pKey)
    {
        // Example: "a.b.Name@1f" gives "Name". An '@' must follow the last '.', otherwise
        // "badparam" is returned.
        if(pKey != null && pKey.lastIndexOf('.') != -1 && pKey.lastIndexOf('@')>pKey.lastIndexOf('.'))
        {
            return pKey.substring(pKey.lastIndexOf('.')+1,pKey.lastIndexOf('@'));
        }
        else
        {
            return "badparam";
        }
    }
    
    /**
     * Overridden version which takes the class instance as parameter.
     *  
     * @param pObject
     *            - The object whose class name is to be obtained.
     * @return The class name corresponding to the object.
     */
     public static String extractClassName(Object pObject)
     {
         // Unlike the String version, this returns "null" for a null object, and returns the whole
         // toString() text when it has no '@' after a '.'.
         String aClassName = "null";
         
         // Sanity check.
         if(pObject == null)
         {
        	 return aClassName;
         }
         
         // Get the object printable string.
         aClassName = pObject.toString();
         
         // Sanity check.
         if(aClassName == null)
         {
        	 return "null";
         }
         
         // Exatract the actual class name.
         if(aClassName.lastIndexOf('.') != -1 && aClassName.lastIndexOf('@')>aClassName.lastIndexOf('.'))
         {
         	aClassName = aClassName.substring(aClassName.lastIndexOf('.')+1,aClassName.lastIndexOf('@'));
         }
         
         return aClassName;
     }
 
    /**
     * Extracts the instance corresponding to the key; assumes the '@' is the separator.
     * @param pKey - The key string.
     * @return - The instance after the separator else badparam.
     */
    public static String extractInstance(String pKey)
    {
        // Example: "a.b.Name@1f" gives "1f". A trailing '@' gives an empty string.
        if(pKey != null && pKey.lastIndexOf('@') != -1)
        {
            return pKey.substring(pKey.lastIndexOf('@')+1);
        }
        else
        {
            return "badparam";
        }

    }
    
    /**
     * Overriden version to accept Object instead of string.
     * @param pObject - The object whose instance is to be obtained.
     * @return The instance after the separator else badparam.
     */
    public static String extractInstance(Object pObject)
    {
    	// A null object keeps this default, which has no '@', so the result is "badparam".
    	String pKey = "badparam";
    	
    	if(pObject != null)
    	{
    		pKey = pObject.toString();
    	}
    	
        if(pKey != null && pKey.lastIndexOf('@') != -1)
        {
            return pKey.substring(pKey.lastIndexOf('@')+1);
        }
        else
        {
            return "badparam";
        }
    }

    /**
     * pAttrSet is an index into the theme styleable, resolved against MainActivity's current
     * theme, so MainActivity must exist. It returns 0 when the attribute is unset. The TypedArray
     * is recycled once the id has been read.
     */
    public static int getStyledResourceId(int pAttrSet)
    {
        MainActivity anActiity = MainActivity.getInstance();
        TypedArray anOutValues = anActiity.obtainStyledAttributes(R.styleable.theme);
        int anResourceId = anOutValues.getResourceId(pAttrSet, 0);
        anOutValues.recycle();

        return anResourceId;
    }

    /**
     * This function assumes that the string picked out from the resources will not have string in any other language.
     * @param pName - The title or the name of a string resource.
     * @return The resolved display title.
     */
    public static String getDisplayTitle(String pName)
    {
    	String anName = pName;
	
    	if(pName == null)
    	{
    		return null;
    	}
    	
		try
		{
			// Strings that parse as integers are returned unchanged. "-1" is the exception,
			// because parseInteger also returns -1 on failure, so "-1" goes on to the resource
			// lookup.
			if(parseInteger(pName) != -1)
			{
				//Its an id, return it directly from here.
				return anName;
			}
			
		    Context anContext = MainActivity.getInstance();
		    int id = anContext.getResources().getIdentifier(pName, "string", anContext.getPackageName()); // Look up in the application's resources.
		    // getIdentifier returns 0 when no string resource has that name, and the name is then
		    // returned as given. An empty resolved string also falls back to the name.
		    if(id != 0)
		    {
		    	anName = anContext.getResources().getString(id);
		    	if(anName == null || anName.length() == 0)
		    	{
		    		anName = pName;
		    	}
		    }
		}
		catch(Throwable t)
		{
			
			// Any failure, including a missing MainActivity, falls back to the name.
			anName = pName;
		}
		
		return anName;
	}

    
    /** Get the sim card's country code.
    *
    * @param theActiity
    *            - The calling activity.
    * @return The country code, if the SIM is not present or we can't get it,
    *         "" is returned.
    */
    public static String getSimCountryCode(Context theActiity) 
    {
        // Returns "" when telephony is unavailable or throws. getSimCountryIso gives a lowercase
        // ISO country code, which may be empty when there is no SIM.
        String anCountryCode = "";

        try 
        {
        	TelephonyManager tm = (TelephonyManager)theActiity.getSystemService(Context.TELEPHONY_SERVICE);
	
	        if(tm != null)
	        {
	        	anCountryCode = tm.getSimCountryIso();
	        }
        }
        catch (Exception e)
        {
            // Nothing to do here; the SIM isn't present or we can't get the
            // country code.
        }

        return anCountryCode;
    } // end of getSimCountryCode

    /**
     * Get the application's version name from the package manager.
     * 
     * @return String - The application's version.
     */
     public static String getAppVersionName(Context pContext, String pPackageName)
     {
         // The label and a trailing space are always returned. The version name is appended only
         // if the package lookup succeeds.
         String anVersionName = pContext.getResources().getString(R.string.applications_version) + " ";

         // Get the version name.
         try
         {
             PackageInfo pi = pContext.getPackageManager().getPackageInfo(pPackageName, 0);
             anVersionName += pi.versionName;
         }
         catch (Exception e)
         {
         }

         return anVersionName;

     } // end of get getAppVersion
     
     /**
      * Return the date on which this application was last modified.
      * @param pContext - The calling context.
      * @return The label followed by the date, formatted as yyyy-MM-dd.
      */
      public static String getAppLastModified(Context pContext, String pPackageName)
      {
          // Uses the modification time of the installed package file, formatted in the default
          // time zone. On any failure only the label and a space are returned.
          String anLastModifiedDate = pContext.getResources().getString(R.string.applications_last_modified) + " ";

          // Get the application info.
          ApplicationInfo appInfo;
          String appFile;
          long lastmodified;

          try
          {
              appInfo = pContext.getPackageManager().getApplicationInfo(pPackageName, 0);
              appFile = appInfo.sourceDir;

              lastmodified = new File(appFile).lastModified();
              Date lm = new Date(lastmodified);

              SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
              anLastModifiedDate += aSimpleDateFormat.format(lm);

          }
          catch (Exception e)
          {
          }

          return anLastModifiedDate;
      } // end of get getAppLastModifiedDate
      
      public static String getCountryName(Context pContext, String pCountryCode)
      {
          String anCountryName = "";
          
          try
          {
        	  // Only the country part is used. getDisplayCountry() names the country in the
        	  // default locale, not necessarily in English.
        	  Locale aLocale = new Locale("en", pCountryCode);
        	  anCountryName = aLocale.getDisplayCountry();
          }
          catch (Exception e)
          {
          }
          
          return anCountryName;
      } // end of getCountryName
      
      /**
       * Calculate the height of the status bar.
       * 
       * @return int - The height in pixels.
       */
      public static int getStatusBarHeight()
      {
          // Returns the top of MainActivity's visible display frame, or 0 when it has no window.
          // MainActivity must exist.
          int anStatusBarHeight = 0;

          // Calculate the status bar height.
          Rect r = new Rect();
          // GetWindow returns the main window.
          Window w = MainActivity.getInstance().getWindow();

          if( w != null )
          {
              // Find out how much of the screen are we actually using.
              w.getDecorView().getWindowVisibleDisplayFrame(r);

              anStatusBarHeight = r.top;
          }

          return anStatusBarHeight;
      }
    
    /**
     * Get default string of English language
     * 
     * @param pContext 
     *            - The calling activity.
     * @param pIndentifier
     * 			  - The string indentifier
     * @return The default string if any.
     */
      public static String getDefaultString(Activity pContext, String pIndentifier)
      {
          String anDefaultString = null;
          
          // Sanity check.
          if( pContext == null || pContext.getResources().getConfiguration() == null )
          {
              return anDefaultString;
          }
          
        //Load the string from the default language even when the phone language is not the default.
      	  //Define variables
      	  Locale anAppLocale = null;

      	  //Get current locale
      	  Configuration anAppConfiguration = pContext.getResources().getConfiguration();
      	  // The current locale is cloned so it can be put back into this same configuration object
      	  // once the English lookup is done.
      	  anAppLocale = (Locale) anAppConfiguration.locale.clone();

      	  //Get displaymetrics object
      	  DisplayMetrics anAppDisplayMetrics = new DisplayMetrics();
      	  
          //Switch the configuration to English for the default application resources.
          anAppConfiguration.locale = new Locale("en");
      	  
      	  //Get display metrics
      	  pContext.getWindowManager().getDefaultDisplay().getMetrics(anAppDisplayMetrics);
      	  
      	  //Declare an object of the Resource class
      	  Resources anAppResources;
      	
      	  //Create a new object of the Resources class
      	  anAppResources = new Resources(pContext.getAssets(), anAppDisplayMetrics, anAppConfiguration);
      	  
          try
          {
          if( pIndentifier != null )
          {
              // The lookup is in the "com.galtalor" package. An unknown name gives id 0, and
              // getString then throws Resources.NotFoundException.
              int stringId = anAppResources.getIdentifier(pIndentifier, "string", "com.galtalor");
              anDefaultString = anAppResources.getString(stringId);
          }
          }
          finally
          {
          //Restore the original locale.
          anAppDisplayMetrics = null;
          anAppConfiguration.locale = anAppLocale;
        	    
          anAppResources = new Resources(pContext.getAssets(), anAppDisplayMetrics, anAppConfiguration);
          }
          
          return anDefaultString;
      } // end of getDefaultString
    
      /**
     * This function is used to destroy the activity.
     * @param intent
     * ClaystoneIntent
     */
    
    public static void destroyActivity(ClaystoneIntent intent)
    {
        //To remove activity from activity manager.
    	MainActivity.getInstance().getLocalActivityManager().destroyActivity(intent.getActivityId(), true);
        //To remove activity reference from local map.
        try
        {
            // The activity is destroyed first, and its id is then also removed from the manager's
            // private mActivities map by reflection. Any failure in that second step, such as the
            // field not being found, is ignored.
            Field  mActivitiesField = MainActivity.getInstance().getLocalActivityManager().getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            @SuppressWarnings("rawtypes")
			Map mActivities = (Map)mActivitiesField.get(MainActivity.getInstance().getLocalActivityManager());
            mActivities.remove(intent.getActivityId());
        }
        catch(Exception e)
        {
            
        }
    }
    
    /**
     * Debug helper: prompts for a YouTube video id and opens it.
     * Only active when debuggable is set.
     * @param context - The calling context.
     */
    public static void testYouTube(Context context)
    {
    	if(Util.debuggable)
    	{
	        AlertDialog.Builder alert = new AlertDialog.Builder(context);
	
	        alert.setTitle("Enter ID");
	
	        final EditText editId = new EditText(context);
	        // 200 by 20 are raw pixels, not scaled for density.
	        editId.setLayoutParams(new ViewGroup.LayoutParams(200, 20));
	        alert.setView(editId);
	
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
	                // The typed text follows the "vnd.youtube:" scheme unchanged. Starting the
	                // intent throws if no app handles that scheme.
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + editId.getText()));
	                context.startActivity(intent);
	            }
	        });
	
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int id) 
	            {
	                // Canceled.
	            }
	        });
	        alert.show();
    	}
    }

    /**
     * This method is used to make the dimensions adjust to different density devices.
     * Default dimensions follow Density DPI as 240. 
     * 
     * @param pDimension - The dimension for 240 dpi.
     * @return The dimension adjusted to the screen density.
     */
    public static int adjustDimensionbyScreenDensity(Context pContext, int pDimension)
    {
    	int anDimension = pDimension;
    	
    	int anDensityDpi = pContext.getResources().getDisplayMetrics().densityDpi;
    	// Values are scaled from a 240 dpi base, and integer division truncates each term. For 90:
    	// low (120) gives 45, medium (160) gives 60, and xhigh (320) gives 90 + 30 + 9 = 129. High
    	// and every other density return the value unchanged.
    	switch (anDensityDpi) 
    	{
        	case DisplayMetrics.DENSITY_LOW:
        		anDimension = pDimension / 2;
                break;
        		
            case DisplayMetrics.DENSITY_MEDIUM:
            	anDimension = pDimension - pDimension / 3;
                break;
                
            case DisplayMetrics.DENSITY_XHIGH:
            	anDimension = pDimension + pDimension / 3 + pDimension / 10;
                break;
    	}
    	
    	return anDimension;
    }
    
    
    
    /**
     * Returns true for the apps class, for any unlisted class name, when no SIM country is known,
     * or when anything throws. It returns false only when a SIM country is known and is missing
     * from that class's country list. The match is exact and case-sensitive, so the lists must
     * hold codes in the same case that getSimCountryIso returns.
     */
    public static boolean isGoogleContentAvailable(Context pContext, String pSensitiveClassName)
    {
    	boolean anFlag = true; //default.
    	
    	int anCountryCodeArrayId = -1;

    	if( TextUtils.equals(pSensitiveClassName, "com.galtalor.apps.googleplay.LoadAppsActivity") )
    	{
    		//Apps: use default of anFlag = true.
    	}
    	else if( TextUtils.equals(pSensitiveClassName, "com.galtalor.apps.googleplay.LoadMoviesActivity") )
    	{
    		anCountryCodeArrayId = R.array.google_play_movies_country_codes;
    	}
    	else if( TextUtils.equals(pSensitiveClassName, "com.galtalor.apps.googleplay.LoadBooksActivity") )
    	{
    		anCountryCodeArrayId = R.array.google_play_books_country_codes;
    	}
    	else if( TextUtils.equals(pSensitiveClassName, "com.galtalor.apps.googleplay.LoadMusicActivity") )
    	{
    		anCountryCodeArrayId = R.array.google_play_music_country_codes;
    	}

    	try
    	{
	    	// Get SIM country code.
	    	String anMyCountry = Util.getSimCountryCode(pContext);
	    	
			if(anMyCountry.length() > 0 && anCountryCodeArrayId != -1)
			{
				String[] anCountryCodeArray = pContext.getResources().getStringArray(anCountryCodeArrayId);
				for (String anCurrentCountry : anCountryCodeArray)
				{
					if (anCurrentCountry.compareTo(anMyCountry) == 0)
					{
						return true;
					}
				}
				// The SIM country is not in the list.
				anFlag = false;
			}
    	}
		catch(Exception e)
		{
			
		}
		
		return anFlag;
	}	
}
