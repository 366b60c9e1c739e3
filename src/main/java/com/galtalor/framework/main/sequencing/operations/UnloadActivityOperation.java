/*
 * Tears down the activity behind an intent. run first calls ViewUtil.removeChildView and then
 * Util.destroyActivity with the intent, in that order, before completing.
 */
package com.galtalor.framework.main.sequencing.operations;

import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.sequencing.BaseAction;
import com.galtalor.framework.main.sequencing.BaseOperation;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.util.ViewUtil;

public class UnloadActivityOperation extends BaseOperation {

    protected ClaystoneIntent mIntent;

    public BaseAction set(ClaystoneIntent intent) {
        mIntent = intent;

        return this;
    }

    @Override
    public void run() {
        super.run();

        if (mIntent == null) {
            operationFailed("UnloadActivityOperation.run() - mIntent is null.");
            return;
        }
        
        ViewUtil.removeChildView(mIntent);

        Util.destroyActivity(mIntent);

        // Only a request to the runtime; the operation completes whether or not a collection
        // happens.
        System.gc();

        notifyComplete();
    }

}
