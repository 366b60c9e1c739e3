/*
 * Loads theme drawables into OpenGL ES textures on demand and caches the generated texture id per
 * name, so each name is decoded and uploaded once until clear is called. The map and scratch id
 * array are static and shared by the lazily created singleton. Any failure leaves the name
 * uncached, so get returns 0 and tries again on the next call.
 */
package com.galtalor.framework.main.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TextureCache {
	private static HashMap<String, Integer> mTextureCache;
	/**
	 * Scratch slot that receives the id from glGenTextures; its value is copied into the map right
	 * after the upload.
	 */
	private static int[] mTextures = new int[1];
	private static TextureCache _instance = null;

	public static TextureCache getInstance() {
		if (_instance == null)
			_instance = new TextureCache();

		return _instance;
	}

	private TextureCache() {
		// Each construction replaces the static map, so getInstance's lazy creation is what keeps
		// one map alive.
		mTextureCache = new HashMap<String, Integer>();
	}

	public int get(GL10 pGl, String pTextureName) {
		// A null name never reaches the map or GL and always yields 0.
		if (pTextureName == null)
			return 0;

		// Only a miss issues GL calls; a hit skips straight to the lookup at the end.
		if (mTextureCache.containsKey(pTextureName) == false) {
			InputStream fis = null;
			try {
				try {
					int id = ClaystoneThemes.getInstance().getTheme().R.drawable(pTextureName);
					if (id != 0)
						fis = ClaystoneThemes.getInstance().getTheme().getResources().openRawResource(id);
				} catch (Resources.NotFoundException e) {
					// ignored, the fallback texture is used below
				}

				// Reached when the theme maps the name to id 0 or its lookup threw
				// NotFoundException, so the "panel" drawable is loaded and cached under the
				// requested name.
				if (fis == null) {
					// texture not found in the theme, fall back to the "panel" texture
					int id = ClaystoneThemes.getInstance().getTheme().R.drawable("panel");
					fis = ClaystoneThemes.getInstance().getTheme().getResources().openRawResource(id);
				}

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = BitmapFactory.decodeStream(fis, null, opts);

				pGl.glGenTextures(1, mTextures, 0);
				pGl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
				pGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				pGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
				// Mipmap generation is enabled before texImage2D so the mip levels that the
				// LINEAR_MIPMAP_NEAREST minification filter samples are built during the upload.
				pGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);

				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				// GL holds its own copy after the upload, so the bitmap's pixel memory can be
				// released at once.
				bitmap.recycle();
				mTextureCache.put(pTextureName, mTextures[0]);
			} catch (java.lang.Exception e) {
				Util.logE("Claystone :: TextureCache - Exception caught while creating texture : " + pTextureName
						+ " : " + e);
			} catch (OutOfMemoryError err) {
				Stabilizer.getInstance().memoryError(err, null);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e1) {
						// ignored
					}
				}
			}
		}

		// Returns 0 when loading failed, because nothing was put for the name.
		if (mTextureCache.size() > 0 && mTextureCache.containsKey(pTextureName))
			return mTextureCache.get(pTextureName);
		else
			return 0;
	}

	/**
	 * Empties the name-to-id map only and makes no GL calls, so the next get for any name
	 * generates and uploads a fresh texture.
	 */
	public void clear() {
		mTextureCache.clear();
	}
}
