// Stand-in for the min3d renderer library (not rebuilt): a light's colours, position and type, kept, not lit.
package min3d.vos;

public class Light
{
	public Color4 ambient = new Color4(128, 128, 128, 255);
	public Color4 diffuse = new Color4(255, 255, 255, 255);
	public Color4 specular = new Color4(0, 0, 0, 255);
	public Number3d position = new Number3d(0, 0, 1);
	private LightType mType = LightType.DIRECTIONAL;

	public void type(LightType type) { mType = type; }
}
