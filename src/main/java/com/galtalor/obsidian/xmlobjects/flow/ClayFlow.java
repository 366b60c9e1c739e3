/*
 * Base for flow tags that derive a string value from one of three sources, chosen at load time.
 * The sources are a referenced PreferenceIntent, the activity's flags tested against a 'flags'
 * mask, or a public no-argument method named by 'intentField' on the current intent. The value is
 * recomputed at load and after every intent update or intent content change. Subclasses read it
 * through value(). When no source yields anything, the value is the text "null".
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.core.Attrs;
import com.galtalor.obsidian.messages.IntentContentChangedMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.messages.UpdateIntentMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;
import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;
import com.galtalor.obsidian.xmlobjects.intents.PreferenceIntent;
import com.galtalor.obsidian.xmlobjects.scene.ClayContainer;

import java.lang.reflect.Method;

public class ClayFlow extends ClayContainer implements Cloneable {

    // =============================================================================
    // Constructors

    public ClayFlow(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public ClayFlow clone() {
        ClayFlow x = (ClayFlow) super.clone();
        x.init();
        return x;
    }

    private void init() {
        mPreference = null;
        mValue = "null";
        mType = Type.none;
    }

    // =============================================================================
    // Overrides

    @Override
    protected void onLoadComplete(LoadCompleteMessage msg) {
        super.onLoadComplete(msg);
        // Sources are tried in this order, so refPreference wins over flags and flags wins over
        // intentField. An unresolved refPreference leaves the type none even if the other
        // parameters are set.
        if (params().exists("refPreference")) {
            mPreference = (PreferenceIntent) apks().findClayObject(params().get("refPreference"));
            if (mPreference == null)
                logError("Unable to find the preference specified in 'refPreference' attribute("
                        + params().get("refPreference") + ")");
            else
                mType = Type.preference;
        }
        else if (flags() != -1)
            mType = Type.flags;
        else if (intentField() != null)
            mType = Type.intent;

        if (mType == Type.none)
            logError("Missing parameter: need one of 'flags', 'intentField' or 'refPreference'");

        updateValue();
    }

    @Override
    protected void onUpdateIntent(UpdateIntentMessage msg) {
        // The super call runs first and then the value is recomputed, so subclasses that call this
        // before testing value() see the fresh result.
        super.onUpdateIntent(msg);
        updateValue();
    }

    @Override
    protected void onIntentContentChanged(IntentContentChangedMessage msg) {
        super.onIntentContentChanged(msg);
        updateValue();
    }

    // =============================================================================
    // Public API

    public String value() {
        return mValue;
    }

    @Override
    public ClayIntent intent() {
        // When a preference is bound it stands in as the intent, so intentField is read from the
        // preference.
        return mPreference != null ? mPreference : super.intent();
    }

    private enum Type {
        none, intent, flags, preference
    }

    // =============================================================================
    // Private Implementation

    private String     mValue;
    private Type       mType;

    private boolean    flagsSet() {
        return Attrs.flags.flagsSet(activity().flags(), flags());
    }

    /**
     * -1 marks the parameter as absent. Otherwise the first two characters are dropped before
     * parsing, so "0x10" is parsed from "10".
     */
    private long       flags() {
        return stringParam("flags") != null ? Util.parseLong(stringParam("flags").substring(2)) : -1;
    }

    private String     intentField() {
        return stringParam("intentField");
    }

    /**
     * Any failure yields null, such as a missing intentField or no public no-argument method of
     * that name.
     */
    private Method     intentFieldMethod() {
        Method method = null;
        try {
            Class<? extends ClayIntent> klass = intent().getClass();
            method = klass.getMethod(intentField());
        }
        catch (Throwable threw) {
        }
        return method;
    }

    private PreferenceIntent mPreference;

    private void updateValue() {
        // The value starts from "null", so any path that finds no method, throws, or returns null
        // leaves that text.
        mValue = "null";
        switch (mType) {
            case none:
                break;
            case intent:
            case preference:
                Method method = intentFieldMethod();
                if (method != null) {
                    Object obj = null;
                    try {
                        obj = method.invoke(intent(), null);
                    }
                    catch (Throwable threw) {
                    }
                    if (obj != null)
                        mValue = obj.toString();
                }
                break;
            case flags:
                // This produces "true" or "false", which IfTrue and IfFalse compare against.
                mValue = "" + flagsSet();
                break;
        }
    }
}
