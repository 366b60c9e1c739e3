// Stand-in for the min3d renderer library (not rebuilt): bitmap loading and quad faces.
package min3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import min3d.core.Object3d;

public class Utils
{
	public static Bitmap makeBitmapFromResourceId(Context context, int id)
	{
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/** Two triangles over the vertices given as upper-left, upper-right, lower-left, lower-right. */
	public static void addQuad(Object3d o, int ul, int ur, int ll, int lr)
	{
		o.faces().add(new short[] { (short)ul, (short)ll, (short)ur });
		o.faces().add(new short[] { (short)ur, (short)ll, (short)lr });
	}
}
