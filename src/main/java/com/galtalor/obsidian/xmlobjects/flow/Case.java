/*
 * Models one branch of a Switch. At load it reads its 'value' parameter and binds to its parent
 * Switch. On each intent update or content change it compares that value with the switch's value()
 * and sends its children a FlowChangedMessage of alive or dead. Other messages reach its children
 * only while it matches. It answers a ResolveSwitchMessage by naming itself as the result when the
 * message's switch value equals its own.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.messages.ClayMessage;
import com.galtalor.obsidian.messages.FlowChangedMessage;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.ResolveSwitchMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * <p>
 * This class implements the ClayObject subclass representing the <b>&lt;Case></b> tag
 * </p>
 * 
 */
public class Case extends ClayObject implements Cloneable {

    // =============================================================================
    // Constructors

    public Case(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public Case clone() {
        // The copy's value and switch are reset to null, and only onLoadComplete fills them again.
        Case x = (Case) super.clone();
        x.init();
        return x;
    }

    private void init() {
        mValue = null;
        mSwitch = null;
    }

    // =============================================================================
    // Overrides

    @Override
    protected void onLoadComplete(LoadCompleteMessage msg) {
        mValue = stringParam("value");
        if (mValue == null)
            logError("Missing parameter: 'value'");

        // A Case with no Switch parent logs the error and keeps mSwitch null, so switchValue()
        // falls back to "null".
        if (!(parent() instanceof Switch))
            logError("<Case> must be contained within a <Switch>");
        else
            mSwitch = (Switch) parent();
    }

    @Override
    protected void onResolveSwitchMessage(ResolveSwitchMessage msg) {
        // A null switch value in the message matches no case.
        if (msg.switchValue() != null && test(msg.switchValue()))
            msg.result(this);
    }

    @Override
    protected boolean propagateToChildren(ClayMessage msg) {
        // Children receive messages only while this case matches, for example value "a" under a
        // Switch whose value() is "a".
        return test(switchValue());
    }

    @Override
    protected void onUpdateIntent(UpdateIntentMessage msg) {
        super.onUpdateIntent(msg);
        if (test(switchValue()))
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.alive));
        else
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.dead));
    }

    @Override
    protected void onIntentContentChanged(IntentContentChangedMessage msg) {
        super.onIntentContentChanged(msg);
        if (test(switchValue()))
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.alive));
        else
            dispatchMessageToChildren(new FlowChangedMessage(FlowChangedMessage.Flow.dead));
    }

    // =============================================================================
    // Public API

    public String value() {
        return mValue;
    }

    // =============================================================================
    // Private Implementation

    private String  mValue;
    private Switch  mSwitch;

    /**
     * This is false whenever the case has no value, so a Case missing 'value' never matches.
     */
    private boolean test(String switchValue) {
        return value() != null && value().equals(switchValue);
    }

    private String switchValue() {
        // The fallback "null" is the same text ClayFlow holds when it cannot read a value.
        return mSwitch != null ? mSwitch.value() : "null";
    }

}
