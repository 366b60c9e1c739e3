/*
 * Condition that passes when the flow produced no usable value.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class IfNull extends ClayIf implements Cloneable {

    // =============================================================================
    // Constructors

    public IfNull(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public IfNull clone() {
        IfNull x = (IfNull) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

    // =============================================================================
    // Overrides

    @Override
    protected boolean test(String value) {
        // This matches the text "null" left by ClayFlow when no source gave a value, or an empty
        // string such as a method returning "".
        return "null".equals(value)|| value.length() == 0;
    }

}
