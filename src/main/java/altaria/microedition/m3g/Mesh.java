/*
 * Draws a single vertex buffer with one index buffer and one appearance through the platform mesh
 * call. The loader's create keeps only the first entry of each array, and the indexed getters and
 * setter ignore their index.
 */
package altaria.microedition.m3g;

import x.X;

public class Mesh extends Node {

	public VertexBuffer m_vb;
	IndexBuffer m_ib;
	Appearance m_ap;

	void create(VertexBuffer vb, IndexBuffer [] ib, Appearance [] ap) {
		m_vb=vb;
		m_ib=ib[0];
		m_ap=ap[0];
	}
	public Appearance getAppearance(int i) { return m_ap; }
	public IndexBuffer getIndexBuffer(int i) { return m_ib; }
	Mesh() {}

	public Mesh(VertexBuffer vb, IndexBuffer ib, Appearance ap) {
		m_vb=vb;
		m_ib=ib;
		m_ap=ap;
	}

	public VertexBuffer getVertexBuffer() { return m_vb; }

	@Override
	void render(Transform t, float a) {
		// The alpha is stored on the vertex buffer, which the draw call then receives.
		m_vb.m_a=a;
		X.m_sys.xRenderMesh(m_vb, m_ib, m_ap, t);
	}

	public void setAppearance(int index, Appearance ap) { m_ap=ap; }
	
}
