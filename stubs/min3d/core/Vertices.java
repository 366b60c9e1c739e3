// Stand-in for the min3d renderer library (not rebuilt): an object's vertex positions, kept for picking; uv,
// normals and colours are accepted and not drawn.
package min3d.core;

public class Vertices
{
	private final float[] mPoints;
	private int mSize = 0;

	public Vertices(int maxVerts)
	{
		mPoints = new float[maxVerts * 3];
	}

	public int addVertex(float x, float y, float z, float u, float v, float nx, float ny, float nz,
			short r, short g, short b, short a)
	{
		mPoints[mSize * 3] = x;
		mPoints[mSize * 3 + 1] = y;
		mPoints[mSize * 3 + 2] = z;
		return mSize++;
	}

	/** Component c (0 x, 1 y, 2 z) of vertex i. */
	public float get(int i, int c) { return mPoints[i * 3 + c]; }
}
