/*
 * Xmesh keeps a mesh's positions (three shorts per vertex) and texture coordinates (two shorts per
 * vertex) in plain arrays, beside the VertexArrays and VertexBuffer they are copied into and the
 * Mesh drawn from them. xMeshInit must run before setVertex, link or off, because it creates all
 * of these.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

/*
 * Xmesh is the base class for all mesh-like objects.
 */
public class Xmesh extends X
{

        public int m_sbits; // number of shift bits for vertices
        public int m_vertexn;

        public VertexArray m_texCoords;
        public VertexBuffer m_vb;
        public VertexArray m_vertexva;

        public Mesh m_mesh;
        public Appearance m_appearance;
        public short[] m_vertex;
        public short[] m_texturec;

	// link/off

	public void link()
	{
		xWorld.addChild(m_mesh);
	}

	public void off()
	{
		m_mesh.setRenderingEnable(false);
	}

	public final void setAlpha(float alpha)
	{
		m_mesh.setAlphaFactor(alpha);
	}

        // mesh services

	public void setVertex(int i, int x, int y, int z, int s, int t)
        {
                // Vertex i fills entries 3i to 3i+2 here and 2i to 2i+1 in m_texturec; for i = 2
                // these are 6, 7, 8 and 4, 5.
                int vi = i * 3;
                // Each coordinate is shifted right by m_sbits before narrowing, so x = 4096 with
                // m_sbits 4 stores 256.
                m_vertex[vi++] = xI2s(x >> m_sbits);
                m_vertex[vi++] = xI2s(y >> m_sbits);
                m_vertex[vi++] = xI2s(z >> m_sbits);

		int ti = i << 1;
		m_texturec[ti++] = (short)s;
		m_texturec[ti++] = (short)t;
	}

	public void setXyz(float x, float y, float z)
	{
		m_mesh.setTranslation(x, y, z);
	}

	// constructor/init

	public Xmesh()
	{
		;
	}

	public Xmesh(int vertexn, TriangleStripArray tsa, Appearance appearance, boolean texture)
	{
		xMeshInit(vertexn, tsa, appearance, texture);
	}

	public void xMeshInit(int vertexn, TriangleStripArray tsa, Appearance appearance, boolean texture)
	{
		m_vertexn = vertexn;
		m_appearance = appearance;

		m_vb = new VertexBuffer();

                m_vertex = new short[vertexn * 3];
                // Three components of two bytes each match the short triples in m_vertex.
                m_vertexva = new VertexArray(vertexn, 3, 2);

		m_mesh = new Mesh(m_vb, tsa, appearance);

		// setVertex writes m_texturec unconditionally, so it needs texture true.
		if (texture) {
			m_texturec = new short[vertexn * 2];
			m_texCoords = new VertexArray(vertexn, 2, 2);
		}
	}
}
