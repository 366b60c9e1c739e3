/*
 * Renders a fading ground plane and sky plane as untextured, vertex-coloured quads behind the
 * scene. Each draw call first eases the shared alpha toward a target and copies it into both
 * planes. It then draws them translated vertically by the ground Y. Each plane holds two vertex
 * and colour variants and picks one by Prefs.mShowBackdrop at every draw. Alpha is always applied
 * by scaling a kept original colour buffer into a working copy, so fades in either direction never
 * lose the source colours.
 */
package com.galtalor.framework.main.gl;

import com.galtalor.framework.main.managers.Prefs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Backdrop {

    private Ground mGround;
    private Sky mSky;

    /**
     * Vertical offset applied by translation to both planes at draw time, so the geometry itself
     * never needs rebuilding when the horizon moves.
     */
    private float mGroundY;

    /**
     * The current alpha steps toward this target by animateCoordinate on each draw call; the two
     * start equal, so a new Backdrop does not fade in.
     */
    private float mTargetAlpha;
    private float mCurAlpha;

    public Backdrop() {
        mGround = new Ground();
        mSky = new Sky();

        // Starts fully visible only when the app starts in the BUTTERFLY state, otherwise fully
        // transparent.
        mTargetAlpha = (Prefs.mStartupState == Desktop.State.BUTTERFLY ? 1.0f : 0.0f);
        mCurAlpha = mTargetAlpha;
    }

    /**
     * Returns true while the fade has not reached its target. Each of draw, drawGround and drawSky
     * advances the fade by one step, so calling two of them in the same frame doubles the fade
     * speed.
     */
    public boolean draw(GL10 gl) {
        boolean animating;

        float preAlpha = mCurAlpha;
        mCurAlpha = animateCoordinate(mCurAlpha, mTargetAlpha);
        animating = (mCurAlpha != mTargetAlpha);

        // Colour buffers are rewritten only when alpha actually moved, not on every frame.
        if (preAlpha != mCurAlpha) {
            mGround.setAlpha(mCurAlpha);
            mSky.setAlpha(mCurAlpha);
        }

        // At alpha 0 nothing is drawn, so a hidden backdrop costs no draw calls.
        if (mCurAlpha != 0) {
            // The planes carry colours only, so texturing is turned off for them and restored for
            // whatever is drawn next.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            mGround.draw(gl, mGroundY);
            mSky.draw(gl, mGroundY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        return animating;
    }

    /**
     * Same fade step as draw, but draws only the ground, so a caller can put other geometry
     * between ground and sky.
     */
    public boolean drawGround(GL10 gl) {
        boolean animating;

        float preAlpha = mCurAlpha;
        mCurAlpha = animateCoordinate(mCurAlpha, mTargetAlpha);
        animating = (mCurAlpha != mTargetAlpha);

        if (preAlpha != mCurAlpha) {
            mGround.setAlpha(mCurAlpha);
            mSky.setAlpha(mCurAlpha);
        }

        if (mCurAlpha != 0) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            mGround.draw(gl, mGroundY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        return animating;
    }

    /**
     * Same fade step as draw, but draws only the sky plane.
     */
    public boolean drawSky(GL10 gl) {
        boolean animating;

        float preAlpha = mCurAlpha;
        mCurAlpha = animateCoordinate(mCurAlpha, mTargetAlpha);
        animating = (mCurAlpha != mTargetAlpha);

        if (preAlpha != mCurAlpha) {
            mGround.setAlpha(mCurAlpha);
            mSky.setAlpha(mCurAlpha);
        }

        if (mCurAlpha != 0) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            mSky.draw(gl, mGroundY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        return animating;
    }

    public void setGroundY(float y) {
        mGroundY = y;
    }

    public void setTargetAlpha(float targetAlpha) {
        mTargetAlpha = targetAlpha;
    }

    /**
     * GL pointer calls read raw native memory, so the buffer is direct and in native byte order, 4
     * bytes per float. The position is reset so GL reads from the first float.
     */
    private FloatBuffer toFloatBuffer(float[] fa) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(fa.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer buf = byteBuf.asFloatBuffer();
        buf.put(fa);
        buf.position(0);
        return buf;
    }

    /**
     * Base for both planes: the working buffers are what GL draws, the original colour buffers are
     * never written after construction.
     */
    private class Plane {

        protected FloatBuffer mVerticalVertexBufferWithBackdrop;
        protected FloatBuffer mVerticalVertexBufferWithoutBackdrop;
        protected FloatBuffer mColourBufferWithBackdrop;
        protected FloatBuffer mColourBufferWithoutBackdrop;
        protected FloatBuffer mOriginalColourBufferWithBackdrop;
        protected FloatBuffer mOriginalColourBufferWithoutBackdrop;

        protected FloatBuffer getVerticalVertexBuffer() {
            return (Prefs.mShowBackdrop ? mVerticalVertexBufferWithBackdrop : mVerticalVertexBufferWithoutBackdrop);
        }

        protected FloatBuffer getColourBuffer() {
            return (Prefs.mShowBackdrop ? mColourBufferWithBackdrop : mColourBufferWithoutBackdrop);
        }

        protected FloatBuffer getOriginalColourBuffer() {
            return (Prefs.mShowBackdrop ? mOriginalColourBufferWithBackdrop : mOriginalColourBufferWithoutBackdrop);
        }

        public void draw(GL10 gl, float groundY) {
            // Vertex order in the arrays below is taken as clockwise for front faces.
            gl.glFrontFace(GL10.GL_CW);
            // Point to our vertex buffer
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, getVerticalVertexBuffer());
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, getColourBuffer());

            //Enable vertex buffer
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            // Push and pop keep the groundY translation local to this plane.
            gl.glPushMatrix();
            gl.glTranslatef(0, groundY, 0);

            // Draw the vertices as triangle strip
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, getVerticalVertexBuffer().capacity() / 3);

            gl.glPopMatrix();

            //Disable vertex buffer
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }

        /**
         * Alpha is every fourth float, starting at index 3. It is scaled from the untouched
         * original, so repeated calls do not compound: an original of 1.0 at alpha 0.5 gives 0.5.
         * Both variants are rewritten, so switching Prefs.mShowBackdrop keeps the current alpha.
         */
        public void setAlpha(float alpha) {
            scaleAlpha(mColourBufferWithBackdrop, mOriginalColourBufferWithBackdrop, alpha);
            scaleAlpha(mColourBufferWithoutBackdrop, mOriginalColourBufferWithoutBackdrop, alpha);
        }

        private void scaleAlpha(FloatBuffer colourBuffer, FloatBuffer originalColourBuffer, float alpha) {
            for (int i = 3; i < colourBuffer.capacity(); i += 4) {
                colourBuffer.put(i, originalColourBuffer.get(i) * alpha);
            }
        }
    }

    private class Ground extends Plane {

        /**
         * Flat quad at y 0 spanning x -50 to 10 and z -11 to 3; its colours run from white at the
         * far edge (z -11) to dark blue at the near edge.
         */
        private float mVertices[] = {
                -50f, 0f, -11f,
                10f, 0f, -11f,
                -50f, 0f, 3f,
                10f, 0f, 3f,
        };

        private float mColours[] = {
                1f, 1f, 1f, 1f,
                1f, 1f, 1f, 1f,
                0.05f, 0.1f, 0.2f, 1.0f,
                0.05f, 0.1f, 0.2f, 1.0f,
        };

        public Ground() {
            // Ground looks the same either way, so both variants point at one buffer. setAlpha
            // then scales that buffer twice from the same original, with the same result.
            mVerticalVertexBufferWithBackdrop
                    = mVerticalVertexBufferWithoutBackdrop
                    = toFloatBuffer(mVertices);
            // The drawn colour buffer is a separate copy, so alpha scaling never touches the
            // original it is scaled from.
            mColourBufferWithBackdrop
                    = mColourBufferWithoutBackdrop
                    = duplicateFloatBuffer(mOriginalColourBufferWithBackdrop
                    = mOriginalColourBufferWithoutBackdrop
                    = Backdrop.this.toFloatBuffer(mColours));
        }
    }

    private class Sky extends Plane {

        /**
         * Upright quad at z -11 from y 0 to 12, blue-grey at the top and white at the bottom edge
         * where it meets the ground.
         */
        private float mVerticesWithBackdrop[] = {
                -50f, 12f, -11f,
                10f, 12f, -11f,
                -50f, 0f, -11f,
                10f, 0f, -11f,
        };

        /**
         * Without the backdrop the sky reaches only y 2. Its top colours below have alpha 0, so it
         * fades out just above the horizon.
         */
        private float mVerticesWithoutBackdrop[] = {
                -50f, 2f, -11f,
                10f, 2f, -11f,
                -50f, 0f, -11f,
                10f, 0f, -11f,
        };

        private float mColoursWithBackdrop[] = {
                0.5f, 0.6f, 0.7f, 1.0f,
                0.5f, 0.6f, 0.7f, 1.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
        };

        private float mColoursWithoutBackdrop[] = {
                0.5f, 0.6f, 0.7f, 0.0f,
                0.5f, 0.6f, 0.7f, 0.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
                1.0f, 1.0f, 1.0f, 1.0f,
        };

        public Sky() {
            mVerticalVertexBufferWithBackdrop
                    = toFloatBuffer(mVerticesWithBackdrop);
            mColourBufferWithBackdrop
                    = duplicateFloatBuffer(mOriginalColourBufferWithBackdrop
                    = Backdrop.this.toFloatBuffer(mColoursWithBackdrop));
            mVerticalVertexBufferWithoutBackdrop
                    = toFloatBuffer(mVerticesWithoutBackdrop);
            mColourBufferWithoutBackdrop
                    = duplicateFloatBuffer(mOriginalColourBufferWithoutBackdrop
                    = Backdrop.this.toFloatBuffer(mColoursWithoutBackdrop));
        }
    }

    /**
     * Uses absolute get and put, so the source buffer's position is left untouched and the result
     * starts at position 0.
     */
    private FloatBuffer duplicateFloatBuffer(FloatBuffer original) {
        FloatBuffer result = ByteBuffer.allocateDirect(original.capacity() * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < original.capacity(); i++) {
            result.put(i, original.get(i));
        }
        return result;
    }

    /**
     * Moves by a fixed 0.03 per call and snaps when within 0.03, so it never overshoots. From 0 to
     * 1 takes roughly 33 calls. From 0.98 a step gives 1.01, which is within 0.03 of 1, so it
     * snaps to 1.
     */
    private float animateCoordinate(float curCoord, final float targetCoord) {
        final float degree = 0.03f;
        float coord = curCoord;

        if (curCoord < targetCoord) {
            coord += degree;
        } else if (curCoord > targetCoord) {
            coord -= degree;
        }

        if (Math.abs(targetCoord - coord) < degree) {
            coord = targetCoord;
        }

        return coord;
    }
}
