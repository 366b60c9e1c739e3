// Stand-in for the min3d renderer library (not rebuilt): the renderer, texture manager and context that
// RendererActivity sets up, shared statically.
package min3d;

import android.content.Context;

import min3d.core.Renderer;
import min3d.core.TextureManager;

public class Shared
{
	private static Context mContext;
	private static Renderer mRenderer;
	private static TextureManager mTextureManager;

	public static Context context() { return mContext; }
	public static void context(Context c) { mContext = c; }
	public static Renderer renderer() { return mRenderer; }
	public static void renderer(Renderer r) { mRenderer = r; }
	public static TextureManager textureManager() { return mTextureManager; }
	public static void textureManager(TextureManager t) { mTextureManager = t; }
}
