/*
 * Declares the child management of a 3D object container: adding, removing, looking up by index or
 * name, counting and reordering children.
 */
package min3d.interfaces;

import min3d.core.Object3d;

public interface IObject3dContainer
{
	boolean removeChild(Object3d child);
	Object3d removeChildAt(int index);
	
	void addChild(Object3d child);
	void addChildAt(Object3d child, int index);
	
	Object3d getChildAt(int index);
	int getChildIndexOf(Object3d child);
	Object3d getChildByName(String name);
	int numChildren();
	
	void moveToTop(Object3d child);
}
