package altaria.microedition.m3g;

/**
 * Linear fog as AppView applies it: colour as RGBA floats, start and end distances.
 */
public class Fog extends Object3D {
	float[] m_color = new float[4];
	float nearDistance, farDistance;
}
