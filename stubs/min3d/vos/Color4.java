// Stand-in for the min3d renderer library (not rebuilt): an RGBA colour, 0-255 per channel.
package min3d.vos;

public class Color4
{
	public short r;
	public short g;
	public short b;
	public short a;

	public Color4()
	{
		this(255, 255, 255, 255);
	}

	public Color4(int r, int g, int b, int a)
	{
		this.r = (short)r;
		this.g = (short)g;
		this.b = (short)b;
		this.a = (short)a;
	}

	/** Takes an ARGB colour as Android's Color gives it. */
	public void setAll(long argb)
	{
		a = (short)((argb >> 24) & 0xff);
		r = (short)((argb >> 16) & 0xff);
		g = (short)((argb >> 8) & 0xff);
		b = (short)(argb & 0xff);
	}
}
