/*
 * Provides the feed of installable themes, turning each parsed feed item into a ThemeIntent whose
 * installed flag comes from the package manager. It also reacts to package install and remove
 * broadcasts for packages whose name contains the theme prefix, updating matching items and
 * announcing each change. If the removed package is the current theme, or the default theme when
 * none is current, the application restarts. Touching the provider opens the themes screen.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.galtalor.obsidian.ClayActivity;
import com.galtalor.obsidian.activities.ThemeVo;
import com.galtalor.obsidian.activities.ThemesActivity;
import com.galtalor.obsidian.messages.IntentFieldChangedMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.FeedItemIntent;
import com.galtalor.obsidian.xmlobjects.intents.ThemeIntent;

public class ThemeProvider extends ClayFeedProvider {

    public ThemeProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum) throws Exception {
        super(context, params, ctorVo, lineNum);
    }

    @Override
    public void loadContent() {
        super.loadContent();
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    @Override
    public void filteredEmptyState() {
        state("empty");
    }

    @Override
    public Boolean customizable() {
        return true;
    }

    @Override
    public Boolean refreshable() {
        return true;
    }

    /**
     * Opens the themes activity; a failure is only logged.
     */
    @Override
    public void touch() {
        try {
            Intent intent = new Intent();
            intent.setClass(activity(), ThemesActivity.class);
            activity().startActivity(intent);

        } catch (Throwable e) {
            Util.logE("ThemeProvider.touch :: Exception : " + e.getMessage());
        }
    }

    @Override
    public void onApplicationChanged(Context context, Intent intent, String packageName) {
        super.onApplicationChanged(context, intent, packageName);
        try {
            // Only add and remove actions for package names containing the theme prefix are
            // handled; every other broadcast stops after the base class call.
            if (packageName != null) {
                if (packageName.contains("com.galtalor.themes")) {
                    if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED) || TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
                        boolean bInstalled = TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED);
                        // Every child is treated as a ThemeIntent; a child of another type throws,
                        // and the rest of this handling is skipped and logged. Each item whose
                        // package matches is updated and announced on its own.
                        for (int i = 0; i < children().size(); i++) {
                            ThemeIntent item = (ThemeIntent) children().get(i);
                            if (TextUtils.equals(packageName, item.packageName())) {
                                item.installed(bInstalled);
                                objectGraph().dispatchTo(new IntentFieldChangedMessage(item), item);
                            }
                        }

                        // Restart handling applies only to removals.
                        if (!bInstalled) {
                            ClayActivity activity = ClayActivity.getInstance();
                            ThemeVo currentTheme = activity.currentTheme();

                            // With no current theme set, the default theme is compared instead, so
                            // removing the default theme's package also restarts.
                            if (currentTheme == null) {
                                currentTheme = activity.defaultTheme();
                            }

                            if (TextUtils.equals(currentTheme.packageName, packageName)) {
                                Util.log("***** Restarting Claystone: Uninstalling current theme: " + packageName);
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.restartApplication(activity());
                                    }
                                };
                                // The restart is posted to the activity's handler rather than run
                                // inline, so it happens after this broadcast handling has
                                // returned.
                                activity().handler().post(runnable);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Util.logE("ThemeProvider.onApplicationChanged :: Exception " + e.getMessage());
        }
    }

    @Override
    public void onProviderItemLoaded(ClayObject sender, Bundle result) {
        try {
            // Items that are not FeedItemIntent are ignored. The built ThemeIntent, not the
            // sender, is what reaches the base class.
            if (sender instanceof FeedItemIntent) {
                ThemeIntent item = new ThemeIntent(mContext, new ClayParams(), new ConstructorVo(activity(), objectGraph(), scene()), -1);
                item.intentId(result.getString("guid"));
                item.title(result.getString("title"));
                item.link(result.getString("link"));
                item.imageLink(result.getString("image"));
                item.packageName(result.getString("packageName"));
                item.version(result.getString("version"));
                item.description(result.getString("description"));
                // A feed entry without "xmlName" falls back to "claystone".
                String xmlName = result.getString("xmlName") == null ? "claystone" : result.getString("xmlName");
                item.xmlName(xmlName);

                try {
                    PackageManager pm = activity().getPackageManager();
                    // An installed package gives a PackageInfo and marks the item installed. For a
                    // package that is not found, the installed flag is left untouched and only a
                    // log line is written.
                    PackageInfo pInfo = pm.getPackageInfo(item.packageName(), 0);
                    item.installed(pInfo != null);
                } catch (PackageManager.NameNotFoundException e) {
                    Util.logPM("ThemeProvider.onProviderItemLoaded :: " + item.title() + " not installed");
                }

                super.onProviderItemLoaded(item, result);
            }
        } catch (Throwable e) {
            Util.logE("ThemeProvider.onProviderItemLoaded :: " + e.getMessage());
        }
    }

    private void doLoad() {
        if (!loadFromInstanceState()) {
            ClayFeedLoaderTask task = new ClayFeedLoaderTask(null, null, null);
            task.setOnProviderListener(this);
            Util.executeOnThreadPool(task);
        }
    }
}
