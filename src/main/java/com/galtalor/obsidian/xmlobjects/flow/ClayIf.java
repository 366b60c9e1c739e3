/*
 * Conditional flow tag. After ClayFlow refreshes value(), it passes that value to test() and marks
 * its children alive or dead with a FlowChangedMessage. It forwards other messages to children
 * only while test() is true. Subclasses supply test().
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.FlowChangedMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class ClayIf extends ClayFlow implements Cloneable {

    // =============================================================================
    // Constructors

    public ClayIf(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public ClayIf clone() {
        ClayIf x = (ClayIf) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

    // =============================================================================
    // Overrides

    @Override
    protected boolean propagateToChildren(ClayMessage msg) {
        return test(value());
    }

    @Override
    protected void onUpdateIntent(UpdateIntentMessage msg) {
        // The super call recomputes value() first, so the test below sees the current value.
        super.onUpdateIntent(msg);
        if (test(value()))
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.alive));
        else
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.dead));
    }

    @Override
    protected void onIntentContentChanged(IntentContentChangedMessage msg) {
        super.onIntentContentChanged(msg);
        if (test(value()))
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.alive));
        else
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.dead));
    }

    // =============================================================================
    // Protected API

    protected boolean test(String value) {
        // The base test always fails, so a plain ClayIf keeps its children dead and blocks
        // messages to them.
        Util.logE("ClayIf.test(" + value + ") - subclasses must override and do not call super");
        return false;
    }

}
