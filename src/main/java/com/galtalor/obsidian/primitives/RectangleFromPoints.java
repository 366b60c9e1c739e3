/*
 * Builds a flat textured quad at z = 0 from the first four PointVo children of a ClayObject, using
 * each point's x, y and color, and adds the two faces only when exactly four points were found.
 */
package com.galtalor.obsidian.primitives;

import com.galtalor.obsidian.xmlobjects.ClayObject;
import com.galtalor.obsidian.xmlobjects.vos.PointVo;

import min3d.Utils;
import min3d.core.Object3dContainer;

/*
 * A rectangle/quad 3D object built from four PointVo children
 */

public class RectangleFromPoints extends Object3dContainer
{
    private static int MAX_VERTICES = 4;
    private static int MAX_FACES = 2;
    /**
     * Texture coordinates by vertex index: vertex 0 gets (0,0), 1 gets (1,0), 2 gets (0,1) and 3
     * gets (1,1).
     */
    private static float[] u = new float[] { 0, 1,  0, 1};
    private static float[] v = new float[] { 0, 0,  1, 1};
    
    public RectangleFromPoints( ClayObject clay )
    {
        super(MAX_VERTICES, MAX_FACES);
        int vertIndex = 0;
        for (ClayObject child : clay.children()) 
        {
        	// Children of other types are skipped and don't use up a vertex slot.
        	if ( !( child instanceof PointVo ) ) { continue; }
        	PointVo point = ( PointVo )child;
        	vertices().addVertex( point.x(), point.y(), 0f,
                u[vertIndex], v[vertIndex],
                0f,0f,1f,
                point.color().r, point.color().g, point.color().b, point.color().a);
        	vertIndex++;
        	// Stops once four points are stored, so a fifth PointVo is never read and u and v are
        	// never indexed past 3.
        	if ( vertIndex > 3 ) { break; }
		}
        // With fewer points, e.g. three, no faces are added and an error is logged on the
        // ClayObject.
        if ( vertIndex == 4 ) 
        {
        	Utils.addQuad(this, 0, 1, 2, 3);
		}
        else 
        {
        	clay.logError( "ClayRectangle : requires four PointVo children." );
		}
        colorMaterialEnabled(true);

    }
}
