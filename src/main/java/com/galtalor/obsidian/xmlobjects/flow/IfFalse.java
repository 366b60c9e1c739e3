/*
 * Condition that passes only when the flow value is exactly the lowercase text "false", as a
 * flags-type flow produces when flagsSet() is false.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class IfFalse extends ClayIf implements Cloneable {

    // =============================================================================
    // Constructors

    public IfFalse(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public IfFalse clone() {
        IfFalse x = (IfFalse) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

    // =============================================================================
    // Overrides

    @Override
    protected boolean test(String value) {
        // The match is case-sensitive, so "False" and "null" both fail.
        return "false".equals(value);
    }

}
