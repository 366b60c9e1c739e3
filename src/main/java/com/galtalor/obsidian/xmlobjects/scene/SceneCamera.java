/*
 * Drives the scene's min3d camera from this object's position and a look-at target read from the
 * lookAtX, lookAtY and lookAtZ params. On the first UpdateSceneMessage after an init, it copies
 * position and target, applies non-zero clip distances and installs the camera on the scene. Each
 * later update copies the position again and raises the target's y by an eased look-ahead offset
 * that callers set through lookAhead(float).
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import min3d.vos.CameraVo;
import min3d.vos.Number3d;

public class SceneCamera extends ClayTransformable implements Cloneable
  {
  private CameraVo mCamera;
  private Number3d mTarget;
  private float mLookAhead;
  private float mLookDelta;
  private boolean mInScene;

  public SceneCamera(Context context, ClayParams attrs, ConstructorVo ctorVo, Integer xmlLine) throws Exception
    {
    super(context, attrs, ctorVo, xmlLine);
    init();
    
    }

  @Override
  public SceneCamera clone()
    {
    SceneCamera vo = (SceneCamera)super.clone();
    vo.init();
    return vo;
    }

  private void init()
    {
    mInScene = false;
    mLookDelta = 0f;
    mLookAhead = 0f;
    
    mCamera = new CameraVo();
    mTarget = new Number3d(); 
    mTarget.setAll(this.floatParam("lookAtX"), this.floatParam("lookAtY"), this.floatParam("lookAtZ"));
    
    }
  
  @Override
  protected void onInitScene(InitSceneMessage msg)
    {
    // Resetting this makes the next update reinstall and reconfigure the camera.
    mInScene = false;
    }

  @Override
  protected void onUpdateScene(UpdateSceneMessage msg)
    {
    // If/once added
    
    if (!mInScene)
      {
      mInScene = true;
      mCamera.position.setAllFrom(position());

      mCamera.target.setAllFrom(mTarget);
      
      // A zero clip value leaves the frustum's existing near or far plane unchanged.
      if (this.floatParam("clipNear") != 0)
        mCamera.frustum.zNear(this.floatParam("clipNear"));
      
      if (this.floatParam("clipFar") != 0)
        mCamera.frustum.zFar(this.floatParam("clipFar"));

      scene().camera(mCamera);
      }
    else
      {
      // Ease the look delta towards the look-ahead value
      
      mLookDelta += ((mLookAhead - mLookDelta) / 5);
      mCamera.position.setAllFrom(position());
      // Only the target's y is offset; the look-ahead never changes x or z.
      mCamera.target.setAll(mTarget.x, mTarget.y + mLookDelta, mTarget.z);
      }

    }

  public Number3d target()
    {
    return mTarget;
    }

  public float lookAhead()
    {
    return mLookAhead;
    }

  public void lookAhead(float value)
    {
    mLookAhead = value;
    }
  
  }
