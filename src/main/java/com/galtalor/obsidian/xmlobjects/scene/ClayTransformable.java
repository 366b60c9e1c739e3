/*
 * Keeps a position, rotation, scale and alpha in one Transform, filled from the object's XML float
 * params, and mirrors position, rotation and scale onto the object's min3d object. The scene
 * lifecycle drives attachment. An InitSceneMessage only marks the object ready. The next
 * UpdateSceneMessage adds the min3d object to the parent's min3d object and applies the transform
 * once. An UninitSceneMessage detaches it and clears both flags, so a later InitScene and
 * UpdateScene pair attaches it again.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.core.Transform;
import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UninitSceneMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.vos.Number3d;

public class ClayTransformable extends ClayObject implements Cloneable
  {
  Transform mTransform;
  private boolean mMinObjectAdded;
  private boolean mInitSceneCalled;

  public ClayTransformable(Context context, ClayParams attrs, ConstructorVo ctorVo, Integer xmlLine) throws Exception
    {
    super(context, attrs, ctorVo, xmlLine);
    init();
    
    }

  @Override
  public ClayTransformable clone()
    {
    ClayTransformable vo = (ClayTransformable)super.clone();
    vo.init();
    return vo;
    }

  private void init()
    {
    // Each instance and each clone gets its own Transform, because clone() calls init() again
    // after super.clone().
    mTransform = new Transform();

    mMinObjectAdded = false;
    mInitSceneCalled = false;
    
    // Position is always taken from the params, while rotation and scale below are written only
    // when the param is non-zero, so a zero keeps whatever the new Transform starts with.
    position().x = floatParam("x");
    position().y = floatParam("y");
    position().z = floatParam("z");
    
    if (floatParam("rotateX") != 0f)  rotation().x = floatParam("rotateX");
    if (floatParam("rotateY") != 0f)  rotation().y = floatParam("rotateY");
    if (floatParam("rotateZ") != 0f)  rotation().z = floatParam("rotateZ");

    if (floatParam("scaleX") != 0f)  scale().x = floatParam("scaleX");
    if (floatParam("scaleY") != 0f)  scale().y = floatParam("scaleY");
    if (floatParam("scaleZ") != 0f)  scale().z = floatParam("scaleZ");
    
    alpha(floatParam("alpha"));
    
    }
  
  @Override
  public Transform transform()
    {
    return mTransform;
    }

  public void transform(Transform value)
    {
    // The value is cloned so later edits to the caller's Transform, such as a scroller's slot
    // template, do not move this object.
    mTransform = value.clone();
    applyTransform();
    }

  public Number3d position()
    {
    return mTransform.position();
    }

  public Number3d rotation()
    {
    return mTransform.rotation();
    }

  public Number3d scale()
    {
    return mTransform.scale();
    }

  public float alpha()
    {
    return mTransform.alpha();
    }

  public void alpha(float value)
    {
    mTransform.alpha(value);
    }

  @Override
  protected void onInitScene(InitSceneMessage msg)
    {
    // Clearing the added flag here lets the next update attach the min3d object again after a
    // reuse.
    mMinObjectAdded = false;
    mInitSceneCalled = true;
    
    }

  @Override
  protected void onUpdateScene(UpdateSceneMessage msg)
    {
    // Add this object's min3d object to its parent's min3d object once the scene has been initialized
    
    if (!mMinObjectAdded && mInitSceneCalled && mMinObject != null)
      {
      // The flag is set before attaching so the add and the first applyTransform run only once per
      // InitScene.
      mMinObjectAdded = true;
      parent().minObject().addChild(mMinObject);
      this.applyTransform();
      }

    }

  @Override
  protected void onUninitScene(UninitSceneMessage msg)
    {
    mMinObjectAdded = false;
    mInitSceneCalled = false;
    
    if (mMinObject != null)
      parent().minObject().removeChild(mMinObject);
    
    }

  public void applyTransform()
    {
    // Only position, rotation and scale are copied; alpha stays in the Transform alone.
    if (mMinObject != null)
      {
      mMinObject.position().setAllFrom(position());
      mMinObject.rotation().setAllFrom(rotation());
      mMinObject.scale().setAllFrom(scale());
      }
    
    }
  
  }
