/*
 * Runs the OpenGL desktop that holds a fixed list of nine stacks of panels, and acts as both the
 * surface view and its own renderer. init builds the stacks and makes the home stack active. On
 * the GL thread, onSurfaceCreated reloads textures. onSurfaceChanged turns the screen corners into
 * world-space panel metrics, stores them in static fields and lays the stacks out. onDrawFrame
 * draws the stacks from farthest to nearest and keeps requesting frames while anything animates.
 * Drawing and the animating flag share mRenderLock, state changes go through the two sequence
 * objects, and each touch event goes to the first stack that wants it.
 */
package com.galtalor.framework.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galtalor.R;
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

/**
 * Draws only when asked (RENDERMODE_WHEN_DIRTY), so every animation has to keep calling
 * requestRender until it settles.
 */
public class ClaystoneDesktop extends GLSurfaceView implements GLSurfaceView.Renderer {
	/**
	 * List order sets layout position, tie order when sorting for drawing, and which stack gets a
	 * touch first. HOME_SCREEN is last and CONTENT second to last, and getStackFromId relies on
	 * that index for its default.
	 */
	public final ArrayList<Stack> mStacks = new ArrayList<Stack>();
	/**
	 * Set from the surface's aspect ratio and from configuration changes; while true, layoutStacks
	 * leaves positions untouched.
	 */
	public boolean mLandscape = true;
	/**
	 * Surface size in pixels, clamped to at least 1; not updated while in FULL_SCREEN.
	 */
	public int mWidth;
	public int mHeight;
	/**
	 * While true, onDrawFrame keeps the stack toolbar hidden even when BUTTERFLY has settled.
	 */
	public boolean mHandlingTouch;

	public Camera mCamera;
	public State mState;
	public Backdrop mBackdrop;

	private MainActivity mMain;
	
	/**
	 * Changed only through updateActiveStack, which moves the previous value into mOldActiveStack.
	 */
	private Stack mActiveStack;
	private Stack mOldActiveStack;
	private Stack mHomeStack;
	
	/**
	 * Called at the end of each full onSurfaceChanged pass with the active stack's panel view
	 * size.
	 */
	OnPanelSizeChangedListener mOnPanelSizeChangedListener = null;

	/**
	 * When true, the next onSurfaceChanged or onDrawFrame clears it and returns early, so exactly
	 * one pass is skipped.
	 */
	public Boolean mFullScreenToggling = false;
    
    public static final int DESKTOP_MARGIN = 6;
    public static final int PORTRAIT_LAUNCHBAR_HEIGHT = 90;
    public static final int LANDSCAPE_LAUNCHBAR_WIDTH = 90;
    public static final int PORTRAIT_MINIMIZED_TRAY_HEIGHT = 110;
    public static final int LANDSCAPE_MINIMIZED_TRAY_WIDTH = 110;

	// view to world unprojection details
	public static float[] m3DPanelBottomRight = new float[4];
	/**
	 * Receive the homogeneous world coordinates that gluUnProject gives for the two reference
	 * screen points computed in onSurfaceChanged.
	 */
	public static float[] m3DPanelTopLeft = new float[4];
	/**
	 * World-space size of the screen area above the launch bar; the offsets and gutters below are
	 * derived from it.
	 */
	public static float m3DPanelWidth;
	public static float m3DPanelHeight;
	public static float m3DStackOffsetX;
	/**
	 * Gutter is the panel size times Prefs.mStackGutterFactor, e.g. width 2.0 with factor 0.1
	 * gives 0.2, so stacks sit 2.2 apart.
	 */
	public static float m3DStackGutterX;
	public static float m3DStackOffsetY;
	public static float m3DStackGutterY;
	
	/**
	 * Recomputed on every drawn frame under mRenderLock.
	 */
	private boolean mStillAnimating;
	/**
	 * Static, so every instance and any caller of isAnimating shares the one lock held while a
	 * frame is drawn.
	 */
	public static Object mRenderLock = new Object();
	
	/**
	 * Frames still to pass before the pending render-complete handlers fire.
	 */
	private int mRenderCompleteCountdown = 0;
	
	public static enum State {DOUBLE_STACK, FULL_SCREEN, FULL_STACK, BUTTERFLY};

	public interface OnPanelSizeChangedListener {
	  public void OnPanelSizeChanged(int panelWidth, int panelHeight);
	}
	
	// handle pending render complete events
	public static interface RenderCompleteHandler {
		public void onRenderComplete();
	}
	/**
	 * Handlers run once on the GL thread, then the list is cleared.
	 */
	private ArrayList<RenderCompleteHandler> mRenderCompleteHandler = new ArrayList<RenderCompleteHandler>();
	/**
	 * Setting the countdown to 1 means the next frame only decrements it and requests another, and
	 * the frame after that calls the handlers. No render is requested here, so a frame must come
	 * from elsewhere.
	 */
	public void addRenderCompleteHandler(ClaystoneDesktop.RenderCompleteHandler renderCompleteHandler)
	{
		mRenderCompleteHandler.add(renderCompleteHandler);
		mRenderCompleteCountdown = 1;
	}
	
	// handle pending animation complete events
	public static interface AnimationCompleteHandler {
		public void onAnimationComplete();
	}
	/**
	 * Called in the first frame in which nothing is animating, then cleared; a handler added while
	 * idle waits for the next drawn frame.
	 */
	private ArrayList<AnimationCompleteHandler> mAnimationCompleteHandler = new ArrayList<AnimationCompleteHandler>();
	public void addAnimationCompleteHandler(ClaystoneDesktop.AnimationCompleteHandler animationCompleteHandler)
	{
		mAnimationCompleteHandler.add(animationCompleteHandler);
	}
	
   private ActivateStackSequence mActivateStackSequence;
   private SetDesktopStateSequence mSetDesktopStateSequence;
   
   /**
    * Set only once init finishes; cleared when a surface callback throws, which stops onDrawFrame
    * from drawing.
    */
   private boolean mCreated = false;
	
   private SharedPreferences mSharedPreferences = null;
   /**
    * Set by the first onSurfaceChanged; earlier preference changes are picked up there by
    * updatePromoBadge instead.
    */
   private boolean mSurfaceReady = false;
   /**
    * Kept in a field because SharedPreferences holds its listeners only weakly, and an
    * unreferenced listener could be collected.
    */
   private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = null;
   
	/**
	 * Reading under the lock keeps callers from seeing the temporary false that onDrawFrame sets
	 * at the start of a frame.
	 */
	public boolean isAnimating() {
		boolean ret;

		synchronized (mRenderLock)
		{
			ret = mStillAnimating;
		}
		
		return ret;
	}

	/**
	 * Errors from init are reported instead of thrown, so the view is always constructed.
	 */
	public ClaystoneDesktop(Context context)
	{
		super(context);
		try {
			init(context);
		}catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}
	public ClaystoneDesktop(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		try {
			init(context);
		}catch (Throwable t) {
			Stabilizer.getInstance().report(t);
		}
	}

	/**
	 * Asks for 8-bit RGBA with a 16-bit depth buffer and a translucent surface, so the alpha
	 * written in onDrawFrame controls what shows through. The context must be the MainActivity;
	 * any other type throws in the cast and goes to the catch below.
	 */
	public void init(Context context) {
		try {
		 	setEGLConfigChooser(8 , 8, 8, 8, 16, 0);
		    
		    getHolder().setFormat(PixelFormat.TRANSLUCENT);
		    setRenderer(this);
		    mCamera = new Camera(0, 0, 2.0f, 0, 0, 0);
		    mBackdrop = new Backdrop();
		    
		    requestFocus();
			setFocusableInTouchMode(true);
			
			mMain = (MainActivity) context;
			
			// build the initial set of stacks
	        mState = State.FULL_STACK;
	        
	        // Insertion order here is the layout and drawing order of the stacks.
	        mStacks.add(new Stack("FILES", this, R.string.main_stack_label_files));
	        mStacks.add(new Stack("CONTACTS", this, R.string.main_stack_label_contacts));
	        mStacks.add(new Stack("WEB_BROWSERS", this, R.string.main_stack_label_web_browsers));
	        mStacks.add(new Stack("FEEDS", this, R.string.main_stack_label_feeds));
	        mStacks.add(new Stack("PHOTOS", this, R.string.main_stack_label_photos));
	        mStacks.add(new Stack("VIDEOS", this, R.string.main_stack_label_videos));
	        mStacks.add(new Stack("FEATURED_MOVIES", this, R.string.main_stack_label_featured_movies));
	        mStacks.add(new Stack("CONTENT", this, R.string.main_stack_label_content));
	        mStacks.add(new Stack("HOME_SCREEN", this, R.string.main_stack_label_home_screens));
	        
	        // With no earlier active stack, this only marks the home stack active.
	        mHomeStack = mStacks.get(mStacks.size() - 1);
	        updateActiveStack(mHomeStack);
	        // setRenderMode must come after setRenderer.
	        setRenderMode(RENDERMODE_WHEN_DIRTY);

	        mActivateStackSequence = new ActivateStackSequence();	        
	        mSetDesktopStateSequence = new SetDesktopStateSequence();
	        
	        bindSharedPreferences();
	        
	        // Reached only when everything above succeeded; onDrawFrame draws nothing until then.
	        mCreated = true;
		}catch (Throwable t) {
			if(MainActivity.getInstance() != null) {
				MainActivity.getInstance().handleNotCreated();
			}
			else {
				Stabilizer.getInstance().report(t);
			}
		}
	}
	
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	try {
	        gl.glClearColor(0f, 0f, 0f, 0);
	        
	        gl.glDisable(GL10.GL_DEPTH_TEST);
	        
	        gl.glShadeModel(GL10.GL_SMOOTH);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glEnable(GL10.GL_BLEND);
	        gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        
	        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	        
	        // destroy all stack textures and restore them
    		TextureCache.getInstance().clear();
    		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	        for (Stack stack : mStacks)
	        {
	        	stack.restoreTextures(gl);
	        }
	        // Re-lays out without animation, and only in FULL_STACK.
	        updateStackStates(false);
	        
	        this.requestRender();    
    	
    	}catch (Throwable t) { 
    		mCreated = false;
    		if(MainActivity.getInstance() != null) {
			MainActivity.getInstance().handleNotCreated();
    		} else {
    			Stabilizer.getInstance().report(t);
    		}
		}
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	try {    		
    		mSurfaceReady = true;
    		// skip layout while toggling or in full screen
		    if (mFullScreenToggling || getState() == State.FULL_SCREEN) {
		    	mFullScreenToggling = false;
		    	return;
		    }
   
	        if (h == 0) { h = 1; }  // To prevent divide by zero
	        if (w == 0) { w = 1; }  // To prevent divide by zero
	        
	        mWidth = w;
	        mHeight = h;
	        gl.glViewport(0, 0, mWidth, mHeight);
	
	        // set the viewing volume
	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();
	        mLandscape = w > h;
	        // 45-degree vertical field of view with near and far planes at 0.1 and 100.
	        GLU.gluPerspective(gl, 45.0f, (float)mWidth / (float)mHeight, 0.1f, 100.0f);
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	        // The modelview stays identity here, so the unprojected points are relative to the eye
	        // at the origin, before any camera transform.
	        gl.glLoadIdentity();;
	        
	        // determine view to world unprojection details for all brick related calculations
	        float[] mvMatrix = new float[16];
	        float[] projMatrix = new float[16];
	        int[] viewport = new int[4];
	        ((GL11)gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, projMatrix, 0);
	        ((GL11)gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mvMatrix, 0);
	        ((GL11)gl).glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
	        
	        float landscapePanelHeight = 0.f;
	        // GL window y grows upward, so the first point is the left edge raised by the launch
	        // bar height and the second is the top-right corner; their difference is the usable
	        // area above the launch bar.
	        LaunchBar launchBar = (LaunchBar) mMain.findViewById(R.id.launchbar);
	        if (launchBar != null) {
	        	landscapePanelHeight = launchBar.getLaunchbarHeight();
	        }
	        GLU.gluUnProject(0.0f, landscapePanelHeight, 0.0f, mvMatrix, 0, projMatrix, 0, viewport, 0, m3DPanelTopLeft, 0);  
	        GLU.gluUnProject(mWidth, mHeight, 0.0f, mvMatrix, 0, projMatrix, 0, viewport, 0, m3DPanelBottomRight, 0);
	        
	        m3DPanelWidth = m3DPanelBottomRight[0] - m3DPanelTopLeft[0];
	        m3DPanelHeight = m3DPanelBottomRight[1] - m3DPanelTopLeft[1];
	        m3DStackOffsetX = m3DPanelWidth / 2.0f;
	        m3DStackGutterX = m3DPanelWidth * Prefs.mStackGutterFactor;	        
	        // Stack Y offset is the negated world y of the top-right point.
	        m3DStackOffsetY = -m3DPanelBottomRight[1];	        
	        m3DStackGutterY = m3DPanelHeight * Prefs.mStackGutterFactor;
	        mBackdrop.setGroundY(-m3DPanelHeight / 2.0f);
	        
	        // Must follow the metric updates above, since layout reads them.
	        layoutStacks();
	        
	        // inform the stacks
	        for (Stack stack : mStacks) {
	        	stack.onSurfaceChanged(gl);
	        }
		        
		    // Relies on mActiveStack being set, which init ensures.
		    if (mOnPanelSizeChangedListener != null)
		      mOnPanelSizeChangedListener.OnPanelSizeChanged(mActiveStack.getPanelViewWidth(), mActiveStack.getPanelViewHeight());
		    
		    updatePromoBadge();
    	
    	}catch (Throwable t) { 
    		Util.logE(t, "ClaystoneDesktop.onSurfaceChanged");
    		mCreated = false;
    		if(MainActivity.getInstance() != null) {
    			MainActivity.getInstance().handleNotCreated();
    		} else {
    			Stabilizer.getInstance().report(t);
    		}
		}
     }

    @Override
    public void onDrawFrame(GL10 gl) {
    	// Nothing is drawn until init has completed and while a surface callback has failed.
    	if(mCreated) {
    		boolean matrixPushed = false;
    		try {
    			synchronized (mRenderLock)
    			{
    				// stop drawing for full screen state
    				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    				if (mFullScreenToggling || getState() == State.FULL_SCREEN) {
    					mFullScreenToggling = false;
    					return;
    				}
    
    				gl.glLoadIdentity();
    				
    				// Reset, then set again by any source still animating: camera, backdrop or
    				// stacks.
    				mStillAnimating = false;
    				
    				if (mCamera != null) {
    					// Push and pop keep the camera transform from piling up across frames;
    					// matrixPushed lets the catch block rebalance the stack.
    					gl.glPushMatrix();
    					matrixPushed = true;
    					mStillAnimating = mCamera.update();
    					mCamera.apply(gl);
    				}
    				
    				if (mBackdrop.draw(gl))
    					mStillAnimating = true;
    				
    				// draw from back to front for proper z-ordering, as determined by camera position
    				ArrayList<Stack> zStacksList = getSortedStacksList();
    				for (Stack stack : zStacksList)
    					stack.draw(gl);
    				
    				// redraw the backdrop into the alpha channel only
    				gl.glColorMask(false, false, false, true);
    				mBackdrop.draw(gl);
    				gl.glColorMask(true, true, true, true);
    				
    				if (mCamera != null) {
    					gl.glPopMatrix();
    					matrixPushed = false;
    				}
    
    				for (Stack stack : mStacks) {
    					if (stack.isAnimating())
    						mStillAnimating = true;
    				}
    				
    				// Each frame with pending handlers either counts down and asks for one more
    				// frame, or fires them all when the count reaches zero.
    				if (mRenderCompleteHandler.size() > 0) {
    					if (mRenderCompleteCountdown == 0) {
    						for (int i = 0; i < mRenderCompleteHandler.size(); ++i)
    							mRenderCompleteHandler.get(i).onRenderComplete();
    						mRenderCompleteHandler.clear();
    					}
    					else {
    						--mRenderCompleteCountdown;
    						this.requestRender();
    					}
    				}
    				
    				// Keeps frames coming while anything animates; once all animation stops, the
    				// animation handlers run once and are dropped.
    				if (mStillAnimating)
    					this.requestRender();
    				else
    					// all animations are complete, so call animation complete handlers
    					if (mAnimationCompleteHandler.size() > 0) {
    						for (int i = 0; i < mAnimationCompleteHandler.size(); ++i)
    							mAnimationCompleteHandler.get(i).onAnimationComplete();
    						mAnimationCompleteHandler.clear();
    					}
    			}
    			
    			// Runs outside the lock; the toolbar shows only in BUTTERFLY after motion has
    			// stopped and no touch is in progress.
    			if (!mStillAnimating && mState == ClaystoneDesktop.State.BUTTERFLY && !mHandlingTouch) {
    				MainActivity.getInstance().showStackToolbar();
    			}
    			else
    				MainActivity.getInstance().hideStackToolbar();	
    			
    		}catch (Throwable t) { //Must be throwable to catch lower errors
    			if (matrixPushed)
    				gl.glPopMatrix();
    			Stabilizer.getInstance().report(t);
    		}
    	}
    }

    @Override
	public void onPause() {
    	try {    		
			super.onPause();
			
			for (Stack stack : mStacks)
				stack.onPause();
		
    	}catch (OutOfMemoryError oome) {
    		Stabilizer.getInstance().memoryError(oome, null);
    	}catch (Throwable t) { //Must be throwable to catch lower errors
			Stabilizer.getInstance().report(t);
		}
	}

	@Override
	public void onResume() {
		try {    		
			super.onResume();
			
			for (Stack stack : mStacks)
				stack.onResume();
		
    	}catch (OutOfMemoryError oome) {
    		Stabilizer.getInstance().memoryError(oome, null);
    	}catch (Throwable t) { //Must be throwable to catch lower errors
			Stabilizer.getInstance().report(t);
		}
	}

	public int getDesktopWidth() {
		return mWidth;
	}
	
	public int getDesktopHeight() {
		// Adds the status bar height in FULL_SCREEN, since mHeight keeps the size from the last
		// non-full-screen layout.
		return mHeight + (mState == State.FULL_SCREEN ? Util.getStatusBarHeight() : 0);
	}
	
	/**
	 * Picks the next active stack first: the closest non-empty stack before this one, otherwise
	 * the first non-empty one after it, otherwise home. With FILES empty, CONTACTS holding 2
	 * panels and FEEDS active, CONTACTS is chosen. Home screen panels are never closed, and in
	 * that case null is returned.
	 */
	public ArrayList<ClaystoneIntent> closeAllPanels() {
		Stack oldStack = mActiveStack;
		
		// determine the new active stack
		Stack nextActiveStack = getPreviousFullStack(mActiveStack);
		if (nextActiveStack == null)
			nextActiveStack = getNextFullStack(mActiveStack);
		
		ArrayList<ClaystoneIntent> intentList = null;
		
		if(!oldStack.mStackId.equals("HOME_SCREEN")) {
			intentList = mActiveStack.closeAllPanels();  // home screen cannot close panels
		}
		
		setActiveStack(nextActiveStack, true);
		
		if (getState() == ClaystoneDesktop.State.BUTTERFLY) {
			((ButterflyStackState)nextActiveStack.getStateHandler(Stack.State.BUTTERFLY)).recoverFromOverswipe();
			this.requestRender();
		}
		
		return intentList;
	}
	
	/**
	 * Holds one intent per stack that has a top-most intent, in stack order.
	 */
	public ArrayList<ClaystoneIntent> getTopMostActivities() {
		
		ArrayList<ClaystoneIntent> intentList = new ArrayList<ClaystoneIntent>();
		for(Stack s : mStacks) {
			if(s.getTopMostIntent() != null) {
				intentList.add(s.getTopMostIntent());
			}
		}
		
		return intentList;
	}

	public Stack getHomeStack() {
		return mHomeStack;
	}
	
	/**
	 * Matches the exact activity class name; any unlisted class goes to the CONTENT stack.
	 */
	public Stack getStackFromIntentClassName(ClaystoneIntent clayIntent) {
		String className = clayIntent.getClassName();
		
		Stack stack = null;
		
		if(className.equals("com.galtalor.apps.homescreen.ShowHomeScreenActivity")) {
			stack = this.getHomeStack();
		} else if ( 
				className.equals("com.galtalor.apps.applications.ShowApplicationsActivity") ||
				className.equals("com.galtalor.apps.applications.ShowRecentActivity") ||
				className.equals("com.galtalor.apps.applications.ShowRunningActivity")) {
			stack = this.getHomeStack();  
		} else if ( className.equals("com.galtalor.apps.feeds.ShowFeedActivity")) {
			stack = this.getStackFromId("FEEDS");  
		} else if ( className.equals("com.galtalor.apps.web.ShowWebPageActivity")) {
			stack = this.getStackFromId("WEB_BROWSERS");  
		} else if ( className.equals("com.galtalor.apps.videos.ShowVideoActivity") || 
				className.equals("com.galtalor.apps.videos.ShowFolderActivity") ||
				className.equals("com.galtalor.apps.videos.ShowExternalVideoActivity")) {
			stack = this.getStackFromId("VIDEOS");  
		} else if ( className.equals("com.galtalor.apps.richvideos.ShowRichVideosActivity")) {
			stack = this.getStackFromId("FEATURED_MOVIES");
		} else if ( className.equals("com.galtalor.apps.entertainment.ShowPosterActivity") ||
				className.equals("com.galtalor.apps.entertainment.ShowEntertainmentActivity")) {
			stack = this.getStackFromId("FEATURED_MOVIES");
		} else if ( className.equals("com.galtalor.apps.contacts.ShowContactActivity") ||
				className.equals("com.galtalor.apps.contacts.ShowGroupActivity")) {
			stack = this.getStackFromId("CONTACTS");
		} else if ( className.equals("com.galtalor.apps.photos.ShowPhotoActivity") || 
				className.equals("com.galtalor.apps.photos.ShowFolderActivity")) {
			stack = this.getStackFromId("PHOTOS");
		} else if ( className.equals("com.galtalor.apps.hierarchy.ShowHierarchyActivity")) {
			stack = this.getStackFromId("CONTENT");
		} else if ( className.equals("com.galtalor.apps.filesystem.ShowFileSystemActivity")) {
			stack = this.getStackFromId("FILES");
		} else {
			stack = this.getStackFromId("CONTENT");
		}
		
		return stack;
	}
	
	public SetDesktopStateSequence getSetDesktopStateSequence()
	{
		return mSetDesktopStateSequence;
	}
	
	/**
	 * The skip test looks only at the active stack, so when the intent is its top panel outside
	 * BUTTERFLY, no stack gets its texture updated.
	 */
	public void updatePanelTexture(ClaystoneIntent intent)
	{
		for (Stack stack : mStacks)
		{
			// do not capture screenshot of top active panel outside the butterfly state
			int panelIndex = mActiveStack.find(intent.getActivityId());
			if (panelIndex != -1 && panelIndex == mActiveStack.mTopPanelIndex && mState != State.BUTTERFLY)
				continue;
			
			if (stack.contains(intent.getActivityId()))
				stack.updatePanelTexture(intent);
		}
}
	
	/**
	 * Returns the panel from the first stack holding that activity id, or null when none does.
	 */
	public Panel getPanel(ClaystoneIntent intent)
	{
		for (Stack stack : mStacks)
		{
			int panelIndex = stack.find(intent.getActivityId());
			if (panelIndex != -1)
			{
				return stack.getPanels().get(panelIndex);
			}
		}
		return null;
	}
	
	public Boolean isTopActivePanel(ClaystoneIntent intent)
	{
		return mActiveStack != null && intent != null
				&& mActiveStack.find(intent.getActivityId()) != -1
				&& mActiveStack.find(intent.getActivityId()) == mActiveStack.mTopPanelIndex;
				
	}
	
	/**
	 * Stacks are told first, then the orientation flag, layout and launch bar are refreshed in
	 * that order, because layout reads mLandscape.
	 */
	public void handleOnConfigurationChanged(Configuration newConfig) {
		
		for (Stack stack : mStacks)
			stack.handleOnConfigurationChanged(newConfig);

		mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;//Landscape
		
		layoutStacks();
		
		refreshLaunchBar();
	}
	
	/**
	 * Clears the right-align and vertical-center rules, then pins the bar full-width along the
	 * bottom. Height comes from the tablet or phone integer resource and is cut by 1.5 on
	 * densities at or below 1, truncated to int (90 becomes 60). The button container copies the
	 * bar's height and visibility.
	 */
	public void refreshLaunchBar()
	{
		LaunchBar launchBar = (LaunchBar) mMain.findViewById(R.id.launchbar);
		LinearLayout butterflyButtonContainer = (LinearLayout) mMain.findViewById(R.id.butterfly_button_container);		
		
		int launchBarSize;
		if (Util.isTablet(mMain))
			launchBarSize = getResources().getInteger(R.integer.launchbar_tablet_size);
		else
			launchBarSize = getResources().getInteger(R.integer.launchbar_phone_size);
		
		if (getContext().getResources().getDisplayMetrics().density <= 1.f)
			launchBarSize /= 1.5;

		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, 0);
		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
		((RelativeLayout.LayoutParams)launchBar.getLayoutParams()).height = launchBarSize;
		((RelativeLayout.LayoutParams)butterflyButtonContainer.getLayoutParams()).height = launchBarSize;

		launchBar.setVisibility((getState() != ClaystoneDesktop.State.FULL_SCREEN && getState() != ClaystoneDesktop.State.BUTTERFLY) ? View.VISIBLE : View.GONE);
		butterflyButtonContainer.setVisibility(launchBar.getVisibility());	
	}
	
	public void setOnPanelSizeChangedListener(OnPanelSizeChangedListener l) {
		mOnPanelSizeChangedListener = l;
	}
	
	/**
	 * The sequence performs the transition; mState is not assigned here.
	 */
	public void setState(State s)
	{
		mSetDesktopStateSequence.set(s).run();
	}
	
	public State getState() { 
		return mState; 
	}
	
	/**
	 * Ignored when the stack is already active or an activation sequence is running. With update
	 * set, the change is animated, but only in FULL_STACK.
	 */
	public void setActiveStack(Stack stack, boolean update)
	{
		if (mActiveStack != stack && !mActivateStackSequence.isRunning())
		{
			updateActiveStack(stack);
			
			if (update)
				updateStackStates(true);
		}
	}
	
	/**
	 * Unlike setActiveStack, this only swaps the record, with no layout, no animation and no check
	 * for a running sequence.
	 */
	public void onStackActivated(Stack stack)
	{
		if (mActiveStack != stack)
			updateActiveStack(stack);
	}
	
	public Stack getActiveStack() {
		return mActiveStack;
	}
	
	public Stack getLastActiveStack() {
		return mOldActiveStack;
	}
	
	/**
	 * Returns the last non-empty stack in list order, or home when all are empty; since home is
	 * last, a non-empty home wins.
	 */
	public Stack getLastFullStack()
	{
		Stack lastFullStack = getHomeStack();  // HOME SCREEN
		
		for (Stack stack : mStacks)
			if (stack.size() > 0)
				lastFullStack = stack;
		
		return lastFullStack;
	}

	/**
	 * Returns the first non-empty stack after the given one, or home when there is none or the
	 * argument is not in the list.
	 */
	public Stack getNextFullStack(Stack stackToInsertAfter) {
		boolean toggle = false;
		for (Stack stack : mStacks) {
			if (stack == stackToInsertAfter)
				toggle = true;
			else if (toggle)
				if (stack.size() > 0)
					return stack;
		}
		
		return getHomeStack(); // HOME SCREEN
	}
	
	/**
	 * Returns null when no earlier stack holds panels; a stack not in the list gives index -2,
	 * which also yields null.
	 */
	public Stack getPreviousFullStack(Stack stackToInsertAfter) {
		int i = mStacks.indexOf(stackToInsertAfter) - 1;
		while (i >= 0) {
			if (mStacks.get(i).size() > 0)
				return mStacks.get(i);
			--i;
		}
		return null;
	}

	public int getActiveStackPanelWidth() {
		return mActiveStack.getPanelViewWidth();
	}

	public int getActiveStackPanelHeight() {
		return mActiveStack.getPanelViewHeight();
	}
	
	/**
	 * Only the first stack that wants the event is asked; the others never see it.
	 */
	public boolean handleOnInterceptTouchEvent(MotionEvent event) {
	    boolean bStealThisGesture = false;

	    for (Stack stack : mStacks)
		    if (stack.wantsOnInterceptTouchEvent(event))
		    {
		    	bStealThisGesture = stack.handleOnInterceptTouchEvent(event);
		    	break;
		    }
	    
	    return bStealThisGesture;
	}
	
	public boolean handleOnTouchEvent(MotionEvent event) {
	    boolean bHandled = false;

	    for (Stack stack : mStacks)
		    if (stack.wantsOnTouchEvent(event))
		    {
		    	bHandled = stack.handleOnTouchEvent(event);
		    	break;
		    }
	    
	    return bHandled;
	}
	
	/**
	 * Stops at the first stack that refuses, so later stacks are not asked.
	 */
	public boolean cancelGestureInterception() {
		for (Stack stack : mStacks)
			if (!stack.cancelGestureInterception())
				return false;
		
		return true;
	}
	
	/**
	 * One stack pitch for each non-empty stack beyond the first, e.g. 3 non-empty stacks with
	 * width 2.0 and gutter 0.2 give 4.4; with no non-empty stacks the result is negative.
	 */
	public float getMaxCameraX() {
		int visibleStacks = -1;
		for (Stack stack : mStacks) {
		    if (stack.size() != 0) {
		    	visibleStacks++;
		    }
		}
		return (m3DPanelWidth + m3DStackGutterX) * visibleStacks;
	}

	public float getMinCameraX() {
		return 0;
	}
	
	public float getMaxCameraY() {
		int visibleStacks = -1;
		for (Stack stack : mStacks) {
		    if (stack.size() != 0) {
		    	visibleStacks++;
		    }
		}
		return (m3DPanelHeight + m3DStackGutterY) * visibleStacks;
	}
	
	public float getMinCameraY() {
		return 0;
	}
	
	public void layoutStacks()
	{
		layoutStacks(null);
	}
	
	/**
	 * Only portrait is laid out; stackToInsert is placed as if it already had panels.
	 */
	public void layoutStacks(Stack stackToInsert) {
		if (!mLandscape) {
			if (Prefs.mVertifly)
				layoutPortraitVerticalStacks(stackToInsert);
			else
				layoutPortraitHorizontalStacks(stackToInsert);
		}
	}
	
	/**
	 * The first pass advances only to find the top slot, e.g. offset -1 with pitch 2.2 and three
	 * occupied stacks ends at 5.6, then steps back to 3.4. The second pass places them at 3.4, 1.2
	 * and -1.0 going down, and empty stacks share the next occupied slot. Camera Y limits span all
	 * stacks, empty ones included.
	 */
	private void layoutPortraitVerticalStacks(Stack stackToInsert) {
		float stackX = m3DStackOffsetX;
		float stackFactor = m3DPanelHeight + m3DStackGutterY;
		float stackY = m3DStackOffsetY;
		float stackZ = -2.f;
		
		mCamera.setMinEyeY(stackY);
		mCamera.setMaxEyeY(mStacks.size() * stackFactor + stackY);
		
		for (Stack stack : mStacks)
		{
		    stack.mStackX = stackX;
		    stack.mStackY = stackY;
		    stack.mStackZ = stackZ;
		    if (stack.size() > 0 || stack == stackToInsert)
		        stackY += stackFactor;
		}
		
		stackY -= stackFactor;
		Stack bottomStack = null;
		
		for (Stack stack : mStacks)
		{		
			stack.mStackX = stackX;
			stack.mStackY = stackY;
			stack.mStackZ = stackZ;
			if (stack.size() > 0 || stack == stackToInsert) {
		        bottomStack = stack;
		        stackY -= stackFactor;
			}
	
			// Every stack is reset here and only the lowest occupied one is flagged afterwards.
			stack.onLayout();
			stack.mIsBottomStack = false;
		}
		
		if (bottomStack != null)
			bottomStack.mIsBottomStack = true;
	}
	
	/**
	 * Occupied stacks go left to right one pitch apart from the X offset; an empty stack gets the
	 * same X as the next occupied one.
	 */
	private void layoutPortraitHorizontalStacks(Stack stackToInsert) {
	    float stackFactor = m3DPanelWidth + m3DStackGutterX;
	    float stackY = 0;
	    float stackZ = -2.f;
	    float stackX = m3DStackOffsetX;
	
	    for (Stack stack : mStacks)
	    {
	        stack.mStackX = stackX;
	        stack.mStackY = stackY;
	        stack.mStackZ = stackZ;
	        if (stack.size() > 0 || stack == stackToInsert)
	            stackX += stackFactor;
	
			stack.onLayout();
	    }
	}
	
	/**
	 * Hides every panel view except the given one, across all stacks.
	 */
	public void hideOtherViews(View except) {
		for (Stack stack : mStacks)
			for (Panel panel : stack.getPanels())
				if (panel.mView != null && panel.mView != except)
					panel.mView.setVisibility(View.GONE);
	}
	
	public void hideStatusBar() {
		mMain.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 		
		mMain.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	public void showStatusBar() {	
		mMain.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
		mMain.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
	/**
	 * Does nothing outside FULL_STACK; the animation runs from the previous active stack to the
	 * current one.
	 */
	private void updateStackStates(boolean animate) {
		if (getState() == ClaystoneDesktop.State.FULL_STACK) {
			layoutStacks();

			if (animate) {
				mActivateStackSequence.set(mOldActiveStack, mActiveStack, ActivateStackSequence.ViewVisibilityAfter.VISIBLE);
				mActivateStackSequence.run();
			}
		}
	}
	
	/**
	 * Insertion sort by distance, farthest first, measured along X, or along Y when
	 * Prefs.mVertifly is set, from a point shifted off the eye position by half a panel and one
	 * gutter. The strict comparison places an equal-distance stack after those already in the
	 * list.
	 */
	private ArrayList<Stack> getSortedStacksList() {
	    ArrayList<Stack> sortedStacks = new ArrayList<Stack>();
	    
	    float cameraPoint;
	    if (!Prefs.mVertifly)
	    	cameraPoint = mCamera.getEyeX() + (m3DPanelWidth / 2.0f) - m3DStackGutterX;
	    else
	    	cameraPoint = mCamera.getEyeY() - (m3DPanelHeight / 2.0f) - m3DStackGutterY;
	    
	    for (Stack stack : mStacks)
	    {
	    	float stackDistanceFromCameraPoint;
	    	if (!Prefs.mVertifly)
	    		stackDistanceFromCameraPoint = Math.abs(stack.mStackX - cameraPoint);
	    	else
	    		stackDistanceFromCameraPoint = Math.abs(stack.mStackY - cameraPoint);
	    	
	    	int i;
	        for (i = 0; i < sortedStacks.size(); ++i)
	        {
	            float sortedStackDistanceFromCameraPoint = 0;
	            if (!Prefs.mVertifly)
	                    sortedStackDistanceFromCameraPoint = Math.abs(sortedStacks.get(i).mStackX - cameraPoint);
	            else
	            	sortedStackDistanceFromCameraPoint = Math.abs(sortedStacks.get(i).mStackY - cameraPoint);
	            
	            if (stackDistanceFromCameraPoint > sortedStackDistanceFromCameraPoint)
	            {
	                sortedStacks.add(i, stack);
	                break;
	            }
	        }
	        if (i == sortedStacks.size())
	        {
	            sortedStacks.add(stack);
	        }
	    }
	    
	    return sortedStacks;
	}
	
	private Stack getStackFromId(String stackId) {
		for (Stack stack : mStacks)
			if (stack.mStackId.equals(stackId))
				return stack;
		
		// Falls back on list position, which is CONTENT given init's order.
		return mStacks.get(mStacks.size() - 2);  // default to the CONTENT stack
	}
	
	/**
	 * The old stack is deactivated before the new one is activated, so passing the current stack
	 * leaves it active.
	 */
	private void updateActiveStack(Stack stackToBeActive)
	{
		mOldActiveStack = mActiveStack;
		mActiveStack = stackToBeActive;
		
		if (mOldActiveStack != null)
			mOldActiveStack.setIsActive(false);
		
		if (mActiveStack != null)
			mActiveStack.setIsActive(true);
	}
	
	private void bindSharedPreferences()
	{		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
			{
				// Only the two post keys affect the badge; every other preference change is
				// ignored.
				if (	key.compareTo(getContext().getString(R.string.claystone_facebook_post_key)) == 0 ||
						key.compareTo(getContext().getString(R.string.claystone_twitter_post_key)) == 0 )
				{
					// make sure the render surface is ready before we request changes
					if(mSurfaceReady) {
				        updatePromoBadge();
					}
				}
			}
		};
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
	
	/**
	 * Either post flag being true removes the home stack badge; when both are missing or false, it
	 * is added.
	 */
	private void updatePromoBadge()
	{
		boolean removeBadge = mSharedPreferences.getBoolean(mMain.getResources().getString(R.string.claystone_twitter_post_key), false);
		if(!removeBadge)
			removeBadge = mSharedPreferences.getBoolean(mMain.getResources().getString(R.string.claystone_facebook_post_key), false);
		
		if(removeBadge)
		{
			mHomeStack.removePromoBadge();
		}
		else 
		{
			mHomeStack.addPromoBadge();
		}
	}
}
