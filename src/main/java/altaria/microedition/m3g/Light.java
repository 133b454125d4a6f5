/*
 * Stores a light mode and an RGBA colour in 0..1, defaulting to a directional white light.
 * Attenuation, intensity and spot settings are accepted but not stored.
 */
package altaria.microedition.m3g;

public class Light extends Node {
	  public static final int AMBIENT = 128;
	  public static final int DIRECTIONAL = 129;
	  public static final int OMNI = 130;
	  public static final int SPOT = 131;

	  int m_mode = DIRECTIONAL;
	  /**
	   * Holds red, green, blue and alpha, in that order.
	   */
	  float[] m_color = new float[4];
	  
	  public Light() {
		  float[] cc = m_color;
		  cc[0] = cc[1] = cc[2] = cc[3] = 1.0f; 
	  }
	  
	  public void setAttenuation( float c, float l, float q ) {
	  }

	  /**
	   * Alpha, cc[3], is left unchanged at the 1.0 set by the constructor.
	   */
	  public void setColor( int rgb ) {
		  float cc[] = m_color;
		  cc[0] = ((rgb>>16)&255)/255.0f;
		  cc[1] = ((rgb>> 8)&255)/255.0f;
		  cc[2] = ((rgb    )&255)/255.0f;
	  }

	  public void setIntensity( float intensity ) {
	  }

	  public void setMode( int mode ) {
		  m_mode = mode;
	  }
	  
	  public void setSpotAngle( float angle ) {
	  }
	  
	  public void setSpotExponent( float exponent ) {
	  }
}
