/*
 * Static helpers shared across the app: logging gated by a process-wide debug flag, Toast display,
 * parsers that return a default instead of throwing, field escaping, device state checks, asset
 * copying, bitmap download and text ellipsizing. When the debug flag is off, error logs go to ACRA
 * as handled exceptions and every other log helper stays silent, so callers should set
 * debuggable(...) early, for instance from manifestDebuggable. Many helpers catch their own
 * failures and fall back to a default such as 0, "", null or false.
 */
package com.galtalor.obsidian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.xmlobjects.ClayObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.acra.ErrorReporter;

/**
 * Contains common utilities
 */
public class Util {
	/**
	 * Regex for any single character outside i, I, l, 1, period, comma and apostrophe; replacing
	 * these with "" in textWidth leaves only the thin characters.
	 */
	private static final String NON_THIN = "[^iIl1\\.,']";
	/**
	 * Default log tag for log, logE and reportToAcra; it is public and not final, so any caller
	 * can change it.
	 */
	public static String TAG = "CLAYAPK";
	/**
	 * Process-wide switch read by every log helper; it starts false, so until debuggable(true) is
	 * called errors go to ACRA and debug lines are dropped.
	 */
	private static boolean mDebuggable = false;
	/**
	 * Only stored and returned here; it does not affect any logging in this class.
	 */
	private static boolean mShowDebug = false;
	
	/**
	 * Debug about tags - log output, code blocks, etc
	 */
    public static boolean debuggable(){
        return mDebuggable;
    }
	
	public static void debuggable(boolean debuggable){
	    mDebuggable = debuggable;
	}
	
    public static boolean showDebug(){
        return mShowDebug;
    }
	
	public static void showDebug(boolean value){
	    mShowDebug = value;
	}

	/**
	 * Tests FLAG_DEBUGGABLE in the installed package's ApplicationInfo flags; any failure in the
	 * lookup yields false.
	 */
	public static boolean manifestDebuggable(Context context) {
		boolean debuggable = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			debuggable = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (Throwable t) { }
		return debuggable;
	}
	

	
	/**
	 * In debug mode the message goes to logcat; otherwise it goes to ACRA, which also logs it
	 * under TAG. A null msg is written as "null".
	 */
	public static void logE(String msg){
		if(debuggable()){
			Log.e(TAG, safeStr(msg));
		}else {
			reportToAcra(safeStr(msg));
		}
	}
	
	public static void logE(Throwable t, String msg){
		if(debuggable()){
			 Log.e(TAG, "Throwable: "+t.toString()+" :: "+safeStr(msg));	
			 StackTraceElement[] stackElements = t.getStackTrace();
			 for(int i=0; i<stackElements.length; i++){
				 // The first frame is flush and later frames are indented by four spaces, so a
				 // trace reads as one block.
				 Log.e(TAG, (i>0 ? "    " : "") + stackElements[i].toString());	
			 }
		} else {
			 // Only the throwable's toString reaches ACRA, inside a new Exception, so the original
			 // stack trace is not part of the report.
			 reportToAcra("Throwable: "+t.toString()+" :: "+safeStr(msg));	
		}
	}
	
	public static void log(String msg){
		if(debuggable())Log.d(TAG, safeStr(msg));
	}
	
	public static void logMEM(String msg){
		if(debuggable())Log.d("MEMORY", safeStr(msg));		
	}
	
	public static void logMEME(String msg){
		if(debuggable())Log.e("MEMORY", safeStr(msg));		
	}
	
	public static void logDD(String msg){
		if(debuggable())Log.d("OSKAR", safeStr(msg));		
	}
	
	public static void logPM(String msg){
	    if(debuggable())Log.d("RAVEN", safeStr(msg));
	}
	
	public static void logLN(String msg){
	    if(debuggable())Log.d("NELA", safeStr(msg));
	}
	
	public static void logDG(String msg){
		if(debuggable())Log.d("BORIS", safeStr(msg));
	}
	
	public static void logTHM(String msg){
	    if(debuggable())Log.d("THEMES", safeStr(msg));
	}
	
	public static void logCL(String msg){
		if(debuggable())Log.d("FELIX", safeStr(msg));
	}
	
	public static void logXML(String msg){
		if(debuggable())Log.d("XML", safeStr(msg));		
	}
	
	public static void logMSG(int tabs, String msg){
		if(debuggable()){
			
			// A new char array is filled with '\0', which replace turns into spaces: tabs = 2
			// gives six spaces of indent. A negative tabs throws NegativeArraySizeException, which
			// this method does not catch.
			String tabsString = new String(new char[(tabs*3)]).replace("\0", " ");

			Log.d("MSG", tabsString+safeStr(msg));
		}
		
	}

	/**
	 * Always logs the text first, then hands ACRA a new Exception carrying it; any failure inside
	 * ACRA is only logged, so reporting never throws to the caller.
	 */
	public static void reportToAcra(String err){
	    try {
	        Log.e(TAG, err);
	        ErrorReporter.getInstance().handleException(new Exception(err));
	    } catch (Throwable t) {
            Log.e(TAG, "reportToAcra ::"+t.getMessage());
	    }
	}
	
	/*
	 * Common helpers for display
	 */

	public static void showMessage(Context context, String msg){
		Util.showMessage(context, safeStr(msg), Toast.LENGTH_SHORT);
	}
	
    public static void showMessage(Context context, String msg, int duration){
        if(context!=null){
            Toast toast = Toast.makeText(context, safeStr(msg), duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // With no context the message cannot be shown, so it is routed to logE instead, which
            // reaches ACRA outside debug mode.
            logE("Util.showMessage() :: context param is null. Message was: "+safeStr(msg));
        }
    }
	
	/*
	 * SAFE parsers for string values
	 */
	
	public static int parseInteger(String value) {
        // These parsers return 0, 0.0, false or color 0 for null or malformed text instead of
        // throwing, e.g. parseInteger("12a") gives 0, so a real zero and a bad value look the
        // same.
        int intVal = 0;
		try {

		    intVal = Integer.parseInt(value);
		  
		} catch (Throwable t) { }
		
		return intVal;
	}
	
	public static long parseLong(String value) {
	    long longVal = 0;
		try {

		    longVal = Long.parseLong(value);
		  
		} catch (Throwable t) { }
		
		return longVal;
	}
	
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and a set of color names;
	 * anything else yields 0, fully transparent black.
	 */
	public static int parseColor(String value) {
	    int color = 0;
		try {

		    color = Color.parseColor(value);
		} catch (Throwable t) { }
		
		return color;
	}
	
	public static double parseDouble(String value) {
		double dVal = 0.0;
		try {

			dVal = Double.parseDouble(value);

		} catch (Throwable t) { }

		return dVal;
	}
	
	public static float parseFloat(String value) {
		float fVal = 0.0f;
		try {

			fVal = Float.parseFloat(value);

		} catch (Throwable t) { }

		return fVal;
	}
	
	public static Boolean parseBoolean(String value) {
		Boolean bVal = false;
		try {

		    // Boolean.parseBoolean never throws; it returns true only for "true" in any letter
		    // case, so "yes" or "1" give false.
		    bVal = Boolean.parseBoolean(value);

		} catch (Throwable t) { }

		return bVal;
	}
	
	/**
	 * Every logging and Toast helper passes text through here, so null messages print as "null".
	 */
	public static String safeStr(String str) {
	    return str==null ? "null" : str;
	}

	/**
	 * Escapes "%", "|" and ";" as %25, %7C and %3B, so a field stored between "|" and ";;"
	 * separators holds none of them. A null field is stored as "null".
	 */
	public static String escapeField(String str) {
	    return String.valueOf(str).replace("%", "%25").replace("|", "%7C").replace(";", "%3B");
	}

	/** Undoes escapeField. Other text, such as a "%20" in an address, reads unchanged. */
	public static String unescapeField(String str) {
	    // "%25" is decoded last: escaping "%7C" gives "%257C", which contains no "%7C", so it
	    // returns to "%7C"; decoding "%25" first would turn it into "|". A null str throws
	    // NullPointerException.
	    return str.replace("%3B", ";").replace("%7C", "|").replace("%25", "%");
	}
	
	
	public static String simCountryCode(Context context) {
		
		// Stays empty when the telephony service is missing or the lookup throws.
		String simCountryCode = "";
		
		try {
			
			TelephonyManager telephoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	        if(telephoneMgr!=null){
	        	simCountryCode = telephoneMgr.getSimCountryIso();
	        }
			
		} catch (Exception ex){}
		
		return simCountryCode;
	}
	
	public static String beautify(Object o){
		String beautifulName;
		    
		// Keeps only the text after the last dot, so a value printing as "a.b.Widget" becomes
		// "Widget".
		beautifulName = o==null ? "null" : ""+o;
		if(beautifulName.lastIndexOf('.')!= -1)
		    beautifulName = beautifulName.substring(beautifulName.lastIndexOf('.')+1);
		    
		// A ClayObject gets one label: its id first, else its intent id, else its intent title;
		// with none of these the bare name is returned.
		if(o instanceof ClayObject ){
			ClayObject clay = (ClayObject)o;
			if(clay.id() != null){
				beautifulName += "(id:"+clay.id()+")";
			} else{
				if(clay.intent()!=null && clay.intent().id()!=null){
					beautifulName += "(intent:"+clay.intent().id()+")";
				} else if(clay.intent()!=null && clay.intent().title()!=null){
					beautifulName += "(intent titled:'"+clay.intent().title()+"')";
				}
			}
		}
		
		return beautifulName;
	}
	
	public static String copyFileFromAssets(Context ctx, String fromAssetsNamespace, File toLocalFolder, String filename) {
	    String returnedDestFilePath = null;
	    InputStream myInput = null;
	    OutputStream myOutput = null;
	    File destFile = null;
	    
	    try {

	        // The asset path is folder + "/" + filename; it is opened first, so a missing asset
	        // fails before anything is created on disk.
	        myInput = ctx.getAssets().open(fromAssetsNamespace+"/"+filename);                 
	            
	        destFile = new File(toLocalFolder, filename);
	
	        // An existing destination file is never overwritten or checked, yet its path is still
	        // returned, so a file from an earlier run is reused as is.
	        if(!destFile.exists()){
	            
	            Log.d("RAVEN", "Initialize :: First install copy from assets: "+destFile.toString());
	            
	            //Open the destination file as the output stream
	            myOutput = new FileOutputStream(destFile);    
	
	            //Transfer bytes from the inputfile to the outputfile
	            byte[] buffer = new byte[1024];
	            int length;
	            while ((length = myInput.read(buffer))>0){
	                myOutput.write(buffer, 0, length);
	            }
	        
	            //Close the streams
	            myOutput.flush();
	            myOutput.close();
	            // Clearing myOutput after a full copy keeps the catch block from deleting a
	            // finished file if a later step throws.
	            myOutput = null;
	            myInput.close();
	        }
            
            returnedDestFilePath = destFile.toString();

	    } catch (Throwable t) {
	        // On any failure the method returns null; a partly written destination is closed and
	        // deleted only when its output stream had been opened.
	        logE("Util.copyFromAssets - "+t.getMessage());
	        if(myOutput != null){
	            try { myOutput.close(); } catch (Throwable t2) { }
	            destFile.delete();
	        }
	    } finally {
	        if(myInput != null){
	            try { myInput.close(); } catch (Throwable t) { }
	        }
	    }
	    
	    return returnedDestFilePath;
	}

    public static boolean isOnline(Context ctx) {
        boolean online = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Online means an active network exists and reports connected; with no active network
            // the result is false.
            if(connectivityManager != null && connectivityManager.getActiveNetworkInfo()!=null){
                online = connectivityManager.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception ex) {
            logE("Util.isOnline() :: EXCEPTION:"+ex.toString());
        }
        return online;
    }
    
    public static boolean isLocationServiceOn(Context ctx) {
        boolean isOn = false;
        try {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager!=null){
                // True when either the GPS or the network location provider is enabled.
                isOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            logE("Util.isLocationServiceOn() :: EXCEPTION:"+ex.toString());
        }
        return isOn;
    }
    
    public static String getSimCountryCode(Context ctx) {
        
        String simCountryCode = "";
        
        try {
            TelephonyManager telephoneMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
            if(telephoneMgr!=null){
                simCountryCode = telephoneMgr.getSimCountryIso();
            }
        } catch (Exception ex) { }
        
        return simCountryCode;
    }
    
    public static Bitmap getBitmapFromUrl(String url) {  
        Bitmap bm = null;
        try {          
            URL aURL = new URL(url);          
            URLConnection conn = aURL.openConnection();          
            conn.connect();          
            InputStream is = conn.getInputStream();          
            BufferedInputStream bis = new BufferedInputStream(is);          
            // decodeStream returns null for data it cannot decode, so a null result means either a
            // network failure or an undecodable image.
            bm = BitmapFactory.decodeStream(bis);          
            bis.close();          
            is.close();        
        } catch (Throwable t) { 
            logE("BitmapUtil.getImageFromUrl() :: Throwable:"+t.toString());
        }        
        return bm;      
    }
    
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        Rect rect = new Rect();
        
        Window win = activity.getWindow();
        if(win != null) {
            win.getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top edge of the decor view's visible frame is taken as the status bar height;
            // without a window the result is 0.
            statusBarHeight = rect.top;
        }
        
        return statusBarHeight;
    }
    
    public static boolean hasUserPaid(Context context){
        // Package names are matched as substrings, so any installed package whose name contains
        // one of these, longer names included, counts as paid.
        String[] paidThemes = {"com.galtalor.premium", 
                "com.galtalor.themes.darkglass",
                "com.galtalor.themes.honeycomb",
                "com.galtalor.themes.cartoon"};
        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

        // An ACTION_MAIN intent with no category matches apps that expose a main activity;
        // packages without one are never seen.
        List<ResolveInfo> applicationResolveInfos = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo applicationResolveInfo: applicationResolveInfos) {
            String packageName = applicationResolveInfo.activityInfo.applicationInfo.packageName;
            for(String paidpkg : paidThemes){
                if(packageName.contains(paidpkg)){
                    return true;
                }   
            }
        }
        
        return false;
    }
    
    /**
     * Restart current Android application
     * @param context The context used to start the restarted activity
     */
    public static void restartApplication(Context context){
        // Finishes the running ClayActivity and starts a new instance of its class through the
        // given context; with no live instance nothing happens.
        if(ClayActivity.getInstance()!=null){
            ClayActivity.getInstance().finish();
            context.startActivity(new Intent(ClayActivity.getInstance(), ClayActivity.getInstance().getClass()));
        }
    }
    
    /**
     * Runs the task on the shared thread pool, so tasks run side by side.
     */
    public static <T> void executeOnThreadPool(android.os.AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    
    public static String ellipsize(String inputText, int maxPixels) {
        try {
            String dotSpaceDotDot = "...";
            // Text whose estimated width already fits is returned unchanged.
            if(textWidth(inputText)<=maxPixels) return inputText;
            
            // The index here is a character position taken from maxPixels minus the three dots:
            // with maxPixels 20 the backward search for a space starts at index 17.
            int breakPoint = inputText.lastIndexOf(' ', maxPixels - dotSpaceDotDot.length());
            int lastSpace=-1;
            
            if(breakPoint==-1){
                // With no space in range the text is cut hard: maxPixels 20 gives the first 17
                // characters plus "...". If the text is shorter than that, substring throws and
                // the catch returns it unchanged.
                return inputText.substring(0, maxPixels - dotSpaceDotDot.length())+dotSpaceDotDot;
            }
            
            // Each pass moves from the current break to the next space, or the end of the text,
            // and stops once that longer prefix plus "..." reaches maxPixels; the result ends at
            // the space before the word that overflowed.
            do{
                lastSpace = breakPoint;
                
                breakPoint = inputText.indexOf(' ', lastSpace+1);
                if(breakPoint==-1) breakPoint=inputText.length();
                
            } while(textWidth(inputText.substring(0, breakPoint)+dotSpaceDotDot) < maxPixels);
            return inputText.substring(0, lastSpace)+dotSpaceDotDot;
        } catch(Throwable t){
            return inputText;
        }
    }
    
    // Approximate width: thin characters count as half
    private static int textWidth(String str) {
        return (str.length() - str.replaceAll(NON_THIN, "").length() / 2);
    } 
}
