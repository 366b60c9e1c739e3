// Stand-in for the min3d renderer library (not rebuilt): the textures an object is drawn with.
package min3d.vos;

import java.util.concurrent.CopyOnWriteArrayList;

public class TextureList
{
	private final CopyOnWriteArrayList<TextureVo> mList = new CopyOnWriteArrayList<TextureVo>();

	public int size() { return mList.size(); }
	public TextureVo get(int i) { return mList.get(i); }
	public void clear() { mList.clear(); }

	/** Replaces the texture of the same id, else adds it. */
	public void addReplace(TextureVo t)
	{
		for (int i = 0; i < mList.size(); i++)
		{
			if (mList.get(i).textureId.equals(t.textureId))
			{
				mList.set(i, t);
				return;
			}
		}
		mList.add(t);
	}
}
