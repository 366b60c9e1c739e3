// Stand-in for the min3d renderer library (not rebuilt): a scene object's state (name, transform, visibility,
// picking colour, flags, textures, vertices and triangle faces). It draws nothing.
package min3d.core;

import java.util.ArrayList;

import min3d.vos.Color4;
import min3d.vos.Number3d;
import min3d.vos.TextureList;

public class Object3d
{
	private String mName;
	private final Number3d mPosition = new Number3d(0, 0, 0);
	private final Number3d mRotation = new Number3d(0, 0, 0);
	private final Number3d mScale = new Number3d(1, 1, 1);
	private boolean mIsVisible = true;
	private Color4 mDefaultColor = new Color4();
	private boolean mDoubleSided, mColorMaterial, mFog, mReflection, mPreMultiply;
	private float mReflectionOffset;
	private TextureList mTextures = new TextureList();
	private Vertices mVertices;
	private final ArrayList<short[]> mFaces = new ArrayList<short[]>();

	/**
	 * maxFaces is ignored in this stub, so faces go into a list with no size limit, while min3d
	 * sizes the object's face buffer from it.
	 */
	public Object3d(int maxVerts, int maxFaces)
	{
		mVertices = new Vertices(maxVerts);
	}

	public String name() { return mName; }
	public void name(String name) { mName = name; }
	public Number3d position() { return mPosition; }
	public Number3d rotation() { return mRotation; }
	public Number3d scale() { return mScale; }
	public boolean isVisible() { return mIsVisible; }
	public void isVisible(boolean b) { mIsVisible = b; }
	public Color4 defaultColor() { return mDefaultColor; }
	public void defaultColor(Color4 c) { mDefaultColor = c; }
	public void doubleSidedEnabled(boolean b) { mDoubleSided = b; }
	public void colorMaterialEnabled(boolean b) { mColorMaterial = b; }
	public void fogEnabled(boolean b) { mFog = b; }
	public void reflectionEnabled(boolean b) { mReflection = b; }
	public void reflectionOffset(float f) { mReflectionOffset = f; }
	public void preMultiply(boolean b) { mPreMultiply = b; }
	public TextureList textures() { return mTextures; }
	public Vertices vertices() { return mVertices; }

	/** Triangles as vertex index triples. */
	public ArrayList<short[]> faces() { return mFaces; }

	/** Releases the object's geometry and textures. */
	public void clear()
	{
		mVertices = new Vertices(0);
		mFaces.clear();
		mTextures.clear();
	}
}
