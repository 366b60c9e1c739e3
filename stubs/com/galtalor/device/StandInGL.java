package com.galtalor.device;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES driver, which Robolectric lacks: a GL10/GL11 whose calls draw nothing and
 * answer with plain values (0, false, null), so that renderer callbacks can be played by the start command and tests.
 */
public final class StandInGL {
	private StandInGL() {
	}

	public static GL11 create() {
		return (GL11) Proxy.newProxyInstance(StandInGL.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
				(proxy, method, args) -> {
					if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
					if (method.getName().equals("equals")) return proxy == args[0];
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					if (type == float.class) return 0f;
					if (type == String.class) return "";
					return null;
				});
	}
}
