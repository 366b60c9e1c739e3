/*
 * Represents one installed app as a launchable item, holding its package name, class name, icon id
 * and user-app flag, all supplied through setters after construction. launchDefault() starts the
 * app through an explicit MAIN intent built from the package and class names, and info() opens the
 * system settings screen for the package. Both catch and log any failure, so neither one ever
 * throws to its caller.
 */
package com.galtalor.obsidian.xmlobjects.intents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.ImageLoaderTask;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class ApplicationIntent extends ClayIntent
{
    public ApplicationIntent(Context context, ClayParams params, ConstructorVo constructorVo, Integer assignedId) throws Exception
    {
        super(context, params, constructorVo, assignedId);
    }
    
    // IconId property
    private String mIconId;
    public void iconId(String icon) { mIconId = icon; }
    public String iconId() { return mIconId; }
    
    // Class name property
    private String mClassName;
    public void className(String className) { mClassName = className; }
    public String className() { return mClassName; }

    // Package name property
    private String mPackageName;
    public void packageName(String pkg) { mPackageName = pkg; }
    public String packageName() { return mPackageName; }
    
    // User app property; only ever set to true, otherwise stays null
    private Boolean mUserApp = null;
    /**
     * Passing false never clears the flag, so once set to true it stays true; callers treat null
     * as "not a user app".
     */
    public void userApp(boolean appFlag) { if (appFlag) mUserApp = appFlag; }
    public Boolean userApp() { return mUserApp; }
    
    /**
     * Type code 8 marks application entries for UI code that branches on intentType().
     */
    @Override
    public int intentType() { return 8; }
    
    @Override
    public ImageLoaderTask.ImageType imageType() { return ImageLoaderTask.ImageType.application; }
    
    @Override
    public void launchDefault()
    {
        try
        {
            // MAIN with FLAG_ACTIVITY_NEW_TASK starts the target app in its own task, not on top
            // of this app's back stack.
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A ComponentName needs both names; if either is null, the method returns without
            // starting anything or logging.
            if (this.packageName() != null &&
                this.className() != null)
            {
                intent.setComponent(new ComponentName(this.packageName(), this.className()));
                activity().startActivity(intent);    
            }
        }
        catch(Throwable t) { Util.logE("ApplicationIntent.launchDefault :: Exception : " + t.getMessage()); }
    }
    
    public void info()
    {
        try
        {
            Intent intent = new Intent();
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            // Targets the settings app's installed-app details screen by explicit class name, and
            // passes the package under two extra keys.
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", packageName());
            intent.putExtra("pkg", packageName());
            activity().startActivity(intent);
        }
        catch(Throwable t) { Util.logE("ApplicationIntent.info :: Exception : " + t.getMessage()); }
    }
    
    @Override
    public String toString()
    {
        String s = "ApplicationIntent :: ";
        // The "(User)" tag appears only when userApp() is non-null, which here means the flag was
        // set to true.
        s += "title: " + title() + (userApp() != null ? "(User)" : "") + "\n";
        s += "                     className: " + className() + "\n";
        s += "                     packageName: " + packageName() + "\n";
        return s;
    }
}
