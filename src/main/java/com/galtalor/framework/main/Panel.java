/*
 * Draws one panel of a stack as a textured quad in OpenGL ES 1.x and eases it each frame toward a
 * target rect, with optional reflection, fog and shake. Its image is either a snapshot of a bound
 * View or intent bitmap, or a themed texture from the shared TextureCache.
 * updateViewOrIntentTexture fills mViewBitmap, and draw then uploads it lazily through
 * loadTexturesOnDemand while mDirty is set. mDirty is cleared only when an upload yields a
 * non-zero texture name. mgl remembers the last GL seen, so release paths called without one can
 * still delete the texture. A smaller copy in mCachedBitmap serves low-res mode and reloads after
 * onRestore.
 */
package com.galtalor.framework.main;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.view.View;

import com.galtalor.framework.activity.BaseActivity;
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
	public Stack mStack;
	public ClaystoneIntent mIntent;
	public View mView;
	public int mViewVisibility;

	/**
	 * Filled by determineWinRect in window pixels, with y counted down from the top of the
	 * viewport.
	 */
	public WinRect mTouchRect;
	public PanelRect mCurrentRect;
	/**
	 * Target that mCurrentRect steps toward on each animated draw; draw keeps returning true until
	 * the two are equal.
	 */
	public PanelRect mAnimateTo;

	/**
	 * Corner coordinates x,y,z in the order top-left, top-right, bottom-left, bottom-right, so
	 * index 0 is top-left and index 9 is bottom-right. This is the array
	 * PanelRect.determineVertices returns and reuses, filled once from the constructor's rect.
	 */
	private float mVertices[];
	/**
	 * Shake strength: shake adds 1 up to a cap of 3, and each drawn frame takes off 0.05, so a
	 * full shake lasts 60 frames.
	 */
	private float mShakeCountdown;
	private FloatBuffer mVertexBuffer;
	private ByteBuffer mVertexByteBuffer;
	private final int[] mTextures = new int[1];
	/**
	 * UVs match mVertices order; mRefTexture swaps the v values so the reflection shows the image
	 * upside down.
	 */
	private final float mTexture[] = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f };
	private final float mRefTexture[] = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
	/**
	 * Two triangles that share the 0-3 diagonal and together cover the quad.
	 */
	private final byte mIndices[] = { 0, 1, 3, 0, 3, 2 };
	/**
	 * Full-size snapshot waiting for upload; loadTexturesOnDemand recycles it once the texture is
	 * made.
	 */
	private Bitmap mViewBitmap = null;
	/**
	 * Scaled copy that outlives mViewBitmap: half size for panels, full size for labels.
	 */
	private Bitmap mCachedBitmap = null;

	/**
	 * GL name of the uploaded snapshot; 0 means none, and draw then falls back to a themed
	 * texture.
	 */
	private int mViewTextureName = 0;

	/**
	 * Reused by determineWinRect so that projecting the corners allocates nothing per frame.
	 */
	private float mModelViewCache[] = new float[16];
	private float mProjectionCache[] = new float[16];
	private int mViewPortCache[] = new int[4];
	private float mWinCache[] = new float[3];

	private boolean mShowViewTexture = false;
	private boolean mIsStackLabel = false;
	/**
	 * Set by onRestore so the next load re-uploads from mCachedBitmap.
	 */
	private boolean mRestore = false;

	private GL10 mgl = null;

	private boolean mUseLowResTexture = false;

	/**
	 * Size that snapshots are scaled to; setIsStackLabel lowers the height to 128.
	 */
	private int mNormalTextureWidth = 512;
	private int mNormalTextureHeight = 512;

	/**
	 * Starts true so the first draw tries to load a texture.
	 */
	private boolean mDirty = true;

	private final ByteBuffer mTextureByteBuffer;
	private final FloatBuffer mTextureBuffer;
	private final ByteBuffer mIndexBuffer;
	private final ByteBuffer mRefTextureByteBuffer;
	private final FloatBuffer mRefTextureBuffer;

	/**
	 * Sets up direct, native-order buffers for the UVs, indices and reflection UVs, because GL
	 * client arrays read native memory. Both rects start as copies of panelRect, so nothing
	 * animates until setPanelRect moves the target.
	 */
	public Panel(Stack stack, PanelRect panelRect, ClaystoneIntent intent) {		
		// Four bytes per float: 8 UV floats take 32 bytes.
		mTextureByteBuffer = ByteBuffer.allocateDirect(mTexture.length * 4);
		mTextureByteBuffer.order(ByteOrder.nativeOrder());
		mTextureBuffer = mTextureByteBuffer.asFloatBuffer();
		mTextureBuffer.put(mTexture);
		mTextureBuffer.position(0);

		// Indices are single bytes, so byte order does not matter.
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

		panelRect.copyTo(mCurrentRect);
		panelRect.copyTo(mAnimateTo);

		setVertices(mCurrentRect);
	}
	
	/**
	 * Draws one frame on the GL thread and returns whether another frame is needed, because the
	 * rect is still easing or the panel is still shaking. Passing determineWinRect as true needs
	 * gl to be a GL11, since it is cast.
	 */
	public boolean draw(GL10 gl, boolean determineWinRect, boolean animate) {
		mgl = gl;

		// Stays null if setVertices could not allocate it; then nothing is drawn and no more
		// frames are asked for.
		if(mVertexBuffer==null) return false;
				
		// Uploading needs a live GL context, and only draw receives one.
		loadTexturesOnDemand(gl); // no choice but to do this here

		// A fully transparent panel is skipped, but the animation still steps so it can fade back
		// in; mTouchRect is not updated then.
		if(mCurrentRect.alpha==0) {
			move(animate);
			return !mCurrentRect.equals(mAnimateTo) || mShakeCountdown>0;
		}

		// The snapshot texture is used only when it is shown and already uploaded. Otherwise the
		// themed name is tried, then "panel" if that lookup gives 0.
		int textureName = mShowViewTexture ? mViewTextureName : 0;

		if(textureName==0) {
			textureName = TextureCache.getInstance().get(gl, getPanelTextureFromIntent(mIntent));
			
			if(textureName==0) {
				textureName = TextureCache.getInstance().get(gl, "panel");
			}			
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
				
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);		
		gl.glFrontFace(GL10.GL_CCW);

		// Stepping before the translation means this frame draws the new position.
		move(animate);

		float shakeOffsetX = 0, shakeOffsetY = 0;

		// Each offset is random within plus or minus countdown/2 times 0.1. For example, a
		// countdown of 3 moves the panel up to 0.15 units. The frame on which the countdown
		// reaches zero is drawn without an offset.
		if(mShakeCountdown>0) {
			shakeOffsetX = ((float) Math.random() * mShakeCountdown - mShakeCountdown / 2f) * 0.1f;
			shakeOffsetY = ((float) Math.random() * mShakeCountdown - mShakeCountdown / 2f) * 0.1f;
			mShakeCountdown -= 0.05f;

			if(mShakeCountdown<=0) {
				shakeOffsetX = shakeOffsetY = 0;
			}
		}

		gl.glPushMatrix();

		// The animated position is applied as a translation along x plus z, or along y when
		// Prefs.mVertifly is set, on top of the fixed vertex coordinates.
		if(!Prefs.mVertifly) {
			gl.glTranslatef(mCurrentRect.x + shakeOffsetX, shakeOffsetY, mCurrentRect.z);
		}
		else
		{
			gl.glTranslatef(shakeOffsetX, mCurrentRect.y+shakeOffsetY, mCurrentRect.z);			
		}

		float labelAlpha = mStack.getLabelAlpha();

		// The reflection is drawn only when it is enabled, this is not a label, the layout is
		// horizontal or this is the bottom stack, and the stack's label alpha is non-zero.
		if((Prefs.mShowReflections && !mIsStackLabel && (!Prefs.mVertifly || mStack.mIsBottomStack))	&& labelAlpha != 0.0f) {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mRefTextureBuffer);
			// Alpha writes are masked, so the reflection passes leave destination alpha unchanged.
			gl.glColorMask(true, true, true, false);

			gl.glPushMatrix();

			if(!Prefs.mVertifly || mStack.mIsBottomStack) {
				// refmod is top y minus bottom y, which is the quad height: y=1 and height 2 give
				// 1-(-1)=2. Shifting down by it puts the flipped image just below the panel. In
				// vertical mode, subtracting 2y more turns the outer +y translation into a net
				// -y-refmod.
				float refmod = (mVertices[1] - mVertices[10]);

				if(Prefs.mVertifly)
				{
					gl.glTranslatef(0, -refmod - mCurrentRect.y*2f, 0.0f);
				}
				else
				{			
					gl.glTranslatef(0, -refmod, 0.0f);
				}

			}

			// The reflection takes up to three passes over the same quad: the dimmed textured
			// image, a dark untextured tint, then a grey fog layer if fog applies. Each alpha is
			// capped by the label alpha, the panel alpha and the reflection preference.
			gl.glColor4f(0.5f, 0.5f, 0.5f, Math.min(labelAlpha, mCurrentRect.alpha * Prefs.mReflectionAlpha));
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);

			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(0.05f, 0.1f, 0.2f, 0.75f * Math.min(Prefs.mReflectionAlpha, Math.min(labelAlpha, mCurrentRect.alpha)));
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
			
			if(mCurrentRect.fog !=0.0 && Prefs.mFog) {
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.fog * Prefs.mReflectionAlpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);				
			}
			
			// Texturing and the matrix are restored before the main pass, which expects both.
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glPopMatrix();

			gl.glColorMask(true, true, true, true);
		}

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		
		// An opaque foggy panel is drawn textured and then covered with grey at the fog alpha; a
		// translucent foggy panel is drawn only as flat grey.
		if(mCurrentRect.fog !=0.0 && Prefs.mFog) {
			if(mCurrentRect.alpha==1.0f) {
				// Main Fog
				gl.glColor4f(1.0f, 1.0f, 1.0f, mCurrentRect.alpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE,	mIndexBuffer);

				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColorMask(true, true, true, false);
				
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.fog);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE,	mIndexBuffer);

				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glColorMask(true, true, true, true);
			}
			else
			{
				// Translucent panel in fog: untextured grey
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glColor4f(0.75f, 0.75f, 0.75f, mCurrentRect.alpha);
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE,	mIndexBuffer);
				gl.glEnable(GL10.GL_TEXTURE_2D);
			}
		}
		else
		{
			// No Fog
			gl.glColor4f(1.0f, 1.0f, 1.0f, mCurrentRect.alpha);
			gl.glDrawElements(GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE,	mIndexBuffer);				
		}

		// This must run before the pop, while the panel's translation is still on the modelview
		// stack.
		if(determineWinRect) {
			determineWinRect((GL11) gl, mTouchRect);
		}

		gl.glPopMatrix();

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

		return !mCurrentRect.equals(mAnimateTo) || mShakeCountdown>0;
	}

	/**
	 * With animate false the rect stays where it is, so draw goes on returning true until
	 * setPanelRect snaps it.
	 */
	public void move(boolean animate) {
		if(!animate) return;

		mCurrentRect.animateTowards(mAnimateTo);
	}

	/**
	 * Takes a snapshot of the bound view, drawing its themed background only while capturing, or
	 * else takes the intent bitmap. It scales the image to the normal texture size and stores it
	 * in mViewBitmap for the next upload.
	 */
	public void updateViewOrIntentTexture() {
		if(mView != null || mIntent.getBitmap() != null)
		{
			Bitmap bitmap = null;
			Bitmap bitmap2 = null;

			try
			{
				String panelTexture = "panel";

				if(mView!=null) {
					
					// Labels keep their own background and visibility.
					if(!mIsStackLabel)
					{
						panelTexture = getPanelTextureFromIntent(mIntent);
						Drawable panelBG = ClaystoneThemes.getInstance().getTheme().getDrawable(panelTexture);

						if(panelBG==null) {
							panelTexture = "panel";
							panelBG = ClaystoneThemes.getInstance().getTheme().getDrawable(panelTexture);
						}

						if(panelBG!=null) {
							mView.setBackgroundDrawable(panelBG);
						}
					}

					mView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);						
					mView.setDrawingCacheEnabled(true);

					bitmap2 = mView.getDrawingCache(true);
					
					if(!mIsStackLabel)
					{
						// The background is only needed in the snapshot, so it is cleared to leave
						// the live view transparent.
						mView.setBackgroundDrawable(null);
						mView.setBackgroundColor(0x00000000);
					}

					if(mView.getVisibility()==View.INVISIBLE&&!mIsStackLabel) {
						// This forces the view to "become visible" which disables INVISIBLE no matter what...
						// To work correctly, we turn it back to GONE
						mView.setVisibility(View.GONE);
					}
				}
				else if(mIntent.getBitmap() != null)
				{
					bitmap2 = mIntent.getBitmap();
				}
				
				// A recycled or missing bitmap leaves the result null.
				if(bitmap2!=null && !bitmap2.isRecycled()) {
					bitmap = Bitmap.createScaledBitmap(bitmap2, mNormalTextureWidth, mNormalTextureHeight, true);
				}

				// A previous snapshot that was never uploaded is recycled before being replaced,
				// but only when a view is bound.
				if(mView!=null && mViewBitmap!=null) {
					mViewBitmap.recycle();
					mViewBitmap = null;
				}
			}
			catch(OutOfMemoryError e)
			{
				BaseActivity mActivity = (BaseActivity)(MainActivity.getInstance().getLocalActivityManager().getActivity(mIntent.getActivityId()));							
				Stabilizer.getInstance().memoryError(e, mActivity);
			}
			catch(Exception e)
			{
				Stabilizer.getInstance().report(e);
			}

			// This also runs after a caught error, when bitmap is still null; mDirty is set either
			// way, so the next draw tries a load.
			mViewBitmap = bitmap;
			mDirty = true;
		}
	}

	public void showViewOrIntentTexture(boolean show) {
		mShowViewTexture = show;
	}

	public void setIsStackLabel(boolean isStackLabel) {
		mIsStackLabel = isStackLabel;

		if(mIsStackLabel) {
			mNormalTextureHeight = 128;
		}
	}

	public void bind(View view) {
		mView = view;
		mDirty = true;
	}

	/**
	 * After the GL context is lost the old texture name is no longer valid, so it is dropped
	 * without a delete. mRestore makes the next load upload mCachedBitmap.
	 */
	public void onRestore(GL10 gl) {
		mgl = gl;
		mViewTextureName = 0;
		mRestore = true;
		mDirty = true;
	}
	
	/**
	 * Projects the top-left and bottom-right corners with the current matrices. GL window y counts
	 * up from the bottom, so it is flipped with the viewport height: a height of 800 and a
	 * projected y of 600 give a top of 200.
	 */
	public void determineWinRect(GL11 gl, WinRect onReturn) {
		gl.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mModelViewCache, 0);
		gl.glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjectionCache, 0);
		gl.glGetIntegerv(GL11.GL_VIEWPORT, mViewPortCache, 0);

		GLU.gluProject(mVertices[0], mVertices[0 + 1], mVertices[0 + 2], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0);

		onReturn.mLeft = Math.round(mWinCache[0]);
		onReturn.mTop = mViewPortCache[3] - Math.round(mWinCache[1]);

		GLU.gluProject(mVertices[9], mVertices[9 + 1], mVertices[9 + 2], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0);

		onReturn.mRight = Math.round(mWinCache[0]);
		onReturn.mBottom = mViewPortCache[3] - Math.round(mWinCache[1]);
	}

	/**
	 * Until the default activities have started, animation is forced off. Without animation,
	 * current and target both take the new rect, so draw stops asking for frames once any shake
	 * ends.
	 */
	public void setPanelRect(PanelRect panelRect, boolean animate) {
		if(!MainActivity.getInstance().haveDefaultActivitiesStarted()) animate = false;
		
		if(mAnimateTo == null || !animate) panelRect.copyTo(mCurrentRect);

		panelRect.copyTo(mAnimateTo);
	}
	
	public void onMemoryCleanupComplete() {

	}

	/**
	 * The texture is deleted through mgl, since no GL is passed in; mDirty is left set.
	 */
	public void release() {
		if(mCachedBitmap != null) {
			mCachedBitmap.recycle();
			mCachedBitmap = null;
		}

		if(mViewBitmap != null) {
			mViewBitmap.recycle();
			mViewBitmap = null;
		}

		releaseTexture(null);
	}

	/**
	 * Switching to low-res deletes the texture so the next load uploads mCachedBitmap. Switching
	 * back only marks the panel dirty, so full resolution returns only once a new snapshot reaches
	 * mViewBitmap.
	 */
	public void setUseLowResTexture(boolean b) {
		if(mUseLowResTexture!=b)
		{
			mDirty = true;
			mUseLowResTexture = b;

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
	 * This may take a new snapshot and recycle the previous cached bitmap, so callers should not
	 * keep an earlier result.
	 */
	public Bitmap getCachedBitmap() {
		return createCachedBitmap();
	}

	/**
	 * Repeated shakes add up, capped at 3.
	 */
	public void shake() {
		mShakeCountdown += 1f;
		if(mShakeCountdown>3) mShakeCountdown = 3;
	}

	/**
	 * The buffer is sized from the first array: 12 floats times 32 bits divided by 8 is 48 bytes.
	 * Vertices are copied only when their count equals the buffer capacity.
	 */
	private void setVertices(PanelRect panelRect) {
		mVertices = panelRect.determineVertices();

		if(mVertexBuffer == null)
			try {
				mVertexByteBuffer = ByteBuffer.allocateDirect((mVertices.length * (Float.SIZE)) / 8);
				mVertexByteBuffer.order(ByteOrder.nativeOrder());
				mVertexBuffer = mVertexByteBuffer.asFloatBuffer();
			} catch (OutOfMemoryError e) {
				Stabilizer.getInstance().memoryError(e, null);
			} catch (Throwable t) {
				Util.logE("Panel.setVertices - caught exception while attempting to allocate byte buffer: " + t.getMessage());
				MemUtil.logHeap(this);
			}

		if(mVertexBuffer != null) {
			try {
				if(mVertexBuffer.capacity() == mVertices.length) mVertexBuffer.put(mVertices, 0, mVertices.length);
				mVertexBuffer.position(0);
			} catch (Throwable t) {
				Util.logE("Panel.setVertices - exception (" + t + ") caught while putting vertices: " + t.getMessage());
			}			
		}		
	}

	/**
	 * If a snapshot is waiting, it replaces the texture, refreshes the cached copy, uploads the
	 * low-res or full image and is then recycled. With no snapshot, the cached copy is uploaded
	 * only when restoring or in low-res mode. If neither case applies, mDirty stays set and the
	 * check repeats on every frame.
	 */
	private void loadTexturesOnDemand(GL10 gl) {
		if(!mDirty)	return;

		if(gl==null) {
			gl = mgl; // on memory cleanup, we release all the textures - and the gl version passed in will be null then, "mgl" will contain it however
		}
		
		if(gl==null) {
			Util.logE("Panel.loadTexturesOnDemand - gl and mgl are null!");
			return;
		}

		if(mViewBitmap != null) {
			releaseTexture(gl);

			if(mViewBitmap != null) {
				// mViewBitmap is set here, so this only rescales it and takes no new snapshot.
				createCachedBitmap();
				if(mUseLowResTexture && mCachedBitmap != null) {
					createTextureFromBitmap(gl, mCachedBitmap);
				} else {
					createTextureFromBitmap(gl, mViewBitmap);
				}

				mViewBitmap.recycle();
				mViewBitmap = null;
			}
		} else {
			if(mCachedBitmap != null && (mRestore || mUseLowResTexture)) {
				releaseTexture(gl);
				createTextureFromBitmap(gl, mCachedBitmap);
				// After a restore the panel stays in low-res mode until a new snapshot arrives.
				mUseLowResTexture = true;
				mRestore = false;
			}
		}
	}

	/**
	 * Makes a linear-filtered texture whose mipmaps GL generates through the GL11 parameter.
	 * mDirty is cleared only for a non-zero name; a zero name is reported as out of memory and
	 * leaves mDirty set, so the next draw tries again.
	 */
	private void createTextureFromBitmap(GL10 gl, Bitmap bitmap) {
		if (bitmap == null) return;

		try {
			gl.glGenTextures(1, mTextures, 0);

			// Create linear filtered, mipmapped texture
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			mViewTextureName = mTextures[0];

			if (mViewTextureName != 0) mDirty = false;

			if (mViewTextureName == 0)
				Stabilizer.getInstance().memoryError(new OutOfMemoryError(), null);
		} catch (OutOfMemoryError oome) {
			Stabilizer.getInstance().memoryError(oome, null);
		} catch (Throwable t) {
			Util.logMEME("Panel.createTextureFromBitmap - exception: " + t);
		}
	}

	/**
	 * Themes declaring an API level of 2 or lower always get "panel". Higher levels map known
	 * activity class names to themed names, and any other class gets "panel". The result is a key
	 * for both TextureCache and the theme's drawables, and each caller falls back to "panel" when
	 * it is missing.
	 */
	private String getPanelTextureFromIntent(ClaystoneIntent intent) {
		String panelTexture = "panel";

		ClaystoneThemes.ThemeClass theme = ClaystoneThemes.getInstance().getTheme();
		
		int apiLevel = Util.parseInteger(theme.getString(theme.R.string("theme_api_level")));
		
		if(apiLevel>2 && intent!=null) {
			if(intent.getClassName().equals("com.galtalor.apps.contacts.ShowContactActivity")) {
				panelTexture = "panel_contact";
			} else if(intent.getClassName().equals("com.galtalor.apps.photos.ShowPhotoActivity")) {
				panelTexture = "panel_photo";
			} else if(intent.getClassName().equals("com.galtalor.apps.videos.ShowVideoActivity")) {
				if(intent.isYouTube())
				{
					panelTexture = "panel_youtube";
				} else {
					panelTexture = "panel_video";
				}
			} else if(intent.getClassName().equals("com.galtalor.apps.web.ShowWebPageActivity")) {
				panelTexture = "panel_browser";
			} else if(intent.getClassName().equals("com.galtalor.apps.feeds.ShowFeedActivity")) {
				panelTexture = "panel_feed";
			} else if(intent.getClassName().equals("com.galtalor.apps.filesystem.ShowFileSystemActivity")) {
				panelTexture = "panel_filefolder";
			} else if(intent.getClassName().equals("com.galtalor.apps.homescreen.ShowHomeScreenActivity")) {
				panelTexture = "panel_homescreen";
			} else if(intent.getClassName().equals("com.galtalor.apps.applications.ShowApplicationsActivity")) {
				panelTexture = "panel_homescreen";
			} else if(intent.getClassName().equals("com.galtalor.apps.richvideos.ShowRichVideosActivity")) {
				panelTexture = "panel_richvideo";
			} else if(intent.getClassName().equals("com.galtalor.apps.youtube.ShowFeedActivity") || 
					intent.getClassName().equals("com.galtalor.apps.youtube.ShowContentActivity")) { 
				panelTexture = "panel_youtube";
			}
		}
		
		return panelTexture;
	}
	
	/**
	 * mDirty is set even when there was no texture to delete.
	 */
	private void releaseTexture(GL10 gl) {
		if(gl==null) {
			gl = mgl; // on memory cleanup, we release all the textures - and the gl version passed in will be null then, "mgl" will contain it however
		}
		
		if(mViewTextureName != 0 && gl != null) {
			mTextures[0] = mViewTextureName;
			gl.glDeleteTextures(1, mTextures, 0);
			mViewTextureName = mTextures[0] = 0;
		}

		mDirty = true;
	}

	/**
	 * Tries a fresh snapshot first when none is waiting. If there is still none, the old cache is
	 * returned unchanged.
	 */
	private Bitmap createCachedBitmap() {

		if(mViewBitmap == null) { // we try to always prefer mViewBitmap for cache to keep it up to date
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
			// Panels are halved while labels keep full size: 512x512 becomes 256x256, and a label
			// stays 512x128.
			int w = mNormalTextureWidth / ((isStackLabel()) ? 1 : 2);
			int h = mNormalTextureHeight / ((isStackLabel()) ? 1 : 2);

			mCachedBitmap = Bitmap.createScaledBitmap(mViewBitmap, w, h, true);
		} catch (OutOfMemoryError oome) {
			mCachedBitmap = null;
			Stabilizer.getInstance().memoryError(oome, null);
		}

		return mCachedBitmap;
	}	
}
