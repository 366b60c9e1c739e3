// Stand-in for the min3d renderer library (not rebuilt). It draws nothing: on each frame it lets the activity
// update the scene and measures fps. On a frame with picking on it does the colour pick in software: it projects
// the triangles of the visible objects through the scene's camera, takes the nearest one under the picking point,
// writes its defaultColor (or the background colour) into the picked pixel buffer and reports it to
// RendererActivity.onPicked, then turns picking off.
package min3d.core;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import min3d.vos.CameraVo;
import min3d.vos.Color4;
import min3d.vos.Number3d;

public class Renderer implements GLSurfaceView.Renderer
{
	private final RendererActivity mActivity;
	private final Scene mScene;
	private GL10 mGl;
	private int mWidth, mHeight;

	private float mFps = 0, mLowFps = -1;
	private long mFpsStart = 0;
	private int mFrames = 0;
	private boolean mLogFps;

	private boolean mPickingEnabled, mReflectionsEnabled, mTranslucentEnabled;
	private float mPickingX, mPickingY;
	private ByteBuffer mPickedPixelBuffer;

	public Renderer(RendererActivity activity, Scene scene)
	{
		mActivity = activity;
		mScene = scene;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mGl = gl;
		mActivity.initScene();
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		mGl = gl;
		mWidth = w;
		mHeight = h;
	}

	public void onDrawFrame(GL10 gl)
	{
		mActivity.updateScene();
		if (mPickingEnabled)
		{
			pick();
		}
		countFrame();
	}

	private void countFrame()
	{
		long now = System.currentTimeMillis();
		if (mFpsStart == 0)
		{
			mFpsStart = now;
		}
		mFrames++;
		if (now - mFpsStart >= 1000)
		{
			mFps = mFrames * 1000f / (now - mFpsStart);
			mLowFps = (mLowFps == -1) ? mFps : Math.min(mLowFps, mFps);
			mFrames = 0;
			mFpsStart = now;
			if (mLogFps)
			{
				android.util.Log.v("min3d", "FPS: " + mFps);
			}
		}
	}

	private void pick()
	{
		mPickingEnabled = false;
		Color4 c = new Color4(mScene.backgroundColor().r, mScene.backgroundColor().g, mScene.backgroundColor().b, 255);
		float[] best = { Float.MAX_VALUE };
		Object3d hit = pickIn(mScene, new ArrayList<Object3d>(), best);
		if (hit != null)
		{
			c = new Color4(hit.defaultColor().r, hit.defaultColor().g, hit.defaultColor().b, hit.defaultColor().a);
		}
		if (mPickedPixelBuffer != null)
		{
			mPickedPixelBuffer.clear();
			mPickedPixelBuffer.put((byte)c.r).put((byte)c.g).put((byte)c.b).put((byte)c.a);
			mPickedPixelBuffer.rewind();
		}
		mActivity.onPicked(c);
	}

	/** Nearest visible object of the subtree under the picking point; chain holds o's ancestors, innermost last. */
	private Object3d pickIn(Object3d o, ArrayList<Object3d> chain, float[] best)
	{
		if (!o.isVisible())
		{
			return null;
		}
		Object3d hit = null;
		chain.add(o);
		Vertices v = o.vertices();
		for (short[] f : o.faces())
		{
			float[][] s = new float[3][];
			for (int k = 0; k < 3; k++)
			{
				s[k] = toScreen(chain, v.get(f[k], 0), v.get(f[k], 1), v.get(f[k], 2));
			}
			if (s[0] == null || s[1] == null || s[2] == null)
			{
				continue;
			}
			float d = (s[1][0] - s[0][0]) * (s[2][1] - s[0][1]) - (s[2][0] - s[0][0]) * (s[1][1] - s[0][1]);
			if (d == 0)
			{
				continue;
			}
			float b1 = ((mPickingX - s[0][0]) * (s[2][1] - s[0][1]) - (s[2][0] - s[0][0]) * (mPickingY - s[0][1])) / d;
			float b2 = ((s[1][0] - s[0][0]) * (mPickingY - s[0][1]) - (mPickingX - s[0][0]) * (s[1][1] - s[0][1])) / d;
			if (b1 >= 0 && b2 >= 0 && b1 + b2 <= 1)
			{
				float depth = s[0][2] + b1 * (s[1][2] - s[0][2]) + b2 * (s[2][2] - s[0][2]);
				if (depth < best[0])
				{
					best[0] = depth;
					hit = o;
				}
			}
		}
		if (o instanceof Object3dContainer)
		{
			Object3dContainer c = (Object3dContainer)o;
			for (int i = 0; i < c.numChildren(); i++)
			{
				Object3d h = pickIn(c.getChildAt(i), chain, best);
				hit = (h != null) ? h : hit;
			}
		}
		chain.remove(chain.size() - 1);
		return hit;
	}

	/** Screen x, y and view depth of a point of chain's last object, or null behind the near plane. */
	private float[] toScreen(ArrayList<Object3d> chain, float x, float y, float z)
	{
		float[] p = { x, y, z };
		for (int i = chain.size() - 1; i >= 0; i--)
		{
			Object3d o = chain.get(i);
			p[0] *= o.scale().x; p[1] *= o.scale().y; p[2] *= o.scale().z;
			rotate(p, 0, 1, o.rotation().z);
			rotate(p, 2, 0, o.rotation().y);
			rotate(p, 1, 2, o.rotation().x);
			p[0] += o.position().x; p[1] += o.position().y; p[2] += o.position().z;
		}
		CameraVo cam = mScene.camera();
		float[] f = norm(sub(cam.target, cam.position));
		float[] s = norm(cross(f, new float[] { cam.upAxis.x, cam.upAxis.y, cam.upAxis.z }));
		float[] u = cross(s, f);
		float[] d = { p[0] - cam.position.x, p[1] - cam.position.y, p[2] - cam.position.z };
		float depth = dot(d, f);
		if (depth < cam.frustum.zNear())
		{
			return null;
		}
		int w = mWidth > 0 ? mWidth : 1, h = mHeight > 0 ? mHeight : 1;
		float t = (float)Math.tan(Math.toRadians(cam.frustum.fovY() / 2));
		float nx = dot(d, s) / (depth * t * w / h), ny = dot(d, u) / (depth * t);
		return new float[] { (nx + 1) / 2 * w, (1 - ny) / 2 * h, depth };
	}

	/** Rotates p by deg degrees in the plane from axis a towards axis b. */
	private static void rotate(float[] p, int a, int b, float deg)
	{
		double r = Math.toRadians(deg);
		float pa = p[a], pb = p[b];
		p[a] = (float)(pa * Math.cos(r) - pb * Math.sin(r));
		p[b] = (float)(pa * Math.sin(r) + pb * Math.cos(r));
	}

	private static float[] sub(Number3d a, Number3d b) { return new float[] { a.x - b.x, a.y - b.y, a.z - b.z }; }
	private static float dot(float[] a, float[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
	private static float[] cross(float[] a, float[] b)
	{
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}
	private static float[] norm(float[] a)
	{
		float l = (float)Math.sqrt(dot(a, a));
		return l == 0 ? a : new float[] { a[0] / l, a[1] / l, a[2] / l };
	}

	public GL10 gl() { return mGl; }
	public float fps() { return mFps; }
	public float lowFps() { return mLowFps; }
	public void logFps(boolean b) { mLogFps = b; }
	public void pickedPixelBuffer(ByteBuffer b) { mPickedPixelBuffer = b; }
	public void pickingXY(float x, float y) { mPickingX = x; mPickingY = y; }
	public void pickingEnabled(boolean b) { mPickingEnabled = b; }
	public void reflectionsEnabled(boolean b) { mReflectionsEnabled = b; }
	public void translucentEnabled(boolean b) { mTranslucentEnabled = b; }
}
