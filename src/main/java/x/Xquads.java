package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.TriangleStripArray;

/*
 * Xquads is a Xmesh of quads (vertices and texcoords)
 * in one TriangleStripArray with sub strips of 4 vertices each (a and b, c and d)
 *
 *      a-------c
 *      |       |
 *      |       |
 *      b-------d
 *
 */
public class Xquads extends Xmesh
{
	public TriangleStripArray m_tsa;

	float m_tscale;

	int m_x0;               // the pick rect
	int m_y0;
	int m_x1, m_y1;

	int m_qx;               // the helpers to add()
	int m_qy;
	int m_vi;

	/*
	 * add() adds a quad. It does nothing once all vertices are used.
	 */

	public void add(int s0, int t0, int s1, int t1, int sx, int ty)
	{
		int vi = m_vi;

		if (vi == m_vertexn) return;

		int x = m_qx;
		// Quad positions are given screen-style with y down, and this flips them to Y-up. With
		// xScreenHeight 240, a qy of 0 gives y 239, and the quad reaches down to y - ty.
		int y = xScreenHeight - 1 - m_qy;

		setVertex(vi++, x, y, 0, s0, t0);               // a
		setVertex(vi++, x, y - ty, 0, s0, t1);          // b
		x += sx;                                        // future x
		setVertex(vi++, x, y, 0, s1, t0);               // c
		setVertex(vi++, x, y - ty, 0, s1, t1);          // d

		m_vi = vi;

		m_qx = x;
	}

	public static final Appearance apAlpha(Appearance a)
	{
		CompositingMode c = new CompositingMode();

		c.setBlending(CompositingMode.ALPHA);           // straight alpha blending
		// 0.004 is just above 1/255, so alpha values 0 and 1 out of 255 are dropped and 2 is kept.
		c.setAlphaThreshold(0.004f);                    // skip almost transparent pixels
		a.setCompositingMode(c);

		return a;
	}

	public static final Appearance apAlphaPre(Appearance a)
	{
		return apAlpha(a);
	}

	public static final Appearance apTwoSided()
	{
		Appearance a = new Appearance();
		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_NONE);
		a.setPolygonMode(pm);
		return a;
	}

	/*
	 * getPos() returns the current quad position
	 */

	public int getPos() { return m_vi >> 2; }
	public int getY() { return m_qy; }

	/*
	 * seek() resets the quad loader position so add() starts to draw at quad vi, qx, qy
	 */

	public void seek(int vi, int qx, int qy)
	{
		// The argument counts quads, while m_vi counts vertices, four per quad.
		m_vi = vi<<2;
		m_qx = qx;
		m_qy = qy;
	}



	public void seekXy(int qx, int qy)
	{
		m_qx = qx;
		m_qy = qy;
	}

	/*
	 * setPick() stores the pick rectangle
	 */

	public void setPick(int x0, int y0, int sx, int ty)
	{
		m_x0 = x0;
		m_y0 = y0;
		m_x1 = x0 + sx;
		m_y1 = y0 + ty;
	}

	/*
	 * square() sets the 4 vertices starting at a as a Y-up rectangle
	 * from (-x, -y) to (x - 1, y - 1); the top vertices get depth z.
	 *
	 * + y  a  c
	 *
	 *
	 * - y  b  d
	 */

	public void square(int a, int x, int y, int z)
	{
		setVertex(a++, -x, y - 1, z, 0, 0);
		setVertex(a++, -x, -y, 0, 0, 1);
		setVertex(a++, x - 1, y - 1, z, 1, 0);
		setVertex(a, x - 1, -y, 0, 1, 1);
	}

	/*
	 * tsa() generates a TriangleStripArray from Quads
	 */

        static final TriangleStripArray tsa(int n)
        {
		// All quads share one strip. Each quad after the first repeats d and the next a, which
		// gives degenerate triangles between quads. For n 2 this is 0,1,2,3,3,4,4,5,6,7. Every
		// quad starts at an even index, so winding stays the same. n must be at least 1.
		n = 6 * n - 2;
		int[] strips = new int[n];

		int i = 0;
		int a = 0;

		for (; ; ) {
			strips[i++] = a++;      // a
			strips[i++] = a++;      // b
			strips[i++] = a++;      // c
			strips[i++] = a;        // d
			if (i == n) break;

			strips[i++] = a++;      // d again, ends this quad
			strips[i++] = a;        // next a, starts the next quad
		}

		int[] n2 = { n };

		return new TriangleStripArray(strips, n2);
	}

	/*
	 * update(float) clears the unused vertices and copies m_vertex to m_vb.
	 */

	public void update(float tscale)
	{
		short[] s = m_vertex;

		int vi = m_vi;

		// Vertices from m_vi on are zeroed, so quads not added this round collapse to a point.
		for (int si = 3 * vi; vi < m_vertexn; vi++) {
			s[si++] = 0;                                    // invisible
			s[si++] = 0;
			s[si++] = 0;
		}

		// Texture coordinates are scaled by tscale, and positions use scale 1 with no bias.
		update(tscale, 1, null);
	}

	/*
	 * update(float, float, float[]) copies m_texturec and m_vertex to m_vb with the given scales and bias
	 */

	public void update(float tscale, float vscale, float vbias[])
	{
		m_texCoords.set(0, m_vertexn, m_texturec);
		m_vb.setTexCoords(0, m_texCoords, tscale, null);   // texture unit 0
		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, vscale, vbias);
		m_mesh.setRenderingEnable(true);                        // do it at the end
	}

	// constructor/init

	public Xquads()
	{
		;
	}
        public Xquads(int n, Appearance a, TriangleStripArray tsa)
        {
		xQuadsInit(n, a, tsa);
	}


	public void xQuadsInit(int n, Appearance a, TriangleStripArray tsa)
	{
		if (a == null) {
			a = new Appearance();
		}

		if (tsa == null) {
			tsa = Xquads.tsa(n);
		}
		m_tsa = tsa;

		// n quads need 4n vertices, and texture coordinates are always allocated.
		xMeshInit(4 * n, tsa, a, true);
	}
}
