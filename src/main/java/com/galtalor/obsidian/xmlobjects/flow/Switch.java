/*
 * Flow tag that only computes a value through ClayFlow. Each child Case reads that value() and
 * compares it with its own 'value' to decide whether its branch is live.
 */
package com.galtalor.obsidian.xmlobjects.flow;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * <p>
 * This class implements the ClayObject subclass representing the <b>&lt;Switch></b> tag
 * </p>
 * 
 */
public class Switch extends ClayFlow implements Cloneable {

    // =============================================================================
    // Constructors

    public Switch(Context con, ClayParams params, ConstructorVo vo, Integer line) throws Exception {
        super(con, params, vo, line);
        init();
    }

    @Override
    public Switch clone() {
        // Switch has no state of its own to reset beyond what ClayFlow's clone handles.
        Switch x = (Switch) super.clone();
        x.init();
        return x;
    }

    private void init() {
    }

}
