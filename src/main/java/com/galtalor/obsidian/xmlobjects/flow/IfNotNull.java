/*
 * Condition that passes when the flow value holds real content, the inverse of IfNull.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

public class IfNotNull extends ClayIf implements Cloneable {

    // =============================================================================
    // Constructors

    public IfNotNull(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public IfNotNull clone() {
        IfNotNull x = (IfNotNull) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

    // =============================================================================
    // Overrides

    @Override
    protected boolean test(String value) {
        // Both the text "null", which ClayFlow uses when it found no value, and the empty string
        // count as missing, while "0" passes.
        return !"null".equals(value) && value.length() != 0;
    }

}
