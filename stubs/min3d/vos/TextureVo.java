// Stand-in for the min3d renderer library (not rebuilt): names a texture held by the TextureManager.
package min3d.vos;

public class TextureVo
{
	public String textureId;

	public TextureVo(String textureId)
	{
		this.textureId = textureId;
	}
}
