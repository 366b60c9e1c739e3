// Stand-in for the min3d renderer library (not rebuilt): an Activity that owns the scene, the renderer and a
// GLSurfaceView that never gets a GL thread. Frames run on the main looper instead, as the device's GL thread
// would run them: the first frame creates the surface (Renderer.onSurfaceCreated -> initScene) and a change of the
// view's size is reported (onSurfaceChanged), each frame calls Renderer.onDrawFrame (-> updateScene), and frames
// repeat every 16 ms while rendering continuously, else once per requestRender, from resume until pause. Events
// queued with queueEvent run on the same looper, in order with the frames. Nothing is drawn; the GL handed to the
// renderer is com.galtalor.device.StandInGL.
package min3d.core;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.galtalor.device.StandInGL;

import min3d.Shared;
import min3d.vos.Color4;

public class RendererActivity extends Activity
{
	public Scene scene;
	protected GLSurfaceView _glSurfaceView;
	private Renderer mRenderer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		scene = new Scene();
		mRenderer = new Renderer(this, scene);
		Shared.renderer(mRenderer);
		Shared.textureManager(new TextureManager());
		_glSurfaceView = new FrameView(this);
		glSurfaceViewConfig();
		onCreateSetContentView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_glSurfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_glSurfaceView.onPause();
	}

	protected void glSurfaceViewConfig()
	{
	}

	protected void onCreateSetContentView()
	{
		setContentView(_glSurfaceView);
	}

	public GLSurfaceView glSurfaceView()
	{
		return _glSurfaceView;
	}

	public void renderContinuously(boolean b)
	{
		_glSurfaceView.setRenderMode(b ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public boolean renderContinuously()
	{
		return _glSurfaceView.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	}

	/** Called on the first frame of a new surface. */
	public void initScene()
	{
	}

	/** Called on every frame. */
	public void updateScene()
	{
	}

	/** Called with the colour under the picking point after a frame with picking on. */
	public void onPicked(Color4 color)
	{
	}

	/** The GLSurfaceView, with the GL thread played by the main looper. */
	private class FrameView extends GLSurfaceView
	{
		private final Handler mLooper = new Handler(Looper.getMainLooper());
		private int mMode = RENDERMODE_CONTINUOUSLY;
		private boolean mRunning, mSurface, mPosted;
		private int mWidth, mHeight;
		private final Runnable mFrame = new Runnable()
		{
			@Override
			public void run()
			{
				mPosted = false;
				if (!mRunning)
				{
					return;
				}
				if (!mSurface)
				{
					mSurface = true;
					mRenderer.onSurfaceCreated(StandInGL.create(), null);
				}
				int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
				int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
				if (w != mWidth || h != mHeight)
				{
					mWidth = w;
					mHeight = h;
					mRenderer.onSurfaceChanged(mRenderer.gl(), w, h);
				}
				mRenderer.onDrawFrame(mRenderer.gl());
				if (mMode == RENDERMODE_CONTINUOUSLY)
				{
					post(16);
				}
			}
		};

		FrameView(Context context)
		{
			super(context);
		}

		private void post(long delay)
		{
			if (mRunning && !mPosted)
			{
				mPosted = true;
				mLooper.postDelayed(mFrame, delay);
			}
		}

		@Override
		public void onResume()
		{
			mRunning = true;
			post(0);
		}

		@Override
		public void onPause()
		{
			mRunning = false;
			mLooper.removeCallbacks(mFrame);
			mPosted = false;
		}

		@Override
		public void setRenderMode(int mode)
		{
			mMode = mode;
			if (mode == RENDERMODE_CONTINUOUSLY)
			{
				post(16);
			}
		}

		@Override
		public int getRenderMode()
		{
			return mMode;
		}

		@Override
		public void requestRender()
		{
			post(0);
		}

		@Override
		public void queueEvent(Runnable r)
		{
			mLooper.post(r);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing)
		{
			finishDrawing.run();
		}
	}
}
