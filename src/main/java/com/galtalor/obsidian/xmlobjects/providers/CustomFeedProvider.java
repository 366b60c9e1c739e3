/*
 * A feed provider that reports itself as searchable, refreshable and shareable, and shows the
 * "empty" state when a filter leaves no items. Loading and refreshing are left to the base feed
 * provider.
 */
package com.galtalor.obsidian.xmlobjects.providers;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class CustomFeedProvider extends ClayFeedProvider {

    public CustomFeedProvider(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum) throws Exception {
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
    public Boolean searchable() {
        return true;
    }

    @Override
    public void filteredEmptyState() {
        // A filter that matches nothing shows the same "empty" state as a feed with no items.
        state("empty");
    }

    @Override
    public Boolean refreshable() {
        return true;
    }

    @Override
    public Boolean shareable() {
        return true;
    }

    private void doLoad() {
        // Saved instance state is used when it can be restored; otherwise a feed loader task with
        // no extra arguments runs on the thread pool and reports back to this provider.
        if (!loadFromInstanceState()) {
            ClayFeedLoaderTask task = new ClayFeedLoaderTask(null, null, null);
            task.setOnProviderListener(this);
            Util.executeOnThreadPool(task);
        }
    }
}
