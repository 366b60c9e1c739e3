package com.galtalor.framework.main.gl;

import android.opengl.GLU;

import com.galtalor.framework.main.MainActivity;
import com.galtalor.framework.main.managers.Prefs;
import com.galtalor.framework.util.MemUtil;
import com.galtalor.framework.util.Stabilizer;
import com.galtalor.framework.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 *  Simplified Panel used just for promotions.
 */
public class PromoBadge
{
  public WinRect               mTouchRect;           // touch zone
  public PanelRect             mCurrentRect;         // current position/size/orientation
  public PanelRect             mAnimateTo;           // animation target position/size/orientation

  private FloatBuffer          mTextureBuffer;       // Buffer holding the texture coordinates
  private ByteBuffer           mTextureByteBuffer;
  private final float          mTexture[] = 
  {
    // Mapping coordinates for the vertices
    0.0f, 0.0f,
    1.0f, 0.0f,
    0.0f, 1.0f,
    1.0f, 1.0f
  };

  private float[]              mVertices;            // x,y,z coordinates of the four vertices
  private FloatBuffer          mVertexBuffer;        // Buffer for vertex-array
  private ByteBuffer           mVertexByteBuffer;
  private final byte[]         mIndices = 
  {
      0,1,3,                                          // first triangle
      0,3,2                                           // second triangle
  };
  private ByteBuffer           mIndexBuffer;
  
  public Stack                 mStack;

  private final int[]          mTextures = new int[1];
  private int                  mTextureName = 0;
  
  private float                mShakeCountdown;

  private float[]              mModelViewCache = new float[16];
  private float[]              mProjectionCache = new float[16];
  private int[]                mViewPortCache = new int[4];
  private float[]              mWinCache = new float[ 3 ];
  
  private FloatBuffer          mRefTextureBuffer;
  private ByteBuffer           mRefTextureByteBuffer;
  private final float[]        mRefTexture = 
  {
    // Mapping coordinates for the vertices, flipped vertically for the reflection
    0.0f, 1.0f,
    1.0f, 1.0f,
    0.0f, 0.0f,
    1.0f, 0.0f
  };

  /*
   * Constructor.
   */
  public PromoBadge( Stack stack, PanelRect at )
  {
    // create and populate the texture buffers
    mTextureByteBuffer = ByteBuffer.allocateDirect( mTexture.length * 4 );
    mTextureByteBuffer.order( ByteOrder.nativeOrder() );

    mTextureBuffer = mTextureByteBuffer.asFloatBuffer();
    mTextureBuffer.put( mTexture );
    mTextureBuffer.position( 0 );

    // byte buffer for index-array
    mIndexBuffer = ByteBuffer.allocateDirect( mIndices.length );
    mIndexBuffer.put( mIndices );
    mIndexBuffer.position( 0 );
    
    // reflection
    mRefTextureByteBuffer = ByteBuffer.allocateDirect( mRefTexture.length * 4 );
    mRefTextureByteBuffer.order( ByteOrder.nativeOrder() );

    mRefTextureBuffer = mRefTextureByteBuffer.asFloatBuffer();
    mRefTextureBuffer.put( mRefTexture );
    mRefTextureBuffer.position( 0 );

    mStack = stack;
    mTouchRect = new WinRect();
    
    mCurrentRect = new PanelRect();
    mAnimateTo = new PanelRect();

    at.copyTo( mCurrentRect );
    at.copyTo( mAnimateTo );   
    setVertices( mCurrentRect );
  }

  public boolean draw( GL10 gl, boolean reDetermineWinRect, boolean animate )
  {
    // The cached GL lets release(), which gets no GL, delete the texture.
    mgl = gl; // hack cache
    boolean stillAnimating = false;
    
    if ( mVertexBuffer != null )
    {
      // don't bother doing anything if the alpha is zero
      if ( mCurrentRect.alpha == 0 )
        move( animate ); // need to keep animating the thing

      else
      {
        // handle animation (move the current position towards its destination)
        move( animate );
        
        // A texture name of 0 means no texture is loaded yet. It is looked up lazily here and
        // again after onRestore clears it.
        if ( mTextureName == 0 )
          mTextureName = TextureCache.getInstance().get( gl, "promo_badge" );
        
        // allows the u,v pairs to be used again
        gl.glBindTexture( GL10.GL_TEXTURE_2D, mTextureName );
        
        gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );

        gl.glFrontFace( GL10.GL_CCW );
        
        float shakeX = 0;
        float shakeY = 0;
        
        if ( mShakeCountdown > 0 )
        {
          // Each offset is uniform in [-countdown/2, countdown/2) scaled by 0.1, so a countdown of
          // 3 jiggles up to ±0.15 units and the jiggle shrinks as it counts down.
          shakeX = ( ( (float)Math.random() * mShakeCountdown ) - ( mShakeCountdown / 2 ) ) * .1f;
          shakeY = ( ( (float)Math.random() * mShakeCountdown ) - ( mShakeCountdown / 2 ) ) * .1f;
          
          // At 0.05 per drawn frame, one shake (0.75) lasts 15 frames and the cap of 3 lasts 60.
          mShakeCountdown -= ( .05f );
          
          // The last countdown frame draws at the exact rest position instead of a leftover
          // offset.
          if ( mShakeCountdown <= 0 )
            shakeX = shakeY = 0;
        }
        
        gl.glPushMatrix();

        // translate to the center of the panel
        gl.glTranslatef( mCurrentRect.x + shakeX, mCurrentRect.y + shakeY, mCurrentRect.z );
           
        float maxRefAlpha = mStack.getLabelAlpha();
        
        if ( Prefs.mShowReflections && mStack.mIsBottomStack && maxRefAlpha != 0 )
        {
          gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertexBuffer );
          gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mRefTextureBuffer ); // use the reflection texture
          
          // The reflection writes colour only, so it leaves destination alpha unchanged.
          gl.glColorMask( true, true, true, false );

          gl.glPushMatrix();
          
          float refAlpha;
          
          if ( mStack.mIsBottomStack )
            gl.glTranslatef( 0f, -( mVertices[ 1 ] - mVertices[ 10 ] ) - ( mCurrentRect.y * 2f ), 0 );  // translate to the adjacent bottom panel
          
          // The reflection uses 65% of the label alpha; a label alpha of 1.0 gives 0.65.
          refAlpha = maxRefAlpha * .65f; // x% less at the bottom than at the top     

          // x% of the calculated alpha
          gl.glColor4f( .5f, .5f, .5f, refAlpha );
          
          gl.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer );
          
          gl.glPopMatrix();
          
          gl.glColorMask( true, true, true, true );
        }
        
        gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertexBuffer );
        gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTextureBuffer ); // use the texture
        
        float color = 1;

        if ( mCurrentRect.fog != 0 && Prefs.mFog )
        {
          // A fully opaque badge is drawn textured, then overlaid with untextured grey at the fog
          // alpha. A partly transparent one is drawn as flat grey only.
          if ( mCurrentRect.alpha == 1 )
          {
            gl.glColor4f( color, color, color, mCurrentRect.alpha );
            gl.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer ); // draw it
  
            gl.glDisable( GL10.GL_TEXTURE_2D );
  
            gl.glColorMask( true, true, true, false );
            gl.glColor4f( .75f, .75f, .75f, mCurrentRect.fog );
            gl.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer ); // and fog it
            gl.glEnable( GL10.GL_TEXTURE_2D );
  
            gl.glColorMask( true, true, true, true );
          }
          else
          {
            gl.glDisable( GL10.GL_TEXTURE_2D );
            gl.glColor4f( .75f, .75f, .75f, mCurrentRect.alpha );
            gl.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer ); // and fog it
            gl.glEnable( GL10.GL_TEXTURE_2D );
          }
        }
        else
        {
          gl.glColor4f( color, color, color, mCurrentRect.alpha );
          gl.glDrawElements( GL10.GL_TRIANGLES, mIndices.length, GL10.GL_UNSIGNED_BYTE, mIndexBuffer ); // draw it
        }
        
        // use the projection matrix to calculate where these screen coordinates actually fall
        if ( reDetermineWinRect )
          determineWinRect( (GL11)gl, mTouchRect );
        
        gl.glPopMatrix();

        gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
        gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
        gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
      }

      // Both an unfinished move and remaining shake count as animating, so the caller keeps
      // redrawing.
      if ( !mCurrentRect.equals( mAnimateTo ) || ( mShakeCountdown > 0 ) )
        stillAnimating = true;
    }

    return stillAnimating;
  }
  
  public void move( boolean animate )
  {
    // handle animation (move the current position towards its destination)
    if ( animate )
      mCurrentRect.animateTowards( mAnimateTo );
  }
  
  /*
   * called when a context is restored
   */
  public void onRestore( GL10 gl )
  {
    mgl = gl;
    // Texture names from the lost context are no longer valid, so they are forgotten rather than
    // deleted.
    mTextureName = 0; // need to reload textures
  }
  
  private GL10 mgl = null;

  public void determineWinRect( GL11 g11, WinRect rect )
  {
    // This reads the current matrices, so it must run while the badge translation is still pushed,
    // as draw does before glPopMatrix.
    g11.glGetFloatv( GL11.GL_MODELVIEW_MATRIX, mModelViewCache, 0 );
    g11.glGetFloatv( GL11.GL_PROJECTION_MATRIX, mProjectionCache, 0 );
    g11.glGetIntegerv( GL11.GL_VIEWPORT, mViewPortCache, 0 );
    
    // upper left vertex [ we could do this more precisely by determining the lower corners ]
    GLU.gluProject( mVertices[ 0 ], mVertices[ 1 ], mVertices[ 2 ], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0 );
    rect.mLeft = Math.round( mWinCache[ 0 ] );
    // gluProject returns y measured from the bottom of the viewport. Touch coordinates run
    // top-down, so y is flipped: a viewport height of 800 and a window y of 700 give a top of 100.
    rect.mTop = mViewPortCache[ 3 ] - Math.round( mWinCache[ 1 ] );

    // lower right vertex
    GLU.gluProject( mVertices[ 9 ], mVertices[ 10 ], mVertices[ 11 ], mModelViewCache, 0, mProjectionCache, 0, mViewPortCache, 0, mWinCache, 0 );
    rect.mRight = Math.round( mWinCache[ 0 ] );
    rect.mBottom = mViewPortCache[ 3 ] - Math.round( mWinCache[ 1 ] );
  }
  
  /**
   * Set the badge coordinates as indicated. Without animation the current position jumps there directly,
   * otherwise only the animation target is set.
   * 
   * @param x - new x coordinate
   * @param y - new y coordinate
   * @param z - new z coordinate
   */
  public void movePanel( float x, float y, float z, boolean animate )
  {
    boolean movePanel = true;
    
    // Before the default activities have started with a FULL_STACK startup state, the badge always
    // jumps, whatever animate says.
    if ( !MainActivity.getInstance().haveDefaultActivitiesStarted() && Prefs.mStartupState == Desktop.State.FULL_STACK )
      movePanel = false;
    else
      movePanel = animate;
    
    if ( !movePanel || mAnimateTo == null )
    {
      mCurrentRect.x = x;
      mCurrentRect.y = y;
      mCurrentRect.z = z;
    }

    // must always reset cached animation target values
    mAnimateTo.x = x;
    mAnimateTo.y = y;
    mAnimateTo.z = z;
  }

  public void release()
  {
    releaseTexture( null );
  }
  
  public void shake()
  {
    mShakeCountdown += .75f;
    
    // Four shakes in a row reach the cap.
    if ( mShakeCountdown > 3 )
      mShakeCountdown = 3;
  }
  
  private void setVertices( PanelRect atRect )
  {
    mVertices = atRect.determineVertices();

    if ( mVertexBuffer == null )
    {
      try
      {
        // allocate space for the number of vertices that will be put in the buffer
        int bytes = 32;

        // Four bytes per float (32 bits / 8), so twelve vertex floats take 48 bytes; native byte
        // order is required because GL reads the raw bytes.
        mVertexByteBuffer = ByteBuffer.allocateDirect( mVertices.length * bytes / 8 );
        mVertexByteBuffer.order( ByteOrder.nativeOrder() );
        mVertexBuffer = mVertexByteBuffer.asFloatBuffer();
      }
      catch ( OutOfMemoryError e )
      {
        Stabilizer.getInstance().memoryError( e, null );
      }
      catch ( Throwable t )
      {
        Util.logE( "Panel.setVertices - caught exception while attempting to allocate byte buffer: "
            + t.getMessage() );
        MemUtil.logHeap( this );
      }
    }

    if ( mVertexBuffer != null )
    {
      try
      {
        // The buffer is sized once, from the first vertex array. A later array of a different
        // length is not copied, and the old contents stay, but the position is still reset to 0.
        if ( mVertexBuffer.capacity() == mVertices.length )
          mVertexBuffer.put( mVertices, 0, mVertices.length );

        mVertexBuffer.position( 0 );
      }
      catch ( Throwable t )
      {
        Util.logE( "Panel.setVertices - exception (" + t + ") caught while putting vertices: "
            + t.getMessage() );
      }
    }
  }
  
  private void releaseTexture( GL10 gl )
  {
    if ( gl == null )
      gl = mgl;
    
    // After a deletion the name is zeroed, so repeated releases do nothing.
    if ( mTextureName != 0 && gl != null )
    {
      mTextures[ 0 ] = mTextureName;

      gl.glDeleteTextures( 1, mTextures, 0 );
      
      mTextureName = 0;
      mTextures[ 0 ] = 0;
    }
  }
}
