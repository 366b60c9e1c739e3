/*
 * Draws a ground plane and a sky plane as vertex-coloured triangle strips in OpenGL ES 1.0 and
 * fades them in and out together. Each draw call steps the current alpha toward a target by a
 * fixed amount. It rescales the alpha of every vertex colour from an untouched original copy and
 * skips drawing while alpha is zero. Plane keeps separate buffer sets that are chosen on every
 * call by Prefs.mShowBackdrop and Prefs.mVertifly. Callers set the ground height and target alpha,
 * then call draw each frame until it returns false.
 */
package com.galtalor.framework.main;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Backdrop {

  // constants
  private static final float ANIM_SPEED = .03f;

  // class members
  private float mGroundY;

  private Ground mGround;
  private Sky mSky;
  /**
   * mCurAlpha moves toward mTargetAlpha by ANIM_SPEED per draw call, and the planes are only drawn
   * while it is non-zero.
   */
  private float mTargetAlpha, mCurAlpha;

  // -----------------------------------------------------------------------------------------------------------------

  private class Plane {
    protected FloatBuffer getVertexBuffer() {
      // The buffer set is picked on each call, so flipping Prefs.mShowBackdrop takes effect on the
      // next frame without rebuilding any buffers.
      return Prefs.mShowBackdrop ? mVertexBufferWithBackdrop : mVertexBufferWithoutBackdrop;
    }

    protected FloatBuffer getVerticalVertexBuffer() {
      return Prefs.mShowBackdrop ? mVerticalVertexBufferWithBackdrop : mVerticalVertexBufferWithoutBackdrop;
    }

    protected FloatBuffer getColourBuffer() {
      return Prefs.mShowBackdrop ? mColourBufferWithBackdrop : mColourBufferWithoutBackdrop;
    }

    protected FloatBuffer getOriginalColourBuffer() {
      return Prefs.mShowBackdrop ? mOriginalColourBufferWithBackdrop : mOriginalColourBufferWithoutBackdrop;
    }

    protected FloatBuffer mVertexBufferWithoutBackdrop;
    protected FloatBuffer mVerticalVertexBufferWithoutBackdrop;
    protected FloatBuffer mColourBufferWithoutBackdrop;
    protected FloatBuffer mOriginalColourBufferWithoutBackdrop;
    protected FloatBuffer mVertexBufferWithBackdrop;
    protected FloatBuffer mVerticalVertexBufferWithBackdrop;
    protected FloatBuffer mColourBufferWithBackdrop;
    protected FloatBuffer mOriginalColourBufferWithBackdrop;

    public void draw(GL10 gl, float y) {
      gl.glFrontFace(GL10.GL_CCW);
      // Both subclasses fill the vertical buffers from the same vertex arrays as the regular ones,
      // so the two modes currently place identical vertices.
      if (!Prefs.mVertifly)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, getVertexBuffer());
      else
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, getVerticalVertexBuffer());

      gl.glColorPointer(4, GL10.GL_FLOAT, 0, getColourBuffer());
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

      gl.glPushMatrix();
      // Moves the planes' y = 0 to the ground height. The push/pop pair keeps this translation out
      // of the caller's modelview matrix.
      gl.glTranslatef(0, y, 0);
      // The vertex count is floats / 3, which is 4 for every shown buffer. In the order far-left,
      // far-right, near-left, near-right, the strip forms one quad from two triangles.
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, getVertexBuffer().capacity() / 3);
      gl.glPopMatrix();

      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    public void setAlpha(float alpha) {
      FloatBuffer colourBuffer = getColourBuffer();
      FloatBuffer originalColourBuffer = getOriginalColourBuffer();
      // Only every fourth float (alpha, from index 3) is rewritten. It is always scaled from the
      // original, so repeated fades never compound. For example, an original 1.0 at alpha 0.5
      // gives 0.5.
      // Both modes' buffers are kept in step, so toggling the preference shows the current alpha.
      for (int i = 3; i < colourBuffer.capacity(); i += 4) {
        mColourBufferWithBackdrop.put(i, mOriginalColourBufferWithBackdrop.get(i) * alpha);
        mColourBufferWithoutBackdrop.put(i, mOriginalColourBufferWithoutBackdrop.get(i) * alpha);
      }
    }//setAlpha()
  }//class Plane

  // -----------------------------------------------------------------------------------------------------------------

  private class Ground extends Plane {
    private float mVertices[] = {
        -10.0f, 0.0f, -11.0f,  // 0. left-bottom-far
        10.0f, 0.0f, -11.0f,   // 1. right-bottom-far
        -10.0f, 0.0f, 3.0f,   // 2. left-bottom-near
        10.0f, 0.0f, 3.0f    // 3. right-bottom-near
    };

    /**
     * Far vertices are white and near vertices dark blue, so GL blends a gradient across the
     * ground. Each row is RGBA.
     */
    private float mColours[] = {
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        0.05f, 0.1f, 0.2f, 1.0f,
        0.05f, 0.1f, 0.2f, 1.0f
    };

    public Ground() {
      super();

      // Ground has one shape and colour in both modes, so each pair of fields shares a single
      // buffer. setAlpha then writes the same index twice with the same value.
      mVertexBufferWithBackdrop = mVertexBufferWithoutBackdrop = toFloatBuffer(mVertices);
      mVerticalVertexBufferWithBackdrop = mVerticalVertexBufferWithoutBackdrop = toFloatBuffer(mVertices);
      mOriginalColourBufferWithBackdrop = mOriginalColourBufferWithoutBackdrop = toFloatBuffer(mColours);
      mColourBufferWithBackdrop = mColourBufferWithoutBackdrop = duplicateFloatBuffer(mOriginalColourBufferWithBackdrop);
    }
  }//class Ground

  // -----------------------------------------------------------------------------------------------------------------

  private class Sky extends Plane {
    private float mVerticesWithBackdrop[] = {
        -10.0f, 12.0f, -11.0f,  // 0. left-top-far
        10.0f, 12.0f, -11.0f,   // 1. right-top-far
        -10.0f, 0.0f, -11.0f,  // 2. left-bottom-far
        10.0f, 0.0f, -11.0f    // 3. right-bottom-far
    };

    /**
     * Without the backdrop the sky is only 2 units tall. Its top colours have alpha 0, so it fades
     * from white at the horizon to transparent.
     */
    private float mVerticesWithoutBackdrop[] = {
        -10.0f, 2.0f, -11.0f,  // 0. left-top-far
        10.0f, 2.0f, -11.0f,   // 1. right-top-far
        -10.0f, 0.0f, -11.0f,  // 2. left-bottom-far
        10.0f, 0.0f, -11.0f    // 3. right-bottom-far
    };

    private float mColoursWithBackdrop[] = {
        0.5f, 0.6f, 0.7f, 1.0f,
        0.5f, 0.6f, 0.7f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f
    };

    private float mColoursWithoutBackdrop[] = {
        0.5f, 0.6f, 0.7f, 0.0f,
        0.5f, 0.6f, 0.7f, 0.0f,
        1.0f, 1.0f, 1.0f, 1.0f,
        1.0f, 1.0f, 1.0f, 1.0f
    };

    public Sky() {
      super();

      mVertexBufferWithBackdrop = toFloatBuffer(mVerticesWithBackdrop);
      mVerticalVertexBufferWithBackdrop = toFloatBuffer(mVerticesWithBackdrop);
      mOriginalColourBufferWithBackdrop = toFloatBuffer(mColoursWithBackdrop);
      // The working colours are a separate copy, so setAlpha can keep scaling from the unchanged
      // originals.
      mColourBufferWithBackdrop = duplicateFloatBuffer(mOriginalColourBufferWithBackdrop);

      mVertexBufferWithoutBackdrop = toFloatBuffer(mVerticesWithoutBackdrop);
      mVerticalVertexBufferWithoutBackdrop = toFloatBuffer(mVerticesWithoutBackdrop);
      mOriginalColourBufferWithoutBackdrop = toFloatBuffer(mColoursWithoutBackdrop);
      mColourBufferWithoutBackdrop = duplicateFloatBuffer(mOriginalColourBufferWithoutBackdrop);
    }
  }//class Sky

  // -----------------------------------------------------------------------------------------------------------------

  public Backdrop() {
    mGround = new Ground();
    mSky = new Sky();

    // Starting both at 0 means draw does nothing and returns false until setTargetAlpha raises the
    // target.
    mTargetAlpha = mCurAlpha = 0.0f;
  }

  // returns true if another frame is needed to complete an animation
  public boolean draw(GL10 gl) {
    final float preAlpha = mCurAlpha;
    mCurAlpha = animateCoordinate(mCurAlpha, mTargetAlpha);
    // Colours are rewritten only when alpha actually changed, so steady frames skip the buffer
    // loops.
    if (preAlpha != mCurAlpha) {
      mGround.setAlpha(mCurAlpha);
      mSky.setAlpha(mCurAlpha);
    }

    if (mCurAlpha != 0.0f) {
      // Texturing is turned off so only the vertex colours show. It is turned back on afterwards,
      // which assumes it was on before the call.
      gl.glDisable(GL10.GL_TEXTURE_2D);
      mGround.draw(gl, mGroundY);
      mSky.draw(gl, mGroundY);
      gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    // For example, going from 0 to 1.0 at 0.03 per frame takes about 33 calls that return true
    // before alpha snaps to the target.
    return (mCurAlpha != mTargetAlpha);  // animating?
  }

  public void setGroundY(float newY) {
    mGroundY = newY;
  }

  public void setTargetAlpha(float newTargetAlpha) {
    mTargetAlpha = newTargetAlpha;
  }

  private FloatBuffer toFloatBuffer(float data[]) {
    // Four bytes per float, direct and in native byte order, as GL client-side pointers require.
    final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length * 4);
    byteBuffer.order(ByteOrder.nativeOrder());
    final FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
    floatBuffer.put(data);
    // Rewinds after the bulk put so GL reads from the first float.
    floatBuffer.position(0);
    return floatBuffer;
  }

  // -----------------------------------------------------------------------------------------------------------------

  // animates a coordinate to simulate movement
  private float animateCoordinate(float origin, float dest) {
    // adjust the next point accordingly
    if (origin < dest)
      origin += ANIM_SPEED;
    else if (origin > dest)
      origin -= ANIM_SPEED;

    // animations are drawn incrementally each frame, causing drift, and it's eventually possible that ANIM_SPEED is so slow that
    // the incremental amount drawn is very small die to floating point operations, and then the origin will never equal the dest
    // so we must always compute the distance difference and if it's < some small epsilon value then snap it to the end
    float error = dest - origin;
    // The snap window equals the step size, so the value never overshoots or oscillates. For
    // example, origin 0.98 and dest 1.0 step to 1.01, error is -0.01, and 1.0 is returned.
    if (Math.abs(error) < ANIM_SPEED)
      return dest;

    return origin;
  }//animateCoordinate()

  // -----------------------------------------------------------------------------------------------------------------

  private FloatBuffer duplicateFloatBuffer(FloatBuffer original) {
    // Copies with absolute get/put, so the original's position is left at 0. The copy has its own
    // storage, so later alpha writes never touch the original.
    final FloatBuffer duplicate = ByteBuffer.allocateDirect(original.capacity() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    for (int i = 0; i < original.capacity(); i++)
      duplicate.put(i, original.get(i));
    return duplicate;
  }
}
