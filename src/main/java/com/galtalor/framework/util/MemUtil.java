/*
 * Logs native heap usage in megabytes and, when the debug_memory_notification resource flag is
 * set, also posts it as a notification. It reads context through MainActivity.getInstance(), so
 * that instance must exist before any call. Two System.gc requests follow each log.
 */
package com.galtalor.framework.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.os.Debug;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;

import java.text.DecimalFormat;

public class MemUtil {
	
	public static void logHeap() {
    	logHeap(null);
    }

    public static void logHeap(Object object) {
    	// Dividing by 1048576 bytes per megabyte turns 3145728 into 3.00 MB.
    	Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
        Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
        
        // Always exactly two decimals, so 3 prints as 3.00.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
    	
        ActivityManager am = ((ActivityManager)MainActivity.getInstance().getSystemService(android.content.Context.ACTIVITY_SERVICE));
        
        if (MainActivity.getInstance().getResources().getBoolean(R.bool.debug_memory_notification)) {
        	NotificationBuilder mBuilder = new NotificationBuilder(MainActivity.getInstance());
			mBuilder.setAutoCancel(true);
			mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
			String msg = "Allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB";
			mBuilder.setTicker(msg);
			mBuilder.setSmallIcon(R.drawable.preferences_about);
			mBuilder.setContentTitle("Debug :: Claystone");
			mBuilder.setContentText(msg);
			// Fixed id 1701, so each call replaces the previous memory notification instead of
			// stacking.
			Util.showNotification(MainActivity.getInstance(), 1701, mBuilder.getNotification());
        }
        
        
        Util.logMEM("HEAP: (" + 
				(((object == null) ? "" : Util.extractClassName(object))) + 
				") :: Allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)"
				+ ". Max memory: " + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB"
				+ ". Memory Class: " + am.getMemoryClass());

        // Collection is requested only after logging, so the logged figures reflect memory before
        // it runs.
        System.gc();
        System.gc();
    }
    
    /**
     * Same megabyte figure that logHeap reports as allocated.
     */
    public static Double getAllocatedMemory() {
    	return new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
    }
    
    public static Double getAvailableMemory() {
    	return new Double(Debug.getNativeHeapSize())/1048576.0;
    }
}
