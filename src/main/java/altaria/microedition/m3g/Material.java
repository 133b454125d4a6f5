/*
 * Holds ambient and diffuse colours as RGBA float arrays in the range 0..1, seeded by the
 * constructor and replaced by setColor for each target bit set; emissive and specular bits change
 * nothing.
 */
package altaria.microedition.m3g;

public class Material extends Object3D {

	public static final int AMBIENT  =1024;
	public static final int DIFFUSE  =2048;
	public static final int EMISSIVE =4096;
	public static final int SPECULAR =8192;
	float [] m_ambient, m_diffuse;

	/**
	 * Unpacks ARGB into R, G, B, A order; for example 0xFFCCCCCC gives 0.8, 0.8, 0.8, 1.
	 */
	private void color(int color, float [] f)
	{
		f[0]=((color>>16)&255)/255f;
		f[1]=((color>>8)&255)/255f;
		f[2]=(color&255)/255f;
		f[3]=((color>>24)&255)/255f;
	}
	public Material() {
		color(0x333333, m_ambient=new float [4]); // dark grey
		color(0xFFCCCCCC, m_diffuse=new float [4]); // light grey, opaque
	}

	public void setColor(int target, int argb) {
		if ((target&AMBIENT)!=0) color(argb, m_ambient);
		if ((target&DIFFUSE)!=0) color(argb, m_diffuse);
	}

}
