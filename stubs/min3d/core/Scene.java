// Stand-in for the min3d renderer library (not rebuilt): the scene's root objects, camera, lights, background
// and fog settings, kept for the stand-in Renderer, which draws nothing.
package min3d.core;

import java.util.ArrayList;

import min3d.vos.CameraVo;
import min3d.vos.Color4;
import min3d.vos.Light;

public class Scene extends Object3dContainer
{
	private CameraVo mCamera;
	private final ArrayList<Light> mLights = new ArrayList<Light>();
	private final Color4 mBackgroundColor = new Color4(0, 0, 0, 255);
	private final Color4 mFogColor = new Color4(255, 255, 255, 255);
	private float mFogNear, mFogFar;
	private boolean mFogEnabled;

	public Scene()
	{
		reset();
	}

	/** Empties the scene and puts back its defaults. */
	public void reset()
	{
		mChildren.clear();
		mLights.clear();
		mCamera = new CameraVo();
		mBackgroundColor.setAll(0xff000000L);
		mFogEnabled = false;
	}

	public CameraVo camera() { return mCamera; }
	public void camera(CameraVo camera) { mCamera = camera; }
	public ArrayList<Light> lights() { return mLights; }
	public Color4 backgroundColor() { return mBackgroundColor; }
	public Color4 fogColor() { return mFogColor; }
	public void fogNear(float f) { mFogNear = f; }
	public void fogFar(float f) { mFogFar = f; }
	public void fogEnabled(boolean b) { mFogEnabled = b; }
}
