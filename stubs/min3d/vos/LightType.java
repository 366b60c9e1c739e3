// Stand-in for the min3d renderer library (not rebuilt).
package min3d.vos;

public enum LightType
{
	DIRECTIONAL, POSITIONAL
}
