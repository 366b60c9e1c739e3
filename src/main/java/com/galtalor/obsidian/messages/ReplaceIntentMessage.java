/*
 * Message carrying a replacement ClayIntent; the constructor also calls ignoreFlow(true), so the
 * flag is set before the message can be sent.
 */
package com.galtalor.obsidian.messages;

import com.galtalor.obsidian.xmlobjects.intents.ClayIntent;

public class ReplaceIntentMessage extends ClayMessage {

    private ClayIntent mIntent;

    public ReplaceIntentMessage(ClayIntent intent) {
        super();

        this.mIntent = intent;

        this.ignoreFlow(true);
    }

    public ClayIntent intent() {
        return mIntent;
    }
}
