// Stand-in for the min3d renderer library (not rebuilt): the renderer and texture manager that RendererActivity
// sets up, shared statically.
package min3d;

import min3d.core.Renderer;
import min3d.core.TextureManager;

public class Shared
{
	private static Renderer mRenderer;
	private static TextureManager mTextureManager;

	public static Renderer renderer() { return mRenderer; }
	public static void renderer(Renderer r) { mRenderer = r; }
	public static TextureManager textureManager() { return mTextureManager; }
	public static void textureManager(TextureManager t) { mTextureManager = t; }
}
