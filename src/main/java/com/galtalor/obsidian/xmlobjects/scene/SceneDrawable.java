/*
 * Shows a texture on a primitive, choosing a drawable resource id from the textureId param or,
 * failing that, from an Integer returned by the intent method named in intentField. The bitmap for
 * an id is decoded only when it is not yet in a static cache, then registered with the min3d
 * texture manager under the label "bitmap" plus the id. The object stays visible only while it has
 * a texture. InitScene clears the textures so an object that is reused re-resolves its texture on
 * the next update.
 */
package com.galtalor.obsidian.xmlobjects.scene;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtalor.obsidian.messages.InitSceneMessage;
import com.galtalor.obsidian.messages.UnloadMessage;
import com.galtalor.obsidian.messages.UpdateSceneMessage;
import com.galtalor.obsidian.util.ConstructorVo;
import com.galtalor.obsidian.util.Util;
import com.galtalor.obsidian.xmlobjects.ClayParams;

import java.lang.reflect.Method;
import java.util.HashMap;

import min3d.Shared;
import min3d.Utils;
import min3d.vos.TextureVo;

public class SceneDrawable extends ClayPrimitive implements Cloneable
  {
  private TextureVo mTextureVo;
  /**
   * Static, so every instance shares the cache, and bitmaps are only ever added to it in this
   * class.
   */
  private static HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>(30);

  public SceneDrawable(Context context, ClayParams attrs, ConstructorVo ctorVo, Integer xmlLine) throws Exception
    {
    super(context, attrs, ctorVo, xmlLine);
    init();
    
    }

  @Override
  public SceneDrawable clone()
    {
    SceneDrawable vo = (SceneDrawable)super.clone();
    vo.init();
    return vo;
    }

  private void init()
    {
    mTextureVo = null;
    
    }
  

  @Override
  protected void onInitScene(InitSceneMessage msg)
    {
    super.onInitScene(msg);
    
    // Dropping the old texture makes the texture block below run again on the next update.
    if (mMinObject != null && mMinObject.textures().size() != 0)
      mMinObject.textures().clear();
    
    }

  @Override
  protected void onUpdateScene(UpdateSceneMessage msg)
    {
    super.onUpdateScene(msg);
    
    // Without a min3d object or while not alive, the texture and visibility are left untouched.
    if (mMinObject == null || !alive())
      return;

    // 1st, optional resource reference passed in the attributes
    
    int textureId = this.referenceParam("textureId");
    
    // 2nd, otherwise ask the intent for the resource id via the method named in "intentField"
    
    if (textureId == 0)
      {
      Object intentValue = loadObjectFromIntent();
      // Any non-Integer result, including null from a failed lookup, leaves textureId at 0, so no
      // texture is added.
      if (intentValue instanceof Integer)
        textureId = (Integer)intentValue;
      }
    
    // A texture is attached only once; further updates skip this block until InitScene clears the
    // list.
    if (mMinObject.textures().size() == 0 && textureId != 0)
      {
      // For example, resource id 42 becomes the label "bitmap42", shared by every drawable using
      // that id.
      String bitmapLabel = "bitmap" + textureId;
      if (!Shared.textureManager().contains(bitmapLabel))
        {
        Bitmap bitmap;
         
        if (mBitmapCache.containsKey(bitmapLabel))
          bitmap = mBitmapCache.get(bitmapLabel);
        else
          {
          bitmap = Utils.makeBitmapFromResourceId(activity(), textureId);
          mBitmapCache.put(bitmapLabel, bitmap);
          }
          
        Shared.textureManager().addTextureId(bitmap, bitmapLabel, false);
        }

      mTextureVo = new TextureVo(bitmapLabel);
      mMinObject.textures().addReplace(mTextureVo);
      }
    
    // Visibility follows the texture list, so an object with no resolvable id stays hidden.
    mMinObject.isVisible(mMinObject.textures().size() != 0);
    
    }
  
  @Override
  protected void onUnload(UnloadMessage msg)
    {
    super.onUnload(msg);
    Util.logDD("TODO: SceneDrawable.onUnload() - create a manager perhaps to track bitmaps and clear it out there.");
    }

  /**
   * Looks up a public no-argument method on the intent's class by the name in intentField and
   * invokes it. Any failure, such as a missing param, no such method or an exception in the call,
   * returns null.
   */
  private Object loadObjectFromIntent()
    {
    Object result = null;

    try
      {
      // 1st, get a handle to the object's class
      
      Class<?> classObj = intent().getClass();
  
      // 2nd, get a handle to the method
      
      Method methodObj = classObj.getMethod(this.stringParam("intentField"));
      
      // 3rd, invoke
      
      result = methodObj.invoke(intent(), null);
      }
    catch (Throwable t)
      {
      // ignore errors, null output will determine if it fails
      
      }

    return result;
    
    }
  
  }
