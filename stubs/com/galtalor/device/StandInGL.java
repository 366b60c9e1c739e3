package com.galtalor.device;

import android.opengl.Matrix;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES driver, which Robolectric lacks: a GL10/GL11 whose calls draw nothing and
 * answer with plain values (0, false, null), so that renderer callbacks can be played by the start command and tests.
 * Like a driver it keeps the viewport and the matrix stacks the code sets and answers glGet queries with them, and
 * it hands out texture names.
 */
public final class StandInGL {
	private static final java.util.concurrent.atomic.AtomicInteger NAMES = new java.util.concurrent.atomic.AtomicInteger();

	private StandInGL() {
	}

	public static GL11 create() {
		Matrices state = new Matrices();
		return (GL11) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(proxy, method, args) -> {
					if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
					if (method.getName().equals("equals")) return proxy == args[0];
					if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
						// a driver hands out a fresh non-zero name for each texture
						for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = NAMES.incrementAndGet();
						return null;
					}
					state.play(method.getName(), args);
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					if (type == float.class) return 0f;
					if (type == String.class) return "";
					return null;
				});
	}

	/** The matrix stacks and viewport a driver keeps, so that the code's glGet queries (and GLU with them) answer what it set. */
	private static final class Matrices {
		private final Deque<float[]> mModelView = stack(), mProjection = stack(), mTexture = stack();
		private Deque<float[]> mCurrent = mModelView;
		private final int[] mViewport = new int[4];

		private static Deque<float[]> stack() {
			Deque<float[]> stack = new ArrayDeque<float[]>();
			float[] m = new float[16];
			Matrix.setIdentityM(m, 0);
			stack.push(m);
			return stack;
		}

		private void multiply(float[] by, int offset) {
			float[] result = new float[16];
			Matrix.multiplyMM(result, 0, mCurrent.peek(), 0, by, offset);
			System.arraycopy(result, 0, mCurrent.peek(), 0, 16);
		}

		private static float f(Object o) {
			return ((Number) o).floatValue();
		}

		void play(String name, Object[] a) {
			float[] m = new float[16];
			switch (name) {
				case "glMatrixMode":
					int mode = (Integer) a[0];
					mCurrent = mode == GL10.GL_PROJECTION ? mProjection : mode == GL10.GL_TEXTURE ? mTexture : mModelView;
					break;
				case "glLoadIdentity": Matrix.setIdentityM(mCurrent.peek(), 0); break;
				case "glPushMatrix": mCurrent.push(mCurrent.peek().clone()); break;
				case "glPopMatrix": if (mCurrent.size() > 1) mCurrent.pop(); break;
				case "glTranslatef": Matrix.translateM(mCurrent.peek(), 0, f(a[0]), f(a[1]), f(a[2])); break;
				case "glScalef": Matrix.scaleM(mCurrent.peek(), 0, f(a[0]), f(a[1]), f(a[2])); break;
				case "glRotatef": Matrix.setRotateM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3])); multiply(m, 0); break;
				case "glFrustumf": Matrix.frustumM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5])); multiply(m, 0); break;
				case "glOrthof": Matrix.orthoM(m, 0, f(a[0]), f(a[1]), f(a[2]), f(a[3]), f(a[4]), f(a[5])); multiply(m, 0); break;
				case "glMultMatrixf": if (a[0] instanceof float[]) multiply((float[]) a[0], (Integer) a[1]); break;
				case "glLoadMatrixf": if (a[0] instanceof float[]) System.arraycopy((float[]) a[0], (Integer) a[1], mCurrent.peek(), 0, 16); break;
				case "glViewport": for (int i = 0; i < 4; i++) mViewport[i] = (Integer) a[i]; break;
				case "glGetIntegerv":
					if ((Integer) a[0] == GL11.GL_VIEWPORT && a[1] instanceof int[]) System.arraycopy(mViewport, 0, (int[]) a[1], (Integer) a[2], 4);
					break;
				case "glGetFloatv":
					int which = (Integer) a[0];
					Deque<float[]> from = which == GL11.GL_MODELVIEW_MATRIX ? mModelView : which == GL11.GL_PROJECTION_MATRIX ? mProjection : null;
					if (from != null && a[1] instanceof float[]) System.arraycopy(from.peek(), 0, (float[]) a[1], (Integer) a[2], 16);
					break;
				default:
					break;
			}
		}
	}
}
