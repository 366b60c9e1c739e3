package com.galtalor.framework.main.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtalor.R;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.main.sequencing.sequences.ActivateStackSequence;
import com.galtalor.framework.main.sequencing.sequences.SetDesktopStateSequence;
import com.galtalor.framework.main.stackstate.ButterflyStackState;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;
import com.galtalor.framework.view.LaunchBar;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Desktop extends GLSurfaceView implements GLSurfaceView.Renderer {

	// Desktop states.
	public enum State {
		DOUBLE_STACK,
		FULL_SCREEN,
		FULL_STACK,
		BUTTERFLY,
	}

	public interface OnPanelSizeChangedListener {
		void onPanelSizeChanged(int newWidth, int newHeight);
	}

	// Margin around the edges of the desktop.
	public static final int DESKTOP_MARGIN = 6;

	// Landscape launchbar and minimized tray widths in pixels.
	public static final int LANDSCAPE_LAUNCHBAR_WIDTH = 90;
	public static final int LANDSCAPE_MINIMIZED_TRAY_WIDTH = 110;

	// Portrait launchbar and minimized tray heights in pixels.
	public static final int PORTRAIT_LAUNCHBAR_HEIGHT = 90;
	public static final int PORTRAIT_MINIMIZED_TRAY_HEIGHT = 110;

	// Keeps track of the current desktop state.
	public State mState;

	// Keeps track of whether we're in landscape or portrait mode.
	public boolean mLandscape = true;

	// Dimensions of the displayable 3D space in world coordinates.
	static public float m3DPanelWidth, m3DPanelHeight;

	// Offset and gutter in world coordinates to placing stacks on the ground
	// plane.
	static public float m3DStackOffsetX, m3DStackOffsetY;
	static public float m3DStackGutterX, m3DStackGutterY;

	// Desktop width and height in pixels.
	public int mWidth, mHeight;

	// Camera.
	public Camera mCamera;

	// Backdrop.
	public Backdrop mBackdrop;

	// List of stacks.
	public final ArrayList<Stack> mStacks = new ArrayList<Stack>();
	private Stack mHomeStack;

	OnPanelSizeChangedListener mOnPanelSizeChangedListener = null;

	private Stack mActiveStack;
	private Stack mOldActiveStack;

	// Corners of the panel area in world coordinates.
	public static float[] m3DPanelBottomRight = new float[4];
	public static float[] m3DPanelTopLeft = new float[4];

	// Lock for limiting draw thread access to desktop state.
	public static Object mRenderLock = new Object();
	public boolean mHandlingTouch;
	public Boolean mFullScreenToggling = false;
	
	// Whether anything was still animating in the last frame.
	private boolean mStillAnimating;
	
	// Frames left to render before the render complete handlers are called.
	private int mRenderCompleteCountdown = 0;

	public interface RenderCompleteHandler {
		public void onRenderComplete();
	}

	private ArrayList<RenderCompleteHandler> mRenderCompleteHandler = new ArrayList<Desktop.RenderCompleteHandler>();
	
	public interface AnimationCompleteHandler {
		public void onAnimationComplete();
	}

	private ArrayList<AnimationCompleteHandler> mAnimationCompleteHandler = new ArrayList<Desktop.AnimationCompleteHandler>();

	// Animation objects.
	private ActivateStackSequence mActivateStackSequence;
	private SetDesktopStateSequence mSetDesktopStateSequence;

	// The activity that owns us.
	private MainActivity mMain;

	// Track whether we're ready for events that will enable us to do some
	// stuff.
	private boolean mSurfaceReady = false;
	
	public boolean isAnimating()
	{
		boolean bIsAnimating;
		// mStillAnimating is written on the render thread inside this lock.
		synchronized (Desktop.mRenderLock) {
			bIsAnimating = mStillAnimating;
		}
		return bIsAnimating;
	}
	
	// Created successfully, can be drawn without crashing.
	private boolean mCreated = false;

	// Preference access
	private SharedPreferences mSharedPreferences = null;
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = null;

	// BEGIN Android Desktop.
	public Desktop(Context context) {
		super(context);
		try {
			init(context);
		} catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}

	public Desktop(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			init(context);
		} catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}

	/*
	 * Routine which initializes our class.
	 */
	public void init(Context context) {
		try {
			// RGBA 8888 with a 16-bit depth buffer and no stencil.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			// Translucent surface format.
			getHolder().setFormat(PixelFormat.TRANSLUCENT);

			// Register ourselves as the objects who will handle OpenGL ES
			// rendering duties.
			setRenderer(this);

			mCamera = new Camera(0.f, 0.f, 2.f, 0.f, 0.f, 0.f);

            mBackdrop = new Backdrop();

			// Ensure that we get touchpad and key events.
			requestFocus();
			setFocusableInTouchMode(true);

			mMain = (MainActivity) context;

			// Keep track of the initial state.
			mState = Prefs.mStartupState;

			// Set up stacks. The order of mStacks determines the layout order.
			mStacks.add(new Stack("FILES", this,
					R.string.main_stack_label_files));
			mStacks.add(new Stack("CONTACTS", this,
					R.string.contacts_name));
			mStacks.add(new Stack("WEB_BROWSERS", this,
					R.string.main_stack_label_web_browsers));
			mStacks.add(new Stack("FEEDS", this,
					R.string.news_title));
			mStacks.add(new Stack("PHOTOS", this,
					R.string.photos_name));
			mStacks.add(new Stack("VIDEOS", this,
					R.string.videos_name));
			mStacks.add(new Stack("FEATURED_MOVIES", this,
					R.string.entertainment_featured_movies));
			mStacks.add(new Stack("FEATURED_FEEDS", this,
					R.string.entertainment_featured_feeds));
			mStacks.add(new Stack("MOVIES", this,
					R.string.stack_name_movies));
			mStacks.add(new Stack("APPS", this,
					R.string.stack_name_apps));
			mStacks.add(new Stack("BOOKS", this,
					R.string.stack_name_books));
			mStacks.add(new Stack("MUSIC", this,
					R.string.stack_name_music));
			mStacks.add(new Stack("GOOGLE_PLAY", this,
					R.string.google_play));
			mStacks.add(new Stack("CONTENT", this,
					R.string.text_claystone));
			mStacks.add(new Stack("HOME_SCREEN", this,
					R.string.homescreen_name));

			// the last stack is "HOME_SCREEN".
			mHomeStack = mStacks.get(mStacks.size() - 1);

			// The home stack is initially active.
			updateActiveStack(mHomeStack);

			// Render only when there's a change in the drawing.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);			

			mActivateStackSequence = new ActivateStackSequence();
			mSetDesktopStateSequence = new SetDesktopStateSequence();
			bindSharedPreferences();
			// Left false if any earlier step throws, which keeps onDrawFrame from drawing.
			mCreated = true;
		} catch (Throwable t) {
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().handleNotCreated();
			} else {
				Stabilizer.getInstance().report(t);
			}
		}

	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			gl.glClearColor(0.f, 0.f, 0.f, 0.f);
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glShadeModel(GL10.GL_SMOOTH);
			
			// We'll want textures.
			gl.glEnable(GL10.GL_TEXTURE_2D);

			// Set this globally instead of in Sprite.
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
			// Use the nicest perspective correction.
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			// A new GL context invalidates earlier texture names, so the cache is emptied before
			// each stack reloads its textures.
			TextureCache.getInstance().clear();

			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			// Restore each stack's textures.
			for (Stack s : mStacks) {
				s.restoreTextures(gl);
			}
			
			updateStackStates(false);
			requestRender();
		} catch (Throwable t) {
			mCreated = false;
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().handleNotCreated();
			} else {
				Stabilizer.getInstance().report(t);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		try {
			// Set before the early return, so the preference listener can refresh the promo badge
			// even when the first surface change happens in full screen.
			mSurfaceReady = true;
			// If we're toggling full screen, don't rebuild the world ... just return.
			if (mFullScreenToggling || getState() == State.FULL_SCREEN) {
				mFullScreenToggling = false;
				return;
			}

			// Guard against zero sizes for the glu calls below.
			if (height == 0) {
				height = 1;
			}
			if (width == 0) {
				width = 1;
			}

			// We need to know the size of the desktop.
			mWidth = width;
			mHeight = height;
			
			// Set the viewport and refresh the projection matrix.
			gl.glViewport(0, 0, width, height);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			
			// Decide whether we're in landscape or portrait mode.
			mLandscape = width > height;
			
			Prefs.onSurfaceChanged();
			
			// Set the projection.
			GLU.gluPerspective(gl, 45.f, (float) mWidth / mHeight, 0.1f, 100.f);

			// Set the modelview matrix.
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			
			final float[] model = new float[16];
			final float[] proj = new float[16];
			final int[] view = new int[4];

			((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, proj, 0);
			((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model, 0);
			((GL11) gl).glGetIntegerv(GL11.GL_VIEWPORT, view, 0);
			
			// Account for launchbar's presence.
			float launchbarWidth = 0.f;
			final LaunchBar launchbar = (LaunchBar) mMain.findViewById(R.id.launchbar);
			if (launchbar != null) {
				launchbarWidth = launchbar.getLaunchbarSize();
			}

			// Get the dimensions of the panel area of the screen
			// in terms of its distance from the origin in world coordinates.
			GLU.gluUnProject(0.f,
					mLandscape ? 0.f : launchbarWidth, 0.f, model, 0, proj,
					0, view, 0, m3DPanelTopLeft, 0);
			GLU.gluUnProject(mLandscape ? mWidth - launchbarWidth
					: mWidth, mHeight, 0.f, model, 0, proj, 0, view, 0,
					m3DPanelBottomRight, 0);
			m3DPanelWidth = m3DPanelBottomRight[0] - m3DPanelTopLeft[0];
			m3DPanelHeight = m3DPanelBottomRight[1] - m3DPanelTopLeft[1];

			// Set offset and gutter in world coordinates for placing stacks on the ground plane.
			// Offset is just halfway across the panel, if the x-axis origin is at the left edge of the panel.
			m3DStackOffsetX = m3DPanelWidth / 2f;
			m3DStackGutterX = m3DPanelWidth * Prefs.mStackGutterFactor;
			// Offset is just the negative (top edge in pixels, or equivalently, bottom edge in world) of the panel.
			m3DStackOffsetY = -m3DPanelBottomRight[1];
			m3DStackGutterY = m3DPanelHeight * Prefs.mStackGutterFactor;

            mBackdrop.setGroundY( -m3DPanelHeight / 2f);
			layoutStacks();
			
			for (Stack s : mStacks) {
				s.onSurfaceChanged(gl);
			}
			
			// Called after each stack has handled the new surface size.
			if (mOnPanelSizeChangedListener != null) {
				mOnPanelSizeChangedListener
						.onPanelSizeChanged(mActiveStack.getPanelViewWidth(), mActiveStack.getPanelViewHeight());
			}
			
			updatePromoBadge();
			
			if (mState == State.BUTTERFLY) {
				mCamera.setTargetEyeX(Prefs.mButterflyCamX);
				mCamera.setTargetCenterX(Prefs.mButterflyCamX + Prefs.mButterflyLookAtOffsetX);
				mCamera.setTargetEyeZ(Prefs.mButterflyCamZ);
			}
		} catch (Throwable t) {
			Util.logE(t, "Desktop.onSurfaceChanged");
			mCreated = false;
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().handleNotCreated();
			} else {
				Stabilizer.getInstance().report(t);
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		boolean matrixPushed = false;
		try {
			// If init or a surface callback failed, mCreated stays false and frames draw nothing.
			if (mCreated) {
				synchronized (Desktop.mRenderLock) {
					// Clear the color buffer.
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					
					// A full-screen toggle skips one frame after clearing it to transparent. This
					// return also skips the toolbar update below. onSurfaceChanged consumes the
					// same flag, so whichever runs first clears it.
					if (mFullScreenToggling || getState() == State.FULL_SCREEN) {
						mFullScreenToggling = false;
						return;
					}
					
					// Reset the modelview matrix.
					gl.glLoadIdentity();
	
					// Assume nothing is animating until told otherwise.
					mStillAnimating = false;
					
					// Push the MODELVIEW matrix.
					if (mCamera != null) {
						// Pushed and popped under the same null check, so the matrix stack stays
						// balanced only while mCamera does not change within a frame.
						gl.glPushMatrix();
						matrixPushed = true;
						
						// Give the camera a chance to apply motion if it has any to do.
						mStillAnimating = mCamera.update();

						// Update the model view for GL.
						mCamera.apply(gl);
					}
					
					if (mBackdrop.draw(gl)) {
						mStillAnimating = true;
					}
					
					// BEGIN Claystone Desktop
	
					// Draw the stacks in an order based on their distance from the camera
					// to avoid blending problems with their transparencies.
					final ArrayList<Stack> stacks = getSortedStacksList();
					for (Stack s : stacks) {
						s.draw(gl);
					}
					
					// Only alpha is written for the ground, so it shapes the translucent surface's
					// alpha without changing colour. The mask also affects the next frame's
					// glClear, so it must be restored right after.
					gl.glColorMask(false, false, false, true);
					
					// Draw the ground writing only to the alpha channel.
					mBackdrop.drawGround(gl);					
					gl.glColorMask(true, true, true, true);
				
		
					if (mCamera != null) {
						// Now possibly restore it.
						gl.glPopMatrix();
						matrixPushed = false;
					}
	
					// Check to see if any stacks are still animating.
					for (Stack s : mStacks) {
						if (s.isAnimating()) {
							mStillAnimating = true;
						}
					}

					// addRenderCompleteHandler sets the countdown to 1. The first frame decrements
					// it and requests another render, and handlers run on the second frame drawn
					// after they were added. Adding one more handler resets the countdown and
					// delays those already waiting.
					if (mRenderCompleteHandler.size() > 0) {
						if (mRenderCompleteCountdown == 0) {
							for (int i = 0; i < mRenderCompleteHandler.size(); i++)
								mRenderCompleteHandler.get(i).onRenderComplete();
							mRenderCompleteHandler.clear();
						} else {
							mRenderCompleteCountdown--;
							
							requestRender();
						}
					}
					
					// In RENDERMODE_WHEN_DIRTY nothing redraws on its own. While anything animates
					// another frame is requested, and animation handlers fire on the first frame
					// where nothing did.
					if (mStillAnimating) {
						// If they're animating request another frame to check on them when they're done.
						requestRender();
					} else {
						if (mAnimationCompleteHandler.size() > 0) {
							for (int i = 0; i < mAnimationCompleteHandler.size(); i++) {
								mAnimationCompleteHandler.get(i).onAnimationComplete();
							}
							
							mAnimationCompleteHandler.clear();
						}
					}
					
					//	 END Claystone Desktop
				}
				// If we're in butterfly mode and the user isn't touching
				// the desktop, show the stack toolbar.
				if (!mStillAnimating && mState == State.BUTTERFLY && !mHandlingTouch)
					MainActivity.getInstance().getLayout().showStackToolbar();
				else
					MainActivity.getInstance().getLayout().hideStackToolbar();			
				
			}
		} catch (Throwable e) {
			// Errors while drawing a frame are reported, and the matrix stack is rebalanced.
			if (matrixPushed) {
				gl.glPopMatrix();
			}
			Stabilizer.getInstance().report(e);
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
			for (Stack s : mStacks) {
				s.onPause();
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome, null);
		}
		catch (Throwable t)
		{
			Stabilizer.getInstance().report(t);
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			for (Stack s : mStacks) {
				s.onResume();
			}
		}
		catch (OutOfMemoryError oome)
		{
			Stabilizer.getInstance().memoryError(oome, null);
		}			
		catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}

	public void onDestroy() {
		// Let every stack clean up.
		for (Stack s : mStacks) {
			s.onDestroy();
		}
	}

	/*
	 * Routine that gives the desktop width in pixels.
	 */
	public int getDesktopWidth() {
		return mWidth;
	}

	/*
	 * Routine that gives the desktop height in pixels, including the status
	 * bar when in full screen.
	 */
	public int getDesktopHeight() {
		// mHeight is not updated in full screen, so the status bar height is added back.
		return mHeight
				+ ((mState == State.FULL_SCREEN) ? Util.getStatusBarHeight() : 0);
	}

	/*
	 * Routine which closes all active panels.
	 */
	public ArrayList<ClaystoneIntent> closeAllPanels() {
		Stack activeStackToBe;
		ArrayList<ClaystoneIntent> intentList = null;
		
		// Set the next active stack, make sure it has panels.
		if ((activeStackToBe = getPreviousFullStack(mActiveStack)) == null) {
			activeStackToBe = getNextFullStack(mActiveStack);
		}

		// Close the active panels and keep track of what was closed.
		if (mActiveStack.mStackId.compareTo("HOME_SCREEN") != 0) {
			intentList = mActiveStack.closeAllPanels();
		}
		
		// Activate the next stack.
		setActiveStack(activeStackToBe, true);
		
		// Assumes every stack has a ButterflyStackState handler for Stack.State.BUTTERFLY.
		if (getState() == State.BUTTERFLY) {
			// Scroll back to normal position.
			((ButterflyStackState) activeStackToBe.getStateHandler(Stack.State.BUTTERFLY)).recoverFromOverswipe();

			// Request a screen update.
			requestRender();
		}
		
		return intentList;
	}

	/*
	 * Routine to get a list of top most activities.
	 */
	public ArrayList<ClaystoneIntent> getTopMostActivities() {
		ArrayList<ClaystoneIntent> intentList = new ArrayList<ClaystoneIntent>();
		
		for (Stack s : mStacks) {
			if (s.getTopMostIntent() != null)
				intentList.add(s.getTopMostIntent());
		}
		return intentList;
	}

	/*
	 * Get Home Stack.
	 */
	public Stack getHomeStack() {
		return mHomeStack;
	}

	/*
	 * Get stack containing the current id.
	 */
	public Stack getStackContaining(ClaystoneIntent claystoneIntent) {
		for (Stack s : mStacks) {
			if (s.contains(claystoneIntent.getActivityId())) {

				// Found the stack.
				return s;
			}
		}

		return null;
	}

	/*
	 * Get the stack given the class name.
	 */
	public Stack getStackFromIntentClassName(ClaystoneIntent intent) {
		Stack stackToReturn;
		String intentClassName = intent.getClassName();

		// Both the home screen and applications activities map to the home stack; unknown class
		// names map to CONTENT.
		if (intentClassName
				.equals("com.galtalor.apps.homescreen.ShowHomeScreenActivity")) {
			stackToReturn = mHomeStack;
		} else if (intentClassName
				.equals("com.galtalor.apps.applications.ShowApplicationsActivity")) {
			stackToReturn = mHomeStack;
		} else if (intentClassName
				.equals("com.galtalor.apps.feeds.ShowFeedActivity")) {
			stackToReturn = getStackFromId("FEEDS");
		} else if (intentClassName
				.equals("com.galtalor.apps.web.ShowWebPageActivity")) {
			stackToReturn = getStackFromId("WEB_BROWSERS");
		} else if (intentClassName
				.equals("com.galtalor.apps.videos.ShowVideoActivity")
				|| intentClassName
						.equals("com.galtalor.apps.videos.ShowFolderActivity")
				|| intentClassName
						.equals("com.galtalor.apps.videos.ShowExternalVideoActivity")) {
			stackToReturn = getStackFromId("VIDEOS");
		} else if (intentClassName
				.equals("com.galtalor.apps.entertainment.ShowPosterActivity")
				|| intentClassName
						.equals("com.galtalor.apps.entertainment.ShowEntertainmentActivity")) {
			stackToReturn = getStackFromId("FEATURED_MOVIES");
		} else if (intentClassName
				.equals("com.galtalor.apps.contacts.ShowContactActivity")
				|| intentClassName
						.equals("com.galtalor.apps.contacts.ShowGroupActivity")) {
			stackToReturn = getStackFromId("CONTACTS");
		} else if (intentClassName
				.equals("com.galtalor.apps.photos.ShowPhotoActivity")
				|| intentClassName
						.equals("com.galtalor.apps.photos.ShowFolderActivity")) {
			stackToReturn = getStackFromId("PHOTOS");
		} else if (intentClassName
				.equals("com.galtalor.apps.hierarchy.ShowHierarchyActivity")) {
			stackToReturn = getStackFromId("CONTENT");
		} else if (intentClassName
				.equals("com.galtalor.apps.filesystem.ShowFileSystemActivity")) {
			stackToReturn = getStackFromId("FILES");
		} else if (intentClassName
				.equals("com.galtalor.apps.feeds.ShowFeaturedFeedActivity")
				|| intentClassName
						.equals("com.galtalor.apps.feeds.LoadFeaturedFeedsActivity")) {
			stackToReturn = getStackFromId("FEATURED_FEEDS");
		} else if (intentClassName
				.equals("com.galtalor.apps.applications.ShowRecentActivity")) {
			stackToReturn = getStackFromId("RECENT_APPS");
		} else if (intentClassName
				.equals("com.galtalor.apps.googleplay.LoadRootActivity")
				|| intentClassName
						.equals("com.galtalor.apps.googleplay.OpenSpecificPlayStackActivity")) {
			stackToReturn = getStackFromId("GOOGLE_PLAY");
		} else if (intentClassName
				.equals("com.galtalor.apps.googleplay.LoadAppsActivity")
				|| intentClassName
						.equals("com.galtalor.apps.googleplay.ShowAppPosterActivity")) {
			stackToReturn = getStackFromId("APPS");
		} else if (intentClassName
				.equals("com.galtalor.apps.googleplay.LoadBooksActivity")
				|| intentClassName
						.equals("com.galtalor.apps.googleplay.ShowBookPosterActivity")) {
			stackToReturn = getStackFromId("BOOKS");
		} else if (intentClassName
				.equals("com.galtalor.apps.googleplay.LoadMoviesActivity")
				|| intentClassName
						.equals("com.galtalor.apps.googleplay.ShowMoviePosterActivity")) {
			stackToReturn = getStackFromId("MOVIES");
		} else if (intentClassName
				.equals("com.galtalor.apps.googleplay.LoadMusicActivity")
				|| intentClassName
						.equals("com.galtalor.apps.googleplay.ShowMusicPosterActivity")) {
			stackToReturn = getStackFromId("MUSIC");
		} else {
			// Default to the content stack.
			stackToReturn = getStackFromId("CONTENT");
		}

		return stackToReturn;
	}
	
	/*
	 * Routine which returns the animation sequence for setting the desktop state.
	 */
	public SetDesktopStateSequence getSetDesktopStateSequence() {
		return mSetDesktopStateSequence;
	}

	/*
	 * Update the panel texture with the UI changes from the intent.
	 */
	public void updatePanelTexture(ClaystoneIntent intent) {
		int activePanelIndex;

		for (Stack s : mStacks) {
			// The condition does not depend on s, so it has the same result for every stack in the
			// loop.
			if ((activePanelIndex = mActiveStack.find(intent.getActivityId())) == -1
					|| (activePanelIndex != mActiveStack.mTopPanelIndex || mState == Desktop.State.BUTTERFLY)) {
				// Skip the active top panel outside butterfly mode; otherwise update the stack holding the intent.
				if (s.contains(intent.getActivityId())) {
					s.updatePanelTexture(intent);
				}
			}
		}
	}

	/*
	 * Get panel
	 */
	public Panel getPanel(ClaystoneIntent intent) {
		for (Stack s : mStacks) {
			int index = s.find(intent.getActivityId());
			if (index != -1) {
				// Returns the panel from the first stack that holds the activity id.
				return s.getPanels().get(index);
			}
		}
		return null;
	}

	/*
	 * Is this intent the top panel of the active stack.
	 */
	public Boolean isTopActivePanel(ClaystoneIntent intent) {
		if (mActiveStack != null && intent != null) {
			int index = mActiveStack.find(intent.getActivityId());
			if (index != -1 && index == mActiveStack.mTopPanelIndex)
				return true;
		}
		return false;
	}


	// END Claystone Desktop

	public void handleOnConfigurationChanged(Configuration newConfig) {
		for (Stack s : mStacks) {
			s.handleOnConfigurationChanged(newConfig);
		}
		
		// Here orientation comes from the configuration, while onSurfaceChanged derives it from
		// width > height.
		mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		layoutStacks();
		
		refreshLaunchBar();
	}
	
	public void refreshLaunchBar() {
		LaunchBar launchbar = (LaunchBar) mMain.findViewById(R.id.launchbar);
		LinearLayout butterflyContainer = (LinearLayout) mMain.findViewById(R.id.butterfly_button_container);
		int size, spacing, itemSize;
		// Only XHIGH uses the larger resources; every other density uses the same ones.
		switch (getResources().getDisplayMetrics().densityDpi) {
		    case DisplayMetrics.DENSITY_HIGH:
		    	size = getResources().getInteger(R.integer.launchbar_size); 
		    	itemSize = getResources().getInteger(R.integer.launchbar_item_size); 
		        break;
		    case DisplayMetrics.DENSITY_LOW:
		    	size = getResources().getInteger(R.integer.launchbar_size); 
		    	itemSize = getResources().getInteger(R.integer.launchbar_item_size); 
		        break;
		    case DisplayMetrics.DENSITY_XHIGH:
		    	size = getResources().getInteger(R.integer.launchbar_size_large); 
		    	itemSize = getResources().getInteger(R.integer.launchbar_item_size_large); 
		        break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		        size = getResources().getInteger(R.integer.launchbar_size);
		    	itemSize = getResources().getInteger(R.integer.launchbar_item_size);
		        break;
		    default:
		    	size = getResources().getInteger(R.integer.launchbar_size);
		    	itemSize = getResources().getInteger(R.integer.launchbar_item_size);
		        break;
		}		
		
		size = Util.adjustDimensionbyScreenDensity(mMain, size);
    	itemSize = Util.adjustDimensionbyScreenDensity(mMain, itemSize);
		
		// Centres the item in the bar: size 90 and item 60 give a spacing of 15 on each side.
		spacing = (size - itemSize)/2;
		
		// A rule value of 0 clears the rule, so rules from the other orientation do not remain.
		if (!mLandscape) {
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).height = size;

			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).height = itemSize;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).bottomMargin = spacing;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		} else {
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).width = size;
			((RelativeLayout.LayoutParams) launchbar.getLayoutParams()).height = RelativeLayout.LayoutParams.MATCH_PARENT;

			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).width = itemSize;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).rightMargin = spacing;
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			((RelativeLayout.LayoutParams) butterflyContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		}
		// The butterfly button container always follows the launchbar's visibility.
		launchbar.setVisibility((getState() == Desktop.State.FULL_SCREEN || getState() == Desktop.State.BUTTERFLY) ? View.GONE : View.VISIBLE);
		butterflyContainer.setVisibility(launchbar.getVisibility());
	}

	// BEGIN Claystone Desktop
	public void setOnPanelSizeChangedListener(OnPanelSizeChangedListener listener) {
		mOnPanelSizeChangedListener = listener;
	}

	public void setState(State state) {
		mSetDesktopStateSequence.set(state).run();
	}

	/*
	 * Get the current state of the desktop.
	 */
	public State getState() {
		return mState;
	}
	
	/*
	 * Set the active stack, optionally updating the stack states, which may run
	 * the animation sequence to move from one stack to another.
	 */
	public void setActiveStack(Stack newActiveStack, boolean doAnimation) {
		// Ensure first we're not replacing with a new active similar to current active
		// and we're not in the middle of any sequence jumping from one stack to another.
		if (mActiveStack != newActiveStack && !mActivateStackSequence.isRunning()) {
			updateActiveStack(newActiveStack);
			if (doAnimation) {
				updateStackStates(true);
			}
		}
	}

    /**
     * Changes the active stack without layout or animation, and also while a switch sequence is
     * running.
     */
    public void onStackActivated(Stack stack)
    {
		// Only update if the stack isn't already the active one.
		if (mActiveStack != stack) {
			updateActiveStack(stack);
		}
    }
	
	/*
	 * Get Active Stack currently in-use.
	 */
	public Stack getActiveStack() {
		return mActiveStack;
	}

	/*
	 * Get the previously active stack.
	 */
	public Stack getLastActiveStack() {
		return mOldActiveStack;
	}

	// //////////////// ////////////////
	// //////////////// GET LAST FULL STACK
	// //////////////// ////////////////

	/*
	 * Routine which returns the last full stack.
	 */
	public Stack getLastFullStack() {
		Stack lastFullStack = getHomeStack();
		
		// Returns the last non-empty stack in list order, or the home stack if all are empty.
		for (Stack s : mStacks) {
			if (s.size() > 0) {
				lastFullStack = s;
			}
		}
		
		return lastFullStack;
	}

	// //////////////// ////////////////
	// //////////////// NEXT STACK
	// //////////////// ////////////////
	/*
	 * Routine which returns the first stack with panels after the given one,
	 * or the home stack if there is none.
	 */
	public Stack getNextFullStack(Stack currentStack) {
		Stack nextStack = mHomeStack;
		boolean next = false;
		
		// If currentStack is null or not in mStacks, next never becomes true and the home stack is
		// returned.
		for (Stack stack : mStacks) {
			if (stack == currentStack) {
				next = true;
			} else if (next && stack.size() > 0) {
				nextStack = stack;
				break;
			}
		}
		
		return nextStack;
	}

	// //////////////// ////////////////
	// //////////////// GET PREVIOUS FULL STACK
	// //////////////// ////////////////
	/*
	 * Routine which returns the nearest stack with panels before the given one,
	 * or null if there is none.
	 */
	public Stack getPreviousFullStack(Stack currentStack) {
		// If currentStack is not in mStacks, indexOf gives -1, the loop never runs, and null is
		// returned.
		int prevFullStack = mStacks.indexOf(currentStack) - 1;

		while (prevFullStack >= 0) {
			if (mStacks.get(prevFullStack).size() > 0) {
				return mStacks.get(prevFullStack);
			} else {
				prevFullStack--;
			}				
		}
		
		return null;
	}

	/*
	 * Get Active Stack's panel view width
	 */
	public int getActiveStackPanelWidth() {
		return mActiveStack.getPanelViewWidth();
	}

	/*
	 * Get Active Stack's panel view height
	 */
	public int getActiveStackPanelHeight() {
		return mActiveStack.getPanelViewHeight();
	}

	/*
	 * Route the onInterceptTouchEvent to the appropriate stack for processing.
	 */
	public boolean handleOnInterceptTouchEvent(MotionEvent ev) {
		boolean bStealThisGesture = false;
		
		// Only the first stack in list order that wants the event sees it; later stacks are not
		// asked.
		for (Stack s : mStacks) {
			if (s.wantsOnInterceptTouchEvent(ev)) {
				// Route the event if there's a real candidate.
				bStealThisGesture = s.handleOnInterceptTouchEvent(ev);
				break;
			}
		}
		
		return bStealThisGesture;
	}

	/*
	 * Route the onTouchEvent to the appropriate stack for processing.
	 */
	public boolean handleOnTouchEvent(MotionEvent ev) {
		boolean bHandled = false;
		
		for (Stack s : mStacks) {
			if (s.wantsOnTouchEvent(ev)) {
				// Route the event if there's a real candidate.
				bHandled = s.handleOnTouchEvent(ev);
				break;
			}
		}
		
		return bHandled;
	}
	
	/*
	 * Cancel all taps and holds in progress. Return true if
	 * successful, false if something can't be cancelled and needs a
	 * retry.
	 */
	public boolean cancelGestureInterception()
	{		
		// Stops at the first stack that cannot cancel; later stacks are not asked on that pass.
		for (Stack s : mStacks) {
			if (s.cancelGestureInterception()) {
													
					
			} else { 				
				return false;
			}
		}
		
		return true;
	}
	
	/*
	 * Add a handler for onRenderComplete. The handlers are called once
	 * another frame has been rendered.
	 */
	public void addRenderCompleteHandler(RenderCompleteHandler rch) {
		mRenderCompleteHandler.add(rch);
		mRenderCompleteCountdown = 1;
			
	}
	
	/*
	 * Add a handler for onAnimationComplete. The handlers are called on the
	 * first rendered frame in which nothing is animating.
	 */
	public void addAnimationCompleteHandler(AnimationCompleteHandler ach) {
		mAnimationCompleteHandler.add(ach);
	}

	/*
	 * Bounds for the camera's motion.
	 */
	public float getMaxCameraX() {
		// One step per non-empty stack beyond the first.
		int index = -1;
		for (Stack s : mStacks) {
			if (s.size() != 0) {
				++index;
			}
		}

		return (m3DPanelWidth + m3DStackGutterX) * index; 
	}
	
	public float getMinCameraX() {
		return 0;
	}
	
	public float getMaxCameraY() {
		// Camera is allowed to move from top stack to bottom stack.
		int index = -1;
		for (Stack s : mStacks) {
			if (s.size() != 0) {
				++index;
			}
		}

		return (m3DPanelHeight + m3DStackGutterY) * index;
	}
	
	public float getMinCameraY() {
		return 0;
	}

	/*
	 * Routine which will layout the stacks for placing them on the ground at the appropriate location. 
	 */
	public void layoutStacks() {
		layoutStacks(null);
	}
	
	/*
	 * Routine which will layout the stacks for placing them on the ground at the appropriate location.
	 * The given stack is laid out even if it is empty.
	 */
	public void layoutStacks(Stack exceptFor) {
		// Pre-compute offsets for layout.
		// Offset is just halfway across the panel, if the x-axis origin is at the left edge of the panel.		
		float stackOffsetX = m3DStackOffsetX;
		float stackGutterYMultiplier = m3DPanelHeight + m3DStackGutterY;
		float stackOffsetY = m3DStackOffsetY;
		mCamera.setMinEyeY(stackOffsetY);
		// Counts every stack, empty or not, so the eye can travel past the last row actually laid
		// out.
		mCamera.setMaxEyeY(mStacks.size() * stackGutterYMultiplier + stackOffsetY);

		// Pre-layout, set the stacks' x-y-z coordinates.
		float stackY = stackOffsetY;
		for (Stack s : mStacks) {			
			s.mStackX = stackOffsetX;
			s.mStackY = stackY;
			s.mStackZ = -2;
			
			// Only non-empty stacks (or the included one) take up a row.
			if (s.size() > 0 || s == exceptFor) {
				stackY += stackGutterYMultiplier;
			}
		}

		// Layout the stacks using the predefined coordinates.
		stackY -= stackGutterYMultiplier;
		Stack bottomStack = null;
		// An empty stack gets the Y of the next row but does not use it up, so it shares a
		// position with the next non-empty stack.
		for (Stack s : mStacks) {			
			s.mStackX = stackOffsetX;
			s.mStackY = stackY;
			s.mStackZ = -2;
			
			// Only non-empty stacks (or the included one) take up a row.
			if (s.size() > 0 || s == exceptFor) {
				bottomStack = s;
				stackY -= stackGutterYMultiplier;
			}

			// mIsBottomStack is only reset after onLayout, so onLayout still sees the flag from
			// the previous layout.
			s.onLayout();
			
			// Assume not bottom stack.
			s.mIsBottomStack = false;
		}
		
		if (bottomStack != null) {
			bottomStack.mIsBottomStack = true;
		}			
	}

	/*
	 * Routine to hide other views.
	 */
	public void hideOtherViews(View exception) {
		for (Stack s : mStacks) {
			for (Panel p : s.getPanels()) {
				if ((p.mView != null) && p.mView != exception) {
					p.mView.setVisibility(View.GONE);
				}				
			}
		}
	}
	
	/*
	 * Public routine which hides the status bar using our provided interface into
	 * the main activity.
	 */
	public void hideStatusBar() {
		mMain.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each method sets one and clears
		// the other.
		mMain.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	public void showStatusBar() {
		mMain.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		mMain.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	// END Android Desktop.

	// In full stack state, relayout the stacks and optionally animate to the active stack.
	private void updateStackStates(boolean doAnimation)
	{
		// Only FULL_STACK relays out or animates here. The animation runs from mOldActiveStack to
		// mActiveStack, so updateActiveStack must run first.
		if (getState() == State.FULL_STACK) {
			// Reposition the panels.
			layoutStacks();
			
			if (doAnimation)
			{
				mActivateStackSequence.set(mOldActiveStack, mActiveStack, ActivateStackSequence.ViewVisibilityAfter.VISIBLE);
				mActivateStackSequence.run();
			}
		}
	}

	// Routine which returns the stacks sorted farthest-first from a point near the camera,
	// so they can be drawn back to front for blending.
	private ArrayList<Stack> getSortedStacksList() {
		final ArrayList<Stack> theList = new ArrayList<Stack>();
		
		// The reference point sits half a panel plus one gutter below the eye, not at the eye
		// itself.
		float alphaPoint = mCamera.getEyeY() - m3DPanelHeight / 2 - m3DStackGutterY;
		
		for (Stack s : mStacks) {
			float distToCamera = Math.abs(s.mStackY - alphaPoint);
			
			boolean added = false;
			// Insertion sort, farthest first. The comparison is strict, so stacks at equal
			// distance keep their mStacks order.
			for (int i = 0; i < theList.size(); ++i) {
				if (distToCamera > Math.abs(theList.get(i).mStackY - alphaPoint)) {
					added = true;
					theList.add(i, s);
					break;
				}
			}
			if (!added) {
				theList.add(s);
			}
		}
		
		return theList;
	}
	
	// Helper routine which returns the stack from ID string.
	private Stack getStackFromId(String stackId) {
		for (Stack s : mStacks) {
			if (s.mStackId.equals(stackId)) {
				return s;
			}			
		}
		
		// Default to content stack just incase it doesn't exist.
		return mStacks.get(mStacks.size() - 2);
	}

	// Helper routine which sets the active stack along with its information.
	private void updateActiveStack(Stack newActive) {
		// The old stack is recorded before the new one is set. In init mActiveStack is still null,
		// so no stack is deactivated.
		mOldActiveStack = mActiveStack;
		mActiveStack = newActive;
		if (mOldActiveStack != null) {
			mOldActiveStack.setIsActive(false);
		}
		if (mActiveStack != null) {
			mActiveStack.setIsActive(true);
		}
	}
	
	/*
	 * Bind the shared preferences to the preference change listener.
	 */
	private void bindSharedPreferences() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// SharedPreferences holds its listeners weakly, so the desktop keeps this one in a field.
		mSharedPreferences
				.registerOnSharedPreferenceChangeListener(mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences sharedPreferences, String key) {
						// Only the two post keys matter, and only once a surface exists.
						if ((key.compareTo(Desktop.this.getContext().getString(R.string.claystone_facebook_post_key)) == 0 
							|| key.compareTo(Desktop.this.getContext().getString(R.string.claystone_twitter_post_key)) == 0)
							&& mSurfaceReady)
						{	
							updatePromoBadge();
						}
					}

				});
	}

	private void updatePromoBadge() {
		// Determine whether to show the promo badge on the home stack. Debuggable
		// builds can force it with a string resource.
		boolean removeIt = mSharedPreferences.getBoolean(
				mMain.getResources().getString(R.string.claystone_twitter_post_key), false);
		// Either stored post flag removes the badge.
		if (removeIt == false) {
			removeIt = mSharedPreferences.getBoolean(
					mMain.getResources().getString(R.string.claystone_facebook_post_key), false);
		}
		if (Util.debuggable) {
			String show = MainActivity.getInstance().getResources().getString(R.string.show_themes_promo_badge);
			// Only the exact strings "true" and "false" override the stored flags in debuggable
			// builds.
			if (show.equals("true")) {
				removeIt = false;
			} else if (show.equals("false")) {
				removeIt = true;
			}
		}
		
		if (removeIt)
		{
			mHomeStack.removePromoBadge();
		}
		else
		{
			mHomeStack.addPromoBadge();
		}
	}

	// END Claystone Desktop
}
