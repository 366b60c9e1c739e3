/*
 * Sequence step that tears down the activity behind an intent and forgets it. With a non-null
 * intent, run() removes the intent's child view, destroys the activity, removes the activity id
 * from IntentManager, requests garbage collection and completes synchronously. A null intent fails
 * the step.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.IntentManager;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;

public class DestroyActivityOperation extends BaseOperation {
    private ClaystoneIntent mIntent;

    public BaseAction set(ClaystoneIntent intent) {
        mIntent = intent;
        return this;
    }

    public void run() {
        super.run();

        if (mIntent == null) {
            operationFailed("DestroyActivityOperation.run() - mIntent is null.");
            return;
        }

        // remove any associated child view
        ViewUtil.removeChildView(mIntent);

        // destroy the activity
        Util.destroyActivity(mIntent);

        final String activityId = mIntent.getActivityId();

        // The IntentManager entry is removed by activity id, read from the intent after the
        // activity is destroyed.
        IntentManager.remove(activityId);

        // Only a request to the runtime to reclaim the destroyed activity's memory; the collection
        // may not happen.
        System.gc();

        notifyComplete();
    }
}
