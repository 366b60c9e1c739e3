/*
 * Condition that passes only when the flow value is exactly "true", for example a flags-type flow
 * whose flagsSet() check succeeds.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class IfTrue extends ClayIf implements Cloneable {

    // =============================================================================
    // Constructors

    public IfTrue(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public IfTrue clone() {
        IfTrue x = (IfTrue) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

    // =============================================================================
    // Overrides

    @Override
    protected boolean test(String value) {
        // This is a case-sensitive string match, so "TRUE" and "1" both fail.
        return "true".equals(value);
    }

}
