package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.LoadCompleteMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

/**
 * Validates at load time that the fogNear, fogFar and fogColor attributes exist, logging each one
 * that is missing. On InitScene it copies the near and far distances and the color to the scene
 * and then turns fog on.
 */
public class SceneFog extends ClayObject implements Cloneable
  {
  public SceneFog(Context context, ClayParams attrs, ConstructorVo ctorVo, Integer xmlLine) throws Exception
    {
    super(context, attrs, ctorVo, xmlLine);
    init();
    
    }

  @Override
  public SceneFog clone()
    {
    SceneFog vo = (SceneFog)super.clone();
    vo.init();
    return vo;
    }

  private void init()
    {
    
    }
  
  @Override
  protected void onLoadComplete(LoadCompleteMessage msg)
    {
    super.onLoadComplete(msg);
    
    // A missing attribute is only logged; loading continues and InitScene still enables fog with
    // whatever the param getters return.
    if (this.stringParam("fogNear") == null) this.logError("Attrib 'fogNear' is missing.");
    if (this.stringParam("fogFar") == null) this.logError("Attrib 'fogFar' is missing.");
    if (this.stringParam("fogColor") == null) this.logError("Attrib 'fogColor' is missing.");
    
    }

  @Override
  protected void onInitScene(InitSceneMessage msg)
    {
    scene().fogNear(this.floatParam("fogNear"));
    scene().fogFar(this.floatParam("fogFar"));
    scene().fogColor().setAll(this.colorParam("fogColor"));
    // Fog is enabled only after its distances and color are set, so it never shows with the
    // previous values.
    scene().fogEnabled(true);
    
    }
  
  }
