/*
 * Message naming the ClayIntent whose children changed; the intent is stored as passed and
 * returned by intent().
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class IntentChildrenChangedMessage extends ClayMessage {
    private ClayIntent mIntent;

    public IntentChildrenChangedMessage(ClayIntent intent) {
        super();

        this.mIntent = intent;
    }

    public ClayIntent intent() {
        return mIntent;
    }
}
