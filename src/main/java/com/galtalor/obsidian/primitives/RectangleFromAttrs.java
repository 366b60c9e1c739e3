package com.galtalor.obsidian.primitives;

import min3d.Utils;
import min3d.core.Object3dContainer;
import min3d.vos.Color4;

/*
 * A w x h rectangle 3D object centred on its origin, split into segW x segH quads
 */

public class RectangleFromAttrs extends Object3dContainer
{
    public RectangleFromAttrs( float w, float h, int segW, int segH, Color4 color )
    {
        super( ( segW + 1 ) * ( segH + 1 ), segW * segH * 2 );
        // Row by row from the top-left corner; u runs 0..1 left to right and v 0..1 top to bottom,
        // as in RectangleFromPoints. The normal is (0,0,1), so the rectangle faces +Z.
        for ( int row = 0; row <= segH; row++ )
        {
            for ( int col = 0; col <= segW; col++ )
            {
                float u = ( float )col / segW;
                float v = ( float )row / segH;
                vertices().addVertex( ( u - 0.5f ) * w, ( 0.5f - v ) * h, 0f,
                    u, v,
                    0f,0f,1f,
                    color.r, color.g, color.b, color.a );
            }
        }
        for ( int row = 0; row < segH; row++ )
        {
            for ( int col = 0; col < segW; col++ )
            {
                int ul = row * ( segW + 1 ) + col;
                int ll = ul + segW + 1;
                Utils.addQuad( this, ul, ul + 1, ll, ll + 1 );
            }
        }
        colorMaterialEnabled( true );
    }
}
