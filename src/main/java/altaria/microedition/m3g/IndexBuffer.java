package altaria.microedition.m3g;

/**
 * Indices that AppView draws as one triangle strip, or as a triangle list when m_triangles is set.
 */
public class IndexBuffer extends Object3D {
	short[] m_short;
	boolean m_triangles;
}
