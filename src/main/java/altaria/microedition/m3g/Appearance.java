/*
 * Holds the compositing mode, fog, material, polygon mode and texture used to render a mesh; the
 * setters only store references.
 */
package altaria.microedition.m3g;

public class Appearance extends Object3D {
	public CompositingMode m_cm;
	public Fog m_fog;
	public Material m_material;
	public PolygonMode m_pm;
	public Texture2D m_texture;

	public CompositingMode getCompositingMode() {
		return m_cm;
	}

	public void setCompositingMode( CompositingMode cm ) {
		m_cm = cm;
	}
	
	public void setFog( Fog fog ) {
		m_fog = fog;
	}

	public void setMaterial( Material material ) {
		m_material = material;
	}

	public void setPolygonMode( PolygonMode pm ) {
		m_pm = pm;
	}

	/**
	 * Only one texture field exists, so every index writes the same slot and the last call wins.
	 */
	public void setTexture( int index, Texture2D texture ) {
		m_texture = texture;
	}
	
    public void setLayer( int layer ) {
    }
}
