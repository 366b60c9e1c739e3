/*
 * Draws one textured badge quad for a Stack, moves its placement from a current PanelRect toward a
 * target one, and reports the badge's screen rectangle for touch handling. The constructor builds
 * the fixed texture and index buffers and the first vertex set. draw then resizes the quad and may
 * draw a flipped reflection and a fog tint. It also adds a shrinking random shake, which shake
 * starts. The texture comes lazily from TextureCache under one key. onRestore forgets it so the
 * next draw fetches it again, and release deletes it through the last GL that was passed in.
 */
package com.galtalor.framework.main;

import android.opengl.GLU;

import com.galtalor.framework.util.MemUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class PromoBadge
{
    // ### properties

    public Stack mStack;
    public WinRect mTouchRect;
    /**
     * mCurrentRect is what gets drawn; mAnimateTo is the target it moves toward on animated
     * frames.
     */
    public PanelRect mCurrentRect;
    public PanelRect mAnimateTo;

    private final int[] mTextures = new int[1];
    private FloatBuffer mVertexBuffer;
    private ByteBuffer mVertexByteBuffer;

    private float[] mVertices;
    private final ByteBuffer mTextureByteBuffer;
    private final FloatBuffer mTextureBuffer;
    /**
     * This holds one (u, v) pair per vertex, and mIndices draws the four vertices as two
     * triangles, 0-1-3 and 0-3-2.
     */
    private final float[] mTexture = { 0, 0, 1, 0, 0, 1, 1, 1 };

    private final ByteBuffer mRefTextureByteBuffer;
    private final FloatBuffer mRefTextureBuffer;
    /**
     * These are the same corners with v flipped (0 becomes 1 and 1 becomes 0), so the reflection
     * shows the texture upside down.
     */
    private final float[] mRefTexture = { 0, 1, 1, 1, 0, 0, 1, 0};

    private final ByteBuffer mIndexBuffer;
    private final byte[] mIndices = { 0, 1, 3, 0, 3, 2 };

    /**
     * Remaining shake strength: shake raises it, up to 3.0, and each drawn frame lowers it by
     * 0.05.
     */
    private float mShakeCountdown;

    /**
     * Zero means no texture is held, and draw fetches one when it sees zero.
     */
    private int mTextureName = 0;

    private float[] mModelViewCache = new float[16];
    private float[] mProjectionCache = new float[16];
    private int[] mViewPortCache = new int[4];
    private float[] mWinCache = new float[3];

    // ### constructor

    public PromoBadge( Stack aStack, PanelRect aRect ) {
        mTextureByteBuffer  = ByteBuffer.allocateDirect( mTexture.length * 4 );
        // GL pointer calls read direct buffers in native byte order. The byte index buffer needs
        // no ordering.
        mTextureByteBuffer.order( ByteOrder.nativeOrder() );
        mTextureBuffer = mTextureByteBuffer.asFloatBuffer();
        mTextureBuffer.put( mTexture );
        mTextureBuffer.position( 0 );

        mIndexBuffer = ByteBuffer.allocateDirect( mIndices.length );
        mIndexBuffer.put( mIndices );
        mIndexBuffer.position( 0 );

        mRefTextureByteBuffer  = ByteBuffer.allocateDirect( mRefTexture.length * 4 );
        mRefTextureByteBuffer.order( ByteOrder.nativeOrder() );
        mRefTextureBuffer = mRefTextureByteBuffer.asFloatBuffer();
        mRefTextureBuffer.put( mRefTexture );
        mRefTextureBuffer.position( 0 );

        mStack = aStack;
        mTouchRect = new WinRect();
        mCurrentRect = new PanelRect();
        mAnimateTo = new PanelRect();
        // Both rects start equal, so a new badge does not animate into place.
        aRect.copyTo( mCurrentRect );
        aRect.copyTo( mAnimateTo );
        setVertices( mCurrentRect );
    }

    /**
     * @return true if the badge is still animating
     */
   public boolean draw( GL10 aGL, boolean aDetermineWinRect, boolean aAnimate )
   {
        // Kept so that release can delete the texture without being handed a GL.
        mgl = aGL;

        // A null vertex buffer means allocation failed in setVertices, so nothing is drawn and
        // false is returned.
        if ( mVertexBuffer == null ) {
            return false;
        }

        // A fully transparent badge is not drawn but still advances its animation.
        if ( mCurrentRect.alpha != 0.0f ) {
            move( aAnimate );
            // Only the size follows the current rect; the position stays in the translation below.
            mVertices[3] = mVertices[9] = mVertices[0] + mCurrentRect.width;
            mVertices[7] = mVertices[10] = mVertices[1] - mCurrentRect.height;
            mVertexBuffer.put( mVertices, 0, mVertices.length ).position( 0 );

            if ( mTextureName == 0 ) {
                // The texture is fetched on the first draw and again after onRestore has cleared
                // the name.
                mTextureName = TextureCache.getInstance().get( aGL, "promo_badge" );
            }

            aGL.glBindTexture( GL10.GL_TEXTURE_2D, mTextureName  );
            aGL.glEnableClientState( GL10.GL_VERTEX_ARRAY );
            aGL.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            aGL.glEnableClientState( GL10.GL_NORMAL_ARRAY );
            aGL.glFrontFace( GL10.GL_CCW );

            float shakeXDelta = 0, shakeYDelta = 0;
            if ( mShakeCountdown > 0 ) {
                // Jitter is uniform in [-c/2, c/2) scaled by 0.1. With c = 0.75 each axis moves at
                // most 0.0375, and 15 frames of 0.05 use the shake up.
                shakeXDelta = ( (float) Math.random() * mShakeCountdown - mShakeCountdown / 2 ) * 0.1f;
                shakeYDelta = ( (float) Math.random() * mShakeCountdown - mShakeCountdown / 2 ) * 0.1f;
                mShakeCountdown -= 0.05f;
                // The last shaking frame is drawn without jitter, so the badge comes to rest
                // exactly in place.
                if ( mShakeCountdown <= 0 ) {
                    shakeXDelta = shakeYDelta = 0;
                }
            }

            aGL.glPushMatrix();
            if ( !Prefs.mVertifly ) {
                // In the butterfly layout the rect's y is ignored and the badge sits at y 0 plus
                // jitter.
                aGL.glTranslatef( mCurrentRect.x + shakeXDelta, shakeYDelta, mCurrentRect.z );
            } else {
                aGL.glTranslatef( mCurrentRect.x + shakeXDelta, mCurrentRect.y + shakeYDelta, mCurrentRect.z );
            }

            // The stack's label alpha scales the reflection's alpha and turns the reflection off
            // at zero.
            float maxRefAlpha = mStack.getLabelAlpha();

            if ( Prefs.mShowReflections && (!Prefs.mVertifly || mStack.mIsBottomStack) && maxRefAlpha != 0.0f ) {
                aGL.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertexBuffer );
                aGL.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mRefTextureBuffer );

                // Alpha writes are masked, so the translucent reflection leaves destination alpha
                // unchanged.
                aGL.glColorMask( true, true, true, false );
                aGL.glPushMatrix();

                if ( !Prefs.mVertifly || mStack.mIsBottomStack ) {
                    float panelHeight = this.mVertices[ 1 ] - this.mVertices[ 10 ];
                    if ( Prefs.mVertifly ) {
                        // The outer translation already added y, so this offset moves the copy to
                        // -y and then one panel height lower. E.g. y = 0.5 and height 1 give 0.5 -
                        // 1 - 1 = -1.5.
                        aGL.glTranslatef( 0, -panelHeight - mCurrentRect.y * 2.0f, 0 );
                    } else {
                        aGL.glTranslatef( 0, - panelHeight, 0 );
                    }
                }

                aGL.glColor4f( 0.5f, 0.5f, 0.5f, 0.65f * maxRefAlpha );
                aGL.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
                aGL.glPopMatrix();
                aGL.glColorMask(true, true, true, true);
            }

            aGL.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertexBuffer );
            aGL.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTextureBuffer );


            if ( mCurrentRect.fog != 0.0f && Prefs.mFog ) {
                // An opaque badge is drawn textured, then covered by an untextured grey quad whose
                // alpha equals the fog amount, again without writing alpha.
                if ( mCurrentRect.alpha == 1.0f ) {
                    aGL.glColor4f( 1, 1, 1, mCurrentRect.alpha );
                    aGL.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer );
                    aGL.glDisable( GL10.GL_TEXTURE_2D );
                    aGL.glColorMask( true, true, true, false );
                    aGL.glColor4f( 0.75f, 0.75f, 0.75f, mCurrentRect.fog );
                    aGL.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer );
                    aGL.glEnable( GL10.GL_TEXTURE_2D );
                    aGL.glColorMask( true, true, true, true );
                } else {
                    // A partly transparent fogged badge is drawn only as a flat grey quad, without
                    // its texture.
                    aGL.glDisable( GL10.GL_TEXTURE_2D );
                    aGL.glColor4f( 0.75f, 0.75f, 0.75f, mCurrentRect.alpha );
                    aGL.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer );
                    aGL.glEnable( GL10.GL_TEXTURE_2D );
                }
            } else {
                aGL.glColor4f( 1, 1, 1, mCurrentRect.alpha );
                aGL.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer );
            }

            if ( aDetermineWinRect ) {
                // This runs before glPopMatrix so the projection uses the same translation as the
                // drawn quad, shake included. The cast needs the context to implement GL11.
                determineWinRect( (GL11) aGL, mTouchRect );
            }

            aGL.glPopMatrix();
            aGL.glDisableClientState( GL10.GL_VERTEX_ARRAY );
            aGL.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
            aGL.glDisableClientState( GL10.GL_NORMAL_ARRAY );

        } else {
            move( aAnimate );
        }

        // Returns true while the rect has not reached its target or shake remains, so the caller
        // keeps redrawing.
        return !mCurrentRect.equals( mAnimateTo ) || mShakeCountdown > 0.0f;
    }

    public void move( boolean aAnimate ) {
        if ( aAnimate ) {
            mCurrentRect.animateTowards( mAnimateTo );
        }
    }

    /**
     * texture reference is now invalid. need to do whatever is appropriate to reestablish it
     */
    public void onRestore( GL10 aGL ) {
        mgl = aGL;
        // Nothing is deleted here. Clearing the name makes the next draw fetch the texture again.
        mTextureName = 0;
    }

    public void determineWinRect( GL11 aGL11, WinRect aRect ) {
        aGL11.glGetFloatv( GL11.GL_MODELVIEW_MATRIX, mModelViewCache, 0 );
        aGL11.glGetFloatv( GL11.GL_PROJECTION_MATRIX, mProjectionCache, 0 );
        aGL11.glGetIntegerv( GL11.GL_VIEWPORT, mViewPortCache, 0 );
        // Projects v0 and v3, the two opposite corners, through the current matrices.
        GLU.gluProject( mVertices[0], mVertices[1], mVertices[2],
                mModelViewCache, 0,
                mProjectionCache, 0,
                mViewPortCache, 0,
                mWinCache, 0 );
        aRect.mLeft = Math.round( mWinCache[0] );
        // gluProject measures y upward from the viewport bottom. Subtracting it from the viewport
        // height gives a top-down coordinate.
        aRect.mTop = mViewPortCache[3] - Math.round( mWinCache[1] );
        GLU.gluProject( mVertices[9], mVertices[10], mVertices[11],
                mModelViewCache, 0,
                mProjectionCache, 0,
                mViewPortCache, 0,
                mWinCache, 0 );
        aRect.mRight = Math.round( mWinCache[0] );
        aRect.mBottom = mViewPortCache[3] - Math.round( mWinCache[1] );
    }

    public void setPanelRect( PanelRect aRect, boolean aAnimate ) {
        // Until the default activities have started, positions snap instead of animating.
        if ( !MainActivity.getInstance().haveDefaultActivitiesStarted() ) {
            aAnimate = false;
        }
        if ( mAnimateTo == null || !aAnimate ) {
            aRect.copyTo( mCurrentRect );
        }
        // The target is always updated. When not animating, the current rect already received the
        // same values just above.
        aRect.copyTo( mAnimateTo );
    }

    public void release() {
        // Uses the GL last seen by draw or onRestore. If none was seen, nothing is deleted.
        releaseTexture( null );
    }

    private void releaseTexture( GL10 agl ) {
        if ( agl == null ) {
            agl = mgl;
        }
        if ( mTextureName != 0 && agl != null ) {
            mTextures[0] = mTextureName;
            agl.glDeleteTextures( 1, mTextures, 0 );
            // Cleared so that a second release does nothing and the next draw fetches a new
            // texture.
            mTextures[0] = mTextureName = 0;
        }
    }

    public void shake() {
        // Calls add up: four calls reach the 3.0 cap (0.75 each), which gives up to 60 frames of
        // fading jitter.
        mShakeCountdown += 0.75f;
        if ( mShakeCountdown > 3.0f ) {
            mShakeCountdown = 3.0f;
        }
    }

    private void setVertices( PanelRect aRect ) {
        mVertices = aRect.determineVertices();

        if ( mVertexBuffer == null ) {
            try {
                // The buffer is allocated once, sized by the first vertex count; Float.SIZE / 8 is
                // 4 bytes per float.
                mVertexByteBuffer = ByteBuffer.allocateDirect(mVertices.length * ( (Float.SIZE / 8 ) ) );
                mVertexByteBuffer.order( ByteOrder.nativeOrder() );
                mVertexBuffer = mVertexByteBuffer.asFloatBuffer();
            }
            catch ( OutOfMemoryError oe ) {
                // After a failure the buffer stays null, and draw skips the badge.
                Stabilizer.getInstance().memoryError( oe, null );
            }
            catch ( Throwable t ) {
                Util.logE( "Panel.setVertices - caught exception while attempting to allocate byte buffer: " + t.getMessage() );
                MemUtil.logHeap( this );
            }
        }

        if ( mVertexBuffer != null ) {
            try {
                // Vertices are copied only when their count matches the buffer's capacity. Any
                // other count leaves the old contents in place.
                if ( mVertexBuffer.capacity() == mVertices.length ) {
                    mVertexBuffer.put( mVertices, 0, mVertices.length );
                }
                mVertexBuffer.position( 0 );
            }
            catch ( Throwable t ) {
                Util.logE( "Panel.setVertices - exception (" + t + ") caught while putting vertices: " + t.getMessage() );
            }
        }
    }

    /**
     * Last GL passed to draw or onRestore; it starts as null.
     */
    private GL10 mgl = null;


}
