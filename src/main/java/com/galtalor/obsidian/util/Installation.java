/*
 * Detects a first run by checking for a marker file in the app's private files directory. When
 * that file is absent, it creates the file holding a random UUID. isFirstRun checks the disk once
 * per process and caches the answer in static fields under the class lock; uniqueId exposes the
 * UUID written in this process. findDefaultLauncher separately asks the package manager which home
 * activity is the default.
 */
package com.galtalor.obsidian.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import org.apache.commons.io.IOUtils;

public class Installation {
    private static boolean mIsFirst = false;
    private static boolean mHasChecked = false;
    private static String  mUniqueId;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static Boolean isFirstRun(Context context) {
       if (mHasChecked == false) {
           File installation = new File(context.getFilesDir(), INSTALLATION);
           try {
               // Set before the file test, so an exception here is logged once and later calls
               // return the cached value without retrying.
               mHasChecked = true;
               if(!installation.exists()) {
                   // Set before the write; writeInstallationFile swallows its own errors, so a
                   // failed write still reports a first run, and the next process, finding no
                   // file, reports one again.
                   mIsFirst = true;
                   writeInstallationFile(installation);
               }
           } catch(Exception e){
               Util.logE("EXCEPTION: Installation :: isFirstRun - "+e.getMessage());
           }
       }
       return mIsFirst;
    }

    /**
     * The home activity the system starts by default, or null when none is set (the system would
     * ask, answering with its own chooser).
     */
    public static android.content.pm.ResolveInfo findDefaultLauncher(Context context) {
        android.content.Intent home = new android.content.Intent(android.content.Intent.ACTION_MAIN);
        home.addCategory(android.content.Intent.CATEGORY_HOME);
        android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(home,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // Checking activityInfo first avoids a null dereference in the package comparison.
        return (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) ? null : info;
    }

    public static String uniqueId() {
        // Null until writeInstallationFile has run in this process.
        return mUniqueId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        String ret = null;
        try{
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            // Reads the whole file into one array, decoded with the platform default charset.
            byte[] bytes = new byte[(int)f.length()];
            f.readFully(bytes);
            f.close();
            ret = new String(bytes);
        } catch (Exception e ) {
            Util.logE("EXCEPTION: Installation.readInstallationFilee - "+e.getMessage());
        }
        return ret;
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = null;
        try{
            out = new FileOutputStream(installation);
            // The id is kept only once the file has opened; it is written in the default charset.
            mUniqueId = UUID.randomUUID().toString();
            out.write(mUniqueId.getBytes());
            out.close();
        } catch (Exception e){
            Util.logE("EXCEPTION: Installation.writeInstallationFile - "+e.getMessage());
        } finally {
            // closeQuietly ignores the repeated close after success and still closes the stream
            // when the write failed.
            IOUtils.closeQuietly(out);
        }
    }
}
