// Stand-in for the min3d renderer library (not rebuilt): an Object3d that keeps an ordered child list (drawn in
// order, so the last child is on top). The list is thread-safe and adding a child it holds already is a no-op.
package min3d.core;

import java.util.concurrent.CopyOnWriteArrayList;

import min3d.interfaces.IObject3dContainer;

public class Object3dContainer extends Object3d implements IObject3dContainer
{
	protected final CopyOnWriteArrayList<Object3d> mChildren = new CopyOnWriteArrayList<Object3d>();

	public Object3dContainer()
	{
		super(0, 0);
	}

	public Object3dContainer(int maxVerts, int maxFaces)
	{
		super(maxVerts, maxFaces);
	}

	public void addChild(Object3d child)
	{
		mChildren.addIfAbsent(child);
	}

	public void addChildAt(Object3d child, int index)
	{
		mChildren.remove(child);
		mChildren.add(Math.min(index, mChildren.size()), child);
	}

	public boolean removeChild(Object3d child)
	{
		return mChildren.remove(child);
	}

	public Object3d removeChildAt(int index)
	{
		return mChildren.remove(index);
	}

	public Object3d getChildAt(int index)
	{
		return mChildren.get(index);
	}

	public int getChildIndexOf(Object3d child)
	{
		return mChildren.indexOf(child);
	}

	public Object3d getChildByName(String name)
	{
		for (Object3d o : mChildren)
		{
			if (name.equals(o.name()))
			{
				return o;
			}
		}
		return null;
	}

	public int numChildren()
	{
		return mChildren.size();
	}

	public void moveToTop(Object3d child)
	{
		if (mChildren.remove(child))
		{
			mChildren.add(child);
		}
	}
}
