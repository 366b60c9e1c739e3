// Stand-in for the min3d renderer library (not rebuilt): keeps the textures' bitmaps by id instead of uploading
// them to GL.
package min3d.core;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentHashMap;

public class TextureManager
{
	private final ConcurrentHashMap<String, Bitmap> mTextures = new ConcurrentHashMap<String, Bitmap>();

	public String addTextureId(Bitmap b, String id, boolean generateMipMap)
	{
		mTextures.put(id, b);
		return id;
	}

	public void replaceTexture(Bitmap b, String id)
	{
		mTextures.put(id, b);
	}

	public void deleteTexture(String id)
	{
		mTextures.remove(id);
	}

	public boolean contains(String id)
	{
		return mTextures.containsKey(id);
	}
}
