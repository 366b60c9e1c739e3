/*
 * Plain tree node with no behaviour of its own beyond what ClayObject provides.
 */
package com.galtalor.obsidian.xmlobjects;

import android.content.Context;

import com.galtalor.obsidian.util.ConstructorVo;

public class Globals extends ClayObject
{
    public Globals(Context context, ClayParams params, ConstructorVo ctorVo, Integer lineNum)
    throws Exception
    {
        super(context, params, ctorVo, lineNum);
    }

}
