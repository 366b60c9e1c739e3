/*
 * Draws a textured quad in OpenGL ES 1.x with an optional mirrored reflection, a fog overlay and a
 * shake jitter, and eases its geometry toward a target PanelRect while animating. Content comes
 * from a bound View's drawing cache or from a bitmap carried by the intent.
 * updateViewOrIntentTexture scales that content into mViewBitmap and sets mDirty, and the next
 * draw uploads it through loadTexturesOnDemand. A smaller copy is kept in mCachedBitmap for
 * low-resolution or context-restore uploads. When there is no content texture, the theme's panel
 * texture is bound instead. draw returns whether more frames are needed and can project the quad's
 * corners to screen coordinates.
 */
package com.galtalor.framework.main.gl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.View;

import com.galtalor.framework.activity.BaseActivity;
import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.intents.ClaystoneIntent;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.util.ClaystoneThemes;
import com.galtalor.framework.util.MemUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Panel implements Stabilizer.MemoryCleanupCompleteListener {
	
	/**
	 * View whose drawing cache supplies the content texture; set by bind, null when the content
	 * comes from the intent's bitmap.
	 */
	public View mView;
	public int mViewVisibility;
	public Stack mStack;
	public ClaystoneIntent mIntent;
	/**
	 * Screen-space bounds of the quad, refreshed by draw only when determineWinRect is requested.
	 */
	public WinRect mTouchRect;
	public PanelRect mCurrentRect;
	/**
	 * Target geometry; mCurrentRect steps toward it on each animated draw, and the two being
	 * unequal keeps draw asking for redraws.
	 */
	public PanelRect mAnimateTo;
	
	private FloatBuffer mVertexBuffer;
	private float[] mVertices;
	private ByteBuffer mVertexByteBuffer;
	private final ByteBuffer mTextureByteBuffer;
	private final FloatBuffer mTextureBuffer;
	private final ByteBuffer mIndexBuffer;
	private final int[] mTextures = new int[1];
	/**
	 * Two triangles over the corners in PanelRect.determineVertices order (0 top-left, 1
	 * top-right, 2 bottom-left, 3 bottom-right).
	 */
	private final byte[] mIndices = { 0, 1, 3, 0, 3, 2 };
	private final float[] mTexture = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Same corners as mTexture with the v coordinate swapped, so the reflection samples the image
	 * upside down.
	 */
	private final float[] mRefTexture = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	private final ByteBuffer mRefTextureByteBuffer;
	private final FloatBuffer mRefTextureBuffer;
	
    private Bitmap mViewBitmap = null;
    private Bitmap mCachedBitmap = null;
	private int mViewTextureName = 0;
	private int mPanelTextureName = 0;
	
	/**
	 * Scratch arrays reused by determineWinRect to avoid allocating on every frame.
	 */
	private float[] mModelViewCache = new float[16];
	private float[] mProjectionCache = new float[16];
	private int[] mViewPortCache = new int[4];
	private float[] mWinCache = new float[3];
	
    private boolean mShowViewTexture = false;
    private boolean mIsStackLabel = false;
    private boolean mRestore = false;
    
    /**
     * Last GL context passed to draw or onRestore; releaseTexture and loadTexturesOnDemand fall
     * back to it when given null.
     */
    private GL10 mgl = null;
    
    private boolean mUseLowResTexture = false;
    
    /**
     * Remaining shake strength, 0 to 3; draw lowers it by 0.05 per frame, so a full shake lasts 60
     * frames.
     */
    private float mShakeCountdown;
    
    private int mNormalTextureWidth = 512;
    private int mNormalTextureHeight = 512;
    /**
     * When true, the next draw tries to (re)upload a texture; it is cleared only by a successful
     * createTextureFromBitmap.
     */
    private boolean mDirty = true;

	public Panel(Stack stack, PanelRect pr, ClaystoneIntent intent) {
		// GL client arrays need direct buffers in native byte order, at 4 bytes per float.
		mTextureByteBuffer = ByteBuffer.allocateDirect(mTexture.length * 4);
		mTextureByteBuffer.order(ByteOrder.nativeOrder());
		mTextureBuffer = mTextureByteBuffer.asFloatBuffer();
		mTextureBuffer.put(mTexture);
		mTextureBuffer.position(0);
		
		mIndexBuffer = ByteBuffer.allocateDirect(mIndices.length);
		mIndexBuffer.put(mIndices);
		mIndexBuffer.position(0);
		
		mRefTextureByteBuffer = ByteBuffer.allocateDirect(mRefTexture.length * 4);
		mRefTextureByteBuffer.order(ByteOrder.nativeOrder());
		mRefTextureBuffer = mRefTextureByteBuffer.asFloatBuffer();
		mRefTextureBuffer.put(mRefTexture);
		mRefTextureBuffer.position(0);

		mStack = stack;
		mIntent = intent;
		mViewVisibility = View.GONE;
		mTouchRect = new WinRect();
		mCurrentRect = new PanelRect();
		mAnimateTo = new PanelRect();
		
		// Current and target start equal, so a new panel does not animate in from zero.
		pr.copyTo(mCurrentRect);
		pr.copyTo(mAnimateTo);
		setVertices(mCurrentRect);
	}
	
	/**
	 * Returns true while mCurrentRect has not reached mAnimateTo or a shake is still running,
	 * telling the caller to keep rendering.
	 */
	public boolean draw(GL10 gl, boolean determineWinRect, boolean animate) {	
		mgl = gl;
		boolean needToRedraw = false;
		
		// The vertex buffer is null only if its allocation in setVertices failed; nothing can be
		// drawn without it.
		if(mVertexBuffer == null) {
			return needToRedraw;
		}
		
		loadTexturesOnDemand(gl);
		
		// Fully transparent panels still animate, so a fade-in can start from alpha 0.
		if(mCurrentRect.alpha == 0.0f) {
			// Invisible panels are only moved, not drawn (no reflection either)
			move(animate);
			needToRedraw = !mCurrentRect.equals(mAnimateTo) || mShakeCountdown > 0.0f;
			return needToRedraw;
		}

		move(animate);
		
		// The content texture is used only when showing is enabled and an upload succeeded;
		// otherwise the theme panel texture is fetched once and kept until releaseTexture or
		// onRestore clears it.
		int textureName = (mShowViewTexture ? mViewTextureName : 0);
		if(textureName == 0) {
			if(mPanelTextureName == 0) {
				mPanelTextureName = TextureCache.getInstance().get(gl, getPanelTextureFromIntent(mIntent));
			}
			
			textureName = mPanelTextureName;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glFrontFace(GL10.GL_CCW);
		
		float panelDrawXOffset = 0.0f;
		float panelDrawYOffset = 0.0f;
		if(mShakeCountdown > 0) {
			// Random offset in [-c/2, c/2) scaled by 0.1; at c = 3 the jitter stays within ±0.15.
			panelDrawXOffset = (((float)Math.random() * mShakeCountdown) - (mShakeCountdown / 2.0f)) * 0.1f;
			panelDrawYOffset = (((float)Math.random() * mShakeCountdown) - (mShakeCountdown / 2.0f)) * 0.1f;
			mShakeCountdown -= 0.05f;
			// Snaps back exactly on the last shake frame so no residual offset is left.
			if(mShakeCountdown <= 0.0f) {
				panelDrawXOffset = 0.0f;
				panelDrawYOffset = 0.0f;
			}
		}

		gl.glPushMatrix();
		gl.glTranslatef(panelDrawXOffset, mCurrentRect.y + panelDrawYOffset, mCurrentRect.z);
		
		float maxRefAlpha = mStack.getLabelAlpha();
		// Reflections are drawn only for non-label panels of the bottom stack, and only while the
		// stack's label alpha is non-zero.
		if(Prefs.mShowReflections && !mIsStackLabel && mStack.mIsBottomStack && maxRefAlpha != 0.0f) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRefTextureBuffer);
			
			// Alpha writes are masked so the translucent reflection passes leave the framebuffer's
			// alpha unchanged.
			gl.glColorMask(true, true, true, false);
			gl.glPushMatrix();
			
			if(mStack.mIsBottomStack) {
				// mVertices[1] is the top y and mVertices[10] the bottom y, so this is the quad
				// height; with y 0.5 and height 2 the copy is shifted by -2 - 1 = -3.
				float height = mVertices[1] - mVertices[10];
				float heightToMoveUp = -height - (mCurrentRect.y * 2);
				gl.glTranslatef(0.0f, heightToMoveUp, 0.0f);
			}
			
			// First pass: the texture at half brightness, capped by the stack label alpha.
			gl.glColor4f(0.5f, 0.5f, 0.5f, Math.min(maxRefAlpha, mCurrentRect.alpha * Prefs.mReflectionAlpha));
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
			
			gl.glDisable(GL10.GL_TEXTURE_2D);
			// Second pass, untextured: a dark blue tint over the reflection.
			gl.glColor4f(0.05f, 0.1f, 0.2f, 0.75f * Math.min(Prefs.mReflectionAlpha, Math.min(maxRefAlpha, mCurrentRect.alpha)));
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
			if(mCurrentRect.fog != 0.0f && Prefs.mFog) {
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.fog * Prefs.mReflectionAlpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
			}
			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glPopMatrix();
			gl.glColorMask(true, true, true, true);
		}

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		if(mCurrentRect.fog != 0.0f && Prefs.mFog) {
			// A fully opaque fogged panel keeps its texture and gets a grey fog layer; a partly
			// faded fogged panel is drawn as a plain grey quad.
			if(mCurrentRect.alpha == 1.0f) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, mCurrentRect.alpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColorMask(true, true, true, false);
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.fog);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glColorMask(true, true, true, true);
			} else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.alpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
				gl.glEnable(GL10.GL_TEXTURE_2D);
			}
		} else {
			gl.glColor4f(1.0f, 1.0f, 1.0f, mCurrentRect.alpha);
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
		}
		
		// Runs before glPopMatrix so the projection includes this panel's translation and shake
		// offset.
		if(determineWinRect) {
			determineWinRect((GL11)gl, mTouchRect);
		}
		
		gl.glPopMatrix();

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		
		needToRedraw = !mCurrentRect.equals(mAnimateTo) || mShakeCountdown > 0.0f;
		return needToRedraw;
	}
	
	public void move(boolean animate) {
		if(animate) {
			mCurrentRect.animateTowards(mAnimateTo);
		}
	}
	
	/**
	 * For a View, the theme panel background is set only while the drawing cache is captured and
	 * removed afterwards, except for stack labels. The result is scaled to the normal texture
	 * size. An intent bitmap is scaled and then cleared from the intent. mViewBitmap is
	 * overwritten even when capture failed.
	 */
	public void updateViewOrIntentTexture() {
		Bitmap bitmap = null;

		if((mView != null) || (mIntent.getBitmap() != null)) {
			try {
				Bitmap originalBitmap;
				if(mView != null) {
					if(!mIsStackLabel) {
						String textureFileName = getPanelTextureFromIntent(mIntent);
						Drawable drawable = ClaystoneThemes.getInstance().getTheme().getDrawable(textureFileName);
						if(drawable != null) {
							mView.setBackgroundDrawable(drawable);	
						} else {
							// A missing theme drawable is handled through the same out-of-memory
							// path as a failed allocation.
							throw new java.lang.OutOfMemoryError();
						}
					}
					mView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					mView.setDrawingCacheEnabled(true);
					originalBitmap = mView.getDrawingCache(true);

					if(!mIsStackLabel) {
						mView.getBackground().setCallback(null);
						mView.setBackgroundDrawable(null);
						mView.setBackgroundColor(0);
					}
					
					// A non-label view left INVISIBLE is changed to GONE once its image has been
					// captured.
					if(mView.getVisibility() == View.INVISIBLE && !mIsStackLabel) {
						mView.setVisibility(View.GONE);
					}

					if(originalBitmap != null && !originalBitmap.isRecycled()) {
						bitmap = Bitmap.createScaledBitmap(originalBitmap, mNormalTextureWidth, mNormalTextureHeight, true);
					}
				} else if(mIntent.getBitmap() != null) {
					originalBitmap = mIntent.getBitmap();
					if(originalBitmap != null && !originalBitmap.isRecycled()) {
						bitmap = Bitmap.createScaledBitmap(originalBitmap, mNormalTextureWidth, mNormalTextureHeight, true);
						mIntent.clearBitmap();
					}
				}
				
				if(mView != null && mViewBitmap != null) {
					mViewBitmap.recycle();
					mViewBitmap = null;
				}			
			} catch(OutOfMemoryError oome) {
    			// The activity named by the intent is passed along with the error to Stabilizer.
    			BaseActivity activity = (BaseActivity)MainActivity.getInstance().getLocalActivityManager().getActivity(mIntent.getActivityId());
    			Stabilizer.getInstance().memoryError(oome, activity);
			} catch(Exception e) {
				Stabilizer.getInstance().report(e);
			}
			
			mViewBitmap = bitmap;
			mDirty = true;
		}
	}
	
	public void showViewOrIntentTexture(boolean showViewTexture) {
		mShowViewTexture = showViewTexture;
	}
	
	public void setIsStackLabel(boolean isStackLabel) {
		mIsStackLabel = isStackLabel;
		
		// Labels use a wide, short 1024x128 texture instead of the default 512x512.
		if(mIsStackLabel) {
			mNormalTextureHeight = 128;
			mNormalTextureWidth = 1024;
		}
	}
	
	public void bind(View view) {
		mView = view;
		mDirty = true;
	}
	
	/**
	 * After the GL context is recreated the old texture names are invalid, so they are zeroed
	 * without being deleted; mRestore lets the next draw re-upload mCachedBitmap.
	 */
	public void onRestore(GL10 gl) {
		mgl = gl;
		mPanelTextureName = 0;
		mViewTextureName = 0;
		mRestore = true;
		mDirty = true;
	}
	
	public void onDestroy() {
		release();
	}
	
	/**
	 * Projects the top-left vertex and the bottom-right vertex with the current matrices. GL
	 * window y grows upward, so it is flipped using the viewport height; with height 800 a window
	 * y of 600 gives a top of 200.
	 */
	public void determineWinRect(GL11 gl, WinRect rect) {
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mModelViewCache, 0);
    	gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjectionCache, 0);
    	gl.glGetIntegerv(GL11.GL_VIEWPORT, mViewPortCache, 0);
    	
    	GLU.gluProject(mVertices[0], mVertices[1], mVertices[2], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0);
    	rect.mLeft = Math.round(mWinCache[0]);
    	rect.mTop = mViewPortCache[3] - Math.round(mWinCache[1]);
    	GLU.gluProject(mVertices[9], mVertices[10], mVertices[11], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0);
    	rect.mRight = Math.round(mWinCache[0]);
    	rect.mBottom = mViewPortCache[3] - Math.round(mWinCache[1]);
	}
	
	public void setPanelRect(PanelRect pr, boolean animate) {
		// While the default activities have not yet started and the startup state is FULL_STACK,
		// panels jump straight to place.
		if(!MainActivity.getInstance().haveDefaultActivitiesStarted() && Prefs.mStartupState == Desktop.State.FULL_STACK) {
			animate = false;
		}
		
		if(mAnimateTo == null || !animate) {
			// Without animation the current rect jumps at once; the target is always updated.
			pr.copyTo(mCurrentRect);
		}
		pr.copyTo(mAnimateTo);
	}
	
	public void release() {
		if(mCachedBitmap != null) {
			mCachedBitmap.recycle();
			mCachedBitmap = null;
		}
		
        if(mViewBitmap != null) {
            mViewBitmap.recycle();
            mViewBitmap = null;
        }
        // Passing null makes releaseTexture use the stored context, if any.
        releaseTexture(null);
	}
	
	public void setUseLowResTexture(boolean lowRes) {
		if(mUseLowResTexture != lowRes) {
			mDirty = true;
			mUseLowResTexture = lowRes;
			// Switching to low resolution frees the full-size texture now; the next draw uploads
			// mCachedBitmap instead.
			if(mUseLowResTexture) {
				releaseTexture(mgl);
			}
		}
	}
	
	public boolean isUsingLowResTexture() {
		return mUseLowResTexture;
	}
	
	public boolean isStackLabel() {
		return mIsStackLabel;
	}
	
	/**
	 * Rebuilds the cached copy each call, capturing content first if no view bitmap is pending.
	 */
	public Bitmap getCachedBitmap() {
		return createCachedBitmap();
	}
	
	public void shake() {
		// Each call adds one unit of shake, capped at 3.
		mShakeCountdown++;
		if(mShakeCountdown > 3.0f) {
			mShakeCountdown = 3.0f;
		}
	}
	
    @Override
    public void onMemoryCleanupComplete() {
    }
	
	/**
	 * Stores the PanelRect's vertex array itself, which that rect reuses and overwrites on later
	 * determineVertices calls.
	 */
	public void setVertices(PanelRect pr) {
		mVertices = pr.determineVertices();
		
		if(mVertexBuffer == null) {
			try {
				// Allocated only once: 12 floats at 4 bytes each.
				mVertexByteBuffer = ByteBuffer.allocateDirect(mVertices.length * 32 / 8);
				mVertexByteBuffer.order(ByteOrder.nativeOrder());
				mVertexBuffer = mVertexByteBuffer.asFloatBuffer();
			} catch(OutOfMemoryError oome) {
				Stabilizer.getInstance().memoryError(oome, null);
			} catch(Throwable e) {
				Util.logE("Panel.setVertices - caught exception while attempting to allocate byte buffer: " + e.getMessage());
				MemUtil.logHeap(this);
			}
		}
		
		if(mVertexBuffer != null) {
			try {
				// The capacity equals the vertex count, so the put fits exactly; position 0 makes
				// GL read from the start.
				if(mVertexBuffer.capacity() == mVertices.length) {
					mVertexBuffer.put(mVertices, 0, mVertices.length);
				}
				mVertexBuffer.position(0);
			} catch(Throwable e) {
				Util.logE("Panel.setVertices - exception (" + e + ") caught while putting vertices: " + e.getMessage());
			}
		}
	}
	
	/**
	 * When a new view bitmap is pending, the old texture is released, the half-size copy is built,
	 * and either the copy (low-res mode) or the full bitmap is uploaded; the full bitmap is then
	 * recycled. Without a new bitmap, the cached copy is re-uploaded after a restore or in low-res
	 * mode.
	 */
	private void loadTexturesOnDemand(GL10 gl) {
		if(mDirty) {
			if(gl == null) {
				gl = mgl;
			}
			
			if(gl == null) {
				Util.logE("Panel.loadTexturesOnDemand - gl and mgl are null!");
			} else if(mViewBitmap != null) {			
				releaseTexture(gl);
				
				if(mViewBitmap != null) {
					createCachedBitmap();
					
					if(mUseLowResTexture && mCachedBitmap != null) {
						createTextureFromBitmap(gl, mCachedBitmap);
					} else {
						createTextureFromBitmap(gl, mViewBitmap);
					}
	
					mViewBitmap.recycle();
					mViewBitmap = null;
				}
			} else if(mCachedBitmap != null && (mRestore || mUseLowResTexture)) {
				releaseTexture(gl);
				createTextureFromBitmap(gl, mCachedBitmap);
				// From then on the panel counts as using the low-res texture.
				mUseLowResTexture = true;
				mRestore = false;
			}
		}
	}
	
	private void createTextureFromBitmap(GL10 gl, Bitmap b) {
		if(b != null) {
			try {
				// The texture name lands in mTextures[0] and becomes mViewTextureName; a name of 0
				// is reported as a memory error.
				gl.glGenTextures(1, mTextures, 0);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
				mViewTextureName = mTextures[0];
				mDirty = false;
				if(mViewTextureName == 0) {
					Stabilizer.getInstance().memoryError(new OutOfMemoryError(), null);
				}
			} catch(java.lang.OutOfMemoryError oome) {
				Stabilizer.getInstance().memoryError(oome, null);
			} catch(Throwable e) {
				Util.logMEME("Panel.createTextureFromBitmap - exception: " + e);
			}
		}
	}
	
	/**
	 * Theme API levels up to 2 always get "panel". Higher levels pick a texture by the intent's
	 * activity class, with YouTube videos getting their own. The name falls back to "panel" when
	 * the theme has no such drawable.
	 */
	private String getPanelTextureFromIntent(ClaystoneIntent intent) {
		String textureFileName = "panel";
		ClaystoneThemes.ThemeClass theme = ClaystoneThemes.getInstance().getTheme();
		int apiVersion = Util.parseInteger(theme.getString(theme.R.string("theme_api_level")));
		if(apiVersion > 2) {
			if(intent != null) {
				if(intent.getClassName().equals("com.galtalor.apps.contacts.ShowContactActivity")) {
					textureFileName = "panel_contact";
				} else if(intent.getClassName().equals("com.galtalor.apps.photos.ShowPhotoActivity")) {
					textureFileName = "panel_photo";
				} else if(intent.getClassName().equals("com.galtalor.apps.videos.ShowVideoActivity")) {
					if(intent.isYouTube()) {
						textureFileName = "panel_youtube";
					} else {
						textureFileName = "panel_video";
					}
				} else if(intent.getClassName().equals("com.galtalor.apps.web.ShowWebPageActivity")) {
					textureFileName = "panel_browser";
				} else if(intent.getClassName().equals("com.galtalor.apps.feeds.ShowFeedActivity")) {
					textureFileName = "panel_feed";
				} else if(intent.getClassName().equals("com.galtalor.apps.filesystem.ShowFileSystemActivity")){
					textureFileName = "panel_filefolder";
				} else if(intent.getClassName().equals("com.galtalor.apps.homescreen.ShowHomeScreenActivity")) {
					textureFileName = "panel_homescreen";
				} else if(intent.getClassName().equals("com.galtalor.apps.applications.ShowApplicationsActivity")) {
					textureFileName = "panel_homescreen";
				} else if(intent.getClassName().equals("com.galtalor.apps.youtube.ShowFeedActivity") ||
						intent.getClassName().equals("com.galtalor.apps.youtube.ShowContentActivity")) {
					textureFileName = "panel_youtube";
				}
			}
			
			int id = theme.getDrawableId(textureFileName);
			// Both -1 and 0 are treated as "no drawable".
			if(id == -1 || id == 0) {
				textureFileName = "panel";
			}
		}
		return textureFileName;
	}
	
	private void releaseTexture(GL10 gl) {
		if(gl == null) {
			gl = mgl;
		}
		
		// Deletes only a content texture owned here; the panel texture belongs to TextureCache and
		// is just forgotten.
		if(mViewTextureName != 0 && gl != null) {
			mTextures[0] = mViewTextureName;
			gl.glDeleteTextures(1, mTextures, 0);
			mTextures[0] = mViewTextureName = 0;
		}
		
		mPanelTextureName = 0;
		mDirty = true;
	}
	
	/**
	 * Returns the existing copy when no content can be captured. Otherwise it builds the copy at
	 * half the width and height for panels (512x512 gives 256x256) and at full size for labels
	 * (1024x128).
	 */
	private Bitmap createCachedBitmap() {
		if(mViewBitmap == null) {
			updateViewOrIntentTexture();
		}
		if(mViewBitmap == null) {
			return mCachedBitmap;
		}
		
		if(mCachedBitmap != null) {
			mCachedBitmap.recycle();
			mCachedBitmap = null;
		}
		
		try {
			int widthDivisor = 1;
			if(!isStackLabel()) {
				widthDivisor = 2;
			}
			int width = mNormalTextureWidth / widthDivisor;
			
			int heightDivisor = 2;
			if(isStackLabel()) {
				heightDivisor = 1;
			}
			int height = mNormalTextureHeight / heightDivisor;
			
			mCachedBitmap = Bitmap.createScaledBitmap(mViewBitmap, width, height, true);
		} catch(OutOfMemoryError oome) {
			mCachedBitmap = null;
			Stabilizer.getInstance().memoryError(oome, null);
		}
		
		return mCachedBitmap;
	}
}
