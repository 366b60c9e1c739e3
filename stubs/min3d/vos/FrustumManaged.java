// Stand-in for the min3d renderer library (not rebuilt): the camera's clip planes and field of view.
package min3d.vos;

public class FrustumManaged
{
	private float mZNear = 1f;
	private float mZFar = 100f;
	private float mFovY = 45f;

	public float zNear() { return mZNear; }
	public void zNear(float z) { mZNear = z; }
	public void zFar(float z) { mZFar = z; }
	public float fovY() { return mFovY; }
}
