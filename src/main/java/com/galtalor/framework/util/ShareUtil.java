/*
 * Launches Android intents to share the app, open store and user-guide links and email feedback,
 * and moves a stack of ClaystoneIntent objects in and out of a zip file. For sending, shareStack
 * has saveIntents serialize each intent into a fresh folder under the app's files directory, has
 * zip pack those files into a timestamped .clay file in a folder on external storage, deletes the
 * loose files and offers the archive to a send chooser. For receiving, loadStack copies the
 * incoming Uri to a received .clay file, unzips it into another fresh folder, deserializes each
 * file through loadIntents and deletes the extracted files. Most failures are caught and logged
 * with Util.logE, so callers get no action or a partial or empty list instead of an exception.
 */
package com.galtalor.framework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.galtalor.R;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds no state; every member is a static method.
 */
public class ShareUtil
{
    
    /**
     * Builds a plain-text send with subject and body from resources and shows it in a chooser; the
     * amazon_appstore boolean resource picks which body string is used. Any exception, including
     * one from startActivity, is logged and swallowed.
     */
    public static void shareClaystone(final Context context)
    {
        try
        {
            boolean isAmazon = context.getResources().getBoolean(R.bool.amazon_appstore);
            
            String subject = context.getString(R.string.share_email_subject);
            String body = isAmazon ? context.getString(R.string.share_email_body_amazon) : context.getString(R.string.share_email_body);
            String title = context.getResources().getString(R.string.share_email_client_chooser);
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(Intent.createChooser(intent, title));
        }
        catch (Exception e)
        {
            Util.logE("ShareUtil.shareClaystone :: Exception " + e.getMessage());
        }
    }
    
    /**
     * Opens the store page chosen by the amazon_appstore boolean resource with ACTION_VIEW, so
     * whichever app handles that link shows it; failures are only logged.
     */
    public static void rateClaystone(final Context context)
    {
        try
        {
            boolean isAmazon = context.getResources().getBoolean(R.bool.amazon_appstore);
            
            String androidMarketLink = context.getResources().getString(R.string.claystone_android_market_rate_link);
            String amazonLink = context.getResources().getString(R.string.claystone_amazon_appstore_link);
            String link = isAmazon ? amazonLink : androidMarketLink;
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Util.logE("ShareUtil.rateClaystone :: Exception " + e.getMessage());
        }
        
    }
    
    
    /**
     * Works like rateClaystone but with the premium links, so the same boolean resource decides
     * between the two stores.
     */
    public static void getClaystonePremium(final Context context)
    {
        try
        {
            boolean isAmazon = context.getResources().getBoolean(R.bool.amazon_appstore);
            
            String androidPremiumLink = context.getResources().getString(R.string.claystone_android_market_premium_link);
            String amazonPremiumLink = context.getResources().getString(R.string.claystone_amazon_appstore_premium_link);
            String link = isAmazon ? amazonPremiumLink : androidPremiumLink;
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Util.logE("ShareUtil.rateClaystone :: Exception " + e.getMessage());
        }
        
    }
    
    /**
     * Opens the user guide link from resources with ACTION_VIEW; any exception is logged and
     * ignored.
     */
    public static void launchUserGuide(final Context context)
    {
        try
        {
            String link = context.getResources().getString(R.string.user_guide_link);
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            Util.logE("ShareUtil.launchUserGuide :: Exception " + e.getMessage());
        }
        
    }
    
    /**
     * Fills in defaults before sending: a null or empty recipient array becomes the single
     * feedback address, an empty subject is built from resource strings, and an empty title uses
     * the default chooser title. The message body holds only device details.
     */
    public static void sendFeedback(final Context context, final String[] email,
            final String subject, final String title)
    {
        String[] recipient = email;
        String emailSubject;
        String deviceInfo;
        String shareTitle;
        
        // Null and zero-length arrays get the same one-address fallback.
        if (email == null)
        {   
            recipient = new String[] {
                    context.getString(R.string.feedback_email_address)
            };
            
        }
        else if (email.length == 0)
        {
            recipient = new String[] {
                    context.getString(R.string.feedback_email_address)
            };
            
        }
        
        // TextUtils.isEmpty is true for both null and "", so either gives the built subject of
        // part1, version string and part2 joined by single spaces.
        if (TextUtils.isEmpty(subject))
        {
            emailSubject = context.getString(R.string.feedback_email_subject_part1) + " "
                    + context.getString(R.string.app_svnversion) + " "
                    + context.getString(R.string.feedback_email_subject_part2);
        }
        else
        {
            emailSubject = subject;
        }
        
        if (TextUtils.isEmpty(title))
        {
            shareTitle = context.getResources().getString(R.string.feedback_email_client_chooser);
        }
        else
        {
            shareTitle = title;
        }
        
        // Starts with two line breaks before the model title; for maker M, model X1 and release 12
        // the tail reads "M X1 - Android 12".
        deviceInfo = "\n\n"
                + context.getResources().getString(R.string.feedback_model_title)
                + Build.MANUFACTURER + " " + Build.MODEL + " - Android " + Build.VERSION.RELEASE;
        
        try
        {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, deviceInfo);
            context.startActivity(Intent.createChooser(emailIntent, shareTitle));
        }
        catch (Exception e)
        {
            Util.logE("ShareUtil.sendFeedback :: Exception " + e.getMessage());
        }
    }
    
    /**
     * Writes the list to a shareable archive and offers it through a chooser; a null or empty list
     * returns at once without touching storage.
     */
    public static void shareStack(final Context context, final ArrayList<ClaystoneIntent> list)
    {
        if (list == null || list.size() == 0)
        {
            return;
        }
        
		String subject = "DEBUG :: Stack file contains: \n\n";
        ArrayList<String> stringList = new ArrayList<String>();
        
        try
        {
            // A random UUID folder keeps this batch of serialized files apart from any other batch
            // in the files directory.
            String stackFolderPath = context.getFilesDir() + "/" + UUID.randomUUID().toString();
            File stackFolder = new File(stackFolderPath);
            if (!stackFolder.exists())
            {
                stackFolder.mkdir();
            }
            
            // saveIntents clears extras, bitmap and drawable on each item of the caller's list
            // before writing, so those values are gone from the caller's objects afterwards.
            stringList = saveIntents(list, stackFolder);
            
            // When external storage is not writable nothing is zipped or sent, and the serialized
            // files and their folder are left in place.
            if (Environment.getExternalStorageDirectory().canWrite())
            {
                // The pattern gives two-digit year, month, day, 12-hour hour and minute, so two
                // shares in the same minute produce the same name and the second overwrites the
                // first.
                String timeStamp = (String)DateFormat.format("yyMMddhhmm", new java.util.Date());
                String zipFolderPath = getClaystoneFolder(context) + "/shared_" + timeStamp + ".clay";
                // zip deletes the archive when it fails, which is what the existence check below
                // detects.
                zip(stringList, zipFolderPath);
                
                // Remove outputs
                cleanupFiles(stringList);
                
                // File.delete removes a directory only when it is empty, so this relies on
                // cleanupFiles having removed the serialized files first.
                if (stackFolder != null)
                {   
                    stackFolder.delete();
                }
                
                // A missing archive means zipping failed, so nothing is shared.
                if (!new File(zipFolderPath).exists())
                {
                    return;
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/clay");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Testing Share Stack");
                
                // Activity names and titles are appended to the message only in debuggable builds;
                // otherwise the text is just the header line.
                if (Util.debuggable)
                {               
                    for (ClaystoneIntent item : list)
                    {
                        subject +=  IntentManager.getActivityName(item) + ": " +
                                    item.getTitle() + "\n";                    
                    }
                }
                
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipFolderPath)));
                context.startActivity(Intent.createChooser(intent, "Share Stack"));
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.shareStack :: " + e.getMessage());
        }
    }
    
    /**
     * Rebuilds a list of intents from a shared archive; the result is empty for a null Uri,
     * unwritable external storage or an early failure, and may be partial when later steps fail.
     */
    public static ArrayList<ClaystoneIntent> loadStack(final Context context, final Uri zipUri)
    {
        ArrayList<ClaystoneIntent> intentList = new ArrayList<ClaystoneIntent>();
        
        try
        {
            // The incoming data is copied into the external Claystone folder, so a writable
            // external storage is required before any reading starts.
            if (zipUri == null || !Environment.getExternalStorageDirectory().canWrite())
            {
                Util.logE("ERROR - ShareUtil.loadStack :: uri = " + zipUri);
                return intentList;
            }
            else
            {
                // The content is first copied to a timestamped received file because unzip works
                // from a file path, not a stream.
                InputStream zipStream = context.getContentResolver().openInputStream(zipUri);
                
                String timeStamp = (String)DateFormat.format("yyMMddhhmm", new java.util.Date());
                String zipFilePath = getClaystoneFolder(context) + "/received_" + timeStamp + ".clay";
                File zipFile = new File(zipFilePath);
                FileOutputStream zipFileOutputStream = null;
                try
                {
                zipFileOutputStream = new FileOutputStream(zipFile);
                
                byte[] buffer = new byte[1024];
                int len = 0;
                
                // read returns -1 at the end, which stops the loop; a 2500-byte input is written
                // as 1024, 1024 and 452 bytes.
                while ((len = zipStream.read(buffer)) > 0)
                {
                    zipFileOutputStream.write(buffer, 0, len);
                }
                
                }
                finally
                {
                    // The nested finally closes the input stream even if closing the output stream
                    // throws.
                    try
                    {
                        if (zipFileOutputStream != null)
                        {
                            zipFileOutputStream.close();
                        }
                    }
                    finally
                    {
                        zipStream.close();
                    }
                }
                
                String stackFolderPath = context.getFilesDir() + "/" + UUID.randomUUID().toString();
                File stackFolder = new File(stackFolderPath);
                if (!stackFolder.exists())
                {
                    stackFolder.mkdir();
                }
                
                // unzip returns paths only for file entries it wrote, leaving out directory
                // entries and entries that resolve outside the folder.
                ArrayList<String> files = unzip(zipFilePath, stackFolder.getPath());
                intentList = loadIntents(files, stackFolder);
                
                // Remove outputs
                cleanupFiles(files);
                
                if (stackFolder != null)
                {   
                    stackFolder.delete();
                }              
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.loadStack :: " + e.getMessage());
        }       
        return intentList;
    }
    
    /**
     * Returns the Claystone folder on external storage, creating it with mkdir if missing; the
     * result is null when storage is not writable or an exception occurs.
     */
    private static File getClaystoneFolder(final Context context)
    {
        File claystoneFolder = null;
        
        try
        {
            if (Environment.getExternalStorageDirectory().canWrite())
            {   
                claystoneFolder = new File(Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.text_claystone));
                if (!claystoneFolder.exists())
                {
                    claystoneFolder.mkdir();
                }
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.getClaystoneFolder :: " + e.getMessage());
        }   
        return claystoneFolder;
    }
    
    /**
     * Entries are named by the last path segment of each input, so two inputs with the same base
     * name give a duplicate entry, which ZipOutputStream rejects with an exception; that lands in
     * the catch below and the archive is deleted.
     */
    public static void zip(final ArrayList<String> files, final String zip)
    {
        try
        {
            int BUFFER = 2048;
            
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zip);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            try
            {
            
            Util.logE("ShareUtil.zip :: Zipping " + zip);            

            byte data[] = new byte[BUFFER];
            
            // origin is reassigned and closed per file; the finally block closes only the last one
            // again, which is harmless for an already closed stream.
            for (int i = 0; i < files.size(); i++)
            {
                String file = files.get(i);
                Util.logE("               :: Adding: " + file);
                
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                
                // For an input path ending in "/abc/MapActivity" the entry name is "MapActivity",
                // so the archive holds a flat list of files.
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                
                origin.close();
            }
            }
            finally
            {
                try
                {
                    if (origin != null)
                    {
                        origin.close();
                    }
                }
                finally
                {
                    // Closing the ZipOutputStream writes the archive's central directory; without
                    // it the file could not be read back as a zip.
                    out.close();
                }
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.zip :: " + e.getMessage());
            // Removes a partly written archive so callers can treat a missing file as failure.
            new File(zip).delete();
        }
    }
    
    /**
     * Extracts each entry of the archive into location and returns the paths of the files written;
     * on an exception it returns whatever was extracted so far.
     */
    public static ArrayList<String> unzip(final String zipFile, final String location)
    {
        ArrayList<String> files = new ArrayList<String>();
        
        try
        { 
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            FileOutputStream fout = null;
            try
            {
            
            Util.logE("ShareUtil.unzip :: Unzipping " + zipFile); 
            
            while ((ze = zin.getNextEntry()) != null)
            {
                // The entry name is joined to the target folder as given, which is why the
                // canonical path check follows.
                String fileName = location + "/" + ze.getName();
                
                // Skip entries that would be written outside the target folder
                if (!new File(fileName).getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator))
                {
                    // The separator appended to the canonical root stops a sibling folder such as
                    // location plus "x" from passing the prefix test, and an entry like "../a"
                    // resolves outside and is skipped.
                    continue;
                }
                
                // Directory entries only create folders and are not added to the returned list.
                if(ze.isDirectory())
                {
                    File file = new File(fileName);
                    if(!file.isDirectory())
                    {
                        file.mkdirs();
                    }
                }
                else
                {
                    // An entry such as "a/b" whose folder was not created by an earlier directory
                    // entry makes this constructor throw, ending extraction with a partial list.
                    fout = new FileOutputStream(fileName);
                    
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this copies exactly one entry byte by byte.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }
                    
                    zin.closeEntry();
                    fout.close();
                    files.add(fileName);
                    
                    Util.logE("               :: Decompressing: " + fileName);
                }
            }
            }
            finally
            {
                // Closes the last output stream if the loop aborted mid-entry; closing one already
                // closed here is harmless.
                try
                {
                    if (fout != null)
                    {
                        fout.close();
                    }
                }
                finally
                {
                    zin.close();
                }
            }
            
        }
        catch (Exception e)
        { 
            Util.logE("EXCEPTION - ShareUtil.unzip :: " + e.getMessage());
        }
        
        return files;
    }
    
    /**
     * Deletes each listed path; a failed delete only returns false and is not reported.
     */
    public static void cleanupFiles(final ArrayList<String> files)
    {
        try
        {
            for (int i = 0; i < files.size(); i++)
            {
                File file = new File(files.get(i));
                if (file != null)
                {
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.cleanupFiles :: " + e.getMessage());
        }
    }
    
    /**
     * Serializes each intent into zipFolder and returns the written paths. The file name is the
     * text after the last dot of the activity id, so "com.x.ui.MapActivity" becomes "MapActivity",
     * an id without a dot is used whole, and a null id gets a random UUID. Two intents with the
     * same id write to the same file and its path is listed twice.
     */
    private static ArrayList<String> saveIntents(final ArrayList<ClaystoneIntent> intents, final File zipFolder)
    {
        ArrayList<String> stringList = new ArrayList<String>();
        
        try
        {
            for (ClaystoneIntent intent : intents)
            {
                String fileName = intent.getActivityId();
                if (fileName == null)
                {
                    fileName = UUID.randomUUID().toString();
                }
                else
                {
                    int index = fileName.lastIndexOf(".");
                    fileName = fileName.substring(index + 1);
                }
                
                // Extras, bitmap and drawable are cleared so they are not written by
                // ObjectOutputStream.
                if (intent.getExtras() != null)
                {   
                    intent.putExtras((Bundle)null);
                }
                
                if (intent.getBitmap() != null)
                {   
                    intent.setBitmap(null);
                }
                
                if (intent.getDrawable() != null)
                {   
                    intent.setDrawable(null);
                }
                
                String optFile = zipFolder + "/" + fileName;  
                FileOutputStream fos = new FileOutputStream(optFile);
                
                if (fos != null)
                {
                    ObjectOutputStream os = new ObjectOutputStream(fos);
                    // writeObject needs ClaystoneIntent and all of its remaining fields to be
                    // serializable; an exception here stops the loop and returns only the files
                    // written before it.
                    os.writeObject(intent);
                    os.close();
                    stringList.add(optFile);
                }
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.saveIntents :: " + e.getMessage());
        }
        
        return stringList;
    }
    
    /**
     * Each file has its own try, so one unreadable or wrongly typed file is logged and skipped
     * while the rest still load.
     */
    private static ArrayList<ClaystoneIntent> loadIntents(final ArrayList<String> files, final File stackFolder)
    {
        ArrayList<ClaystoneIntent> intents = new ArrayList<ClaystoneIntent>();
        
        try
        {
            for (int i = 0; i < files.size(); i++)
            {
                FileInputStream fis = new FileInputStream(new File(files.get(i)));
                try
                {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    ClaystoneIntent intent = (ClaystoneIntent) is.readObject();
                    is.close();
                    // A stored null object is dropped instead of being added to the list.
                    if (intent != null)
                    {
                        intents.add(intent);
                    }
                }
                catch (Exception e)
                {
                    Util.logE("EXCEPTION - ShareUtil.loadIntents :: " + e.getMessage());
                }
                finally
                {
                    fis.close();
                }
            }
        }
        catch (Exception e)
        {
            Util.logE("EXCEPTION - ShareUtil.loadIntents :: " + e.getMessage());
        }
        return intents;
    }
}
