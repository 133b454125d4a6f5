/*
 * Stores a clear colour both as a packed int and as red, green and blue floats in 0..1.
 */
package altaria.microedition.m3g;

public class Background extends Object3D {
	int m_color;
	public float m_r, m_g, m_b;

	boolean m_colorClearEnabled = true;

	public int getColor() {
		return m_color;
	}

	public void setColor( int color ) {
		m_color = color;
		// For 0xFF8000: m_r=1.0, m_g=128/255≈0.502, m_b=0. The top byte is ignored.
		m_r = ((color>>16)&255)/255.0f;
		m_g = ((color>> 8)&255)/255.0f;
		m_b = ((color    )&255)/255.0f;
	}

	public void setColorClearEnable( boolean enable ) {
		m_colorClearEnabled = enable;
	}

	public void setCrop( int cropX, int cropY, int width, int height ) {
	}

	public void setDepthClearEnable( boolean enable ) {
	}

	public void setImage( Image2D image ) {
	}
	
	public void setImageMode( int lx, int rx ) {
	}
}
