/*
 * Builds tree geometry for one terrain square: 70 trees, each made of three vertical quads set 60°
 * apart. Tree positions come from one static table shared by every square, with one tree per row
 * spaced TSPACEY apart. The first populate creates every vertex with a random rotation per tree
 * and sets texture coordinates. Later calls only rewrite the top and bottom heights from the new
 * square's mesh. collision tests a point against the tree in its row.
 */
package terrain;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.TriangleStripArray;

import x.Xquads;
import x.Xvector;

public class Trees extends Xquads {

	static final int TBITS = 23;
	static final int TSIZE = (1 << TBITS);

	static final int NTREES = 70;
	static final int QT = 3;

	static TriangleStripArray m_tsaStatic;

	boolean m_once;

	static final int TREEWIDTH = 114688;
	static final int TREEHEIGHT = 229376;
	static final int TREERADIUS = 65536;
	public static final int TSPACEY = 119837;

	private static final Appearance tap() {
		// The shared appearance is created once, and the position table is built with it, so the
		// table exists before any populate.
		if (m_ap == null) {
			m_ap = new Appearance();
			PolygonMode pm = new PolygonMode();
			pm.setCulling(PolygonMode.CULL_NONE);
			pm.setPerspectiveCorrectionEnable(true);
			m_ap.setPolygonMode(pm);
			CompositingMode cm = new CompositingMode();
			cm.setBlending(CompositingMode.ALPHA);
			cm.setAlphaThreshold(0.004f);
			m_ap.setCompositingMode(cm);
			treeXy();
		}
		return m_ap;
	}

	final static int TEXONE = 1;

	public boolean collision(int x, int y, Xvector forceOut) {
		// one tree per row; the row is picked from y
		int k = y * NTREES >> TBITS << 1;
		int x0 = x - m_xy[k];
		if (x0 > -TREERADIUS && x0 < TREERADIUS) {
			int y0 = y - m_xy[k + 1];
			if (y0 > -TREERADIUS && y0 < TREERADIUS) {
				// Points away from the tree's center along the offset.
				forceOut.set(x0, y0, 0f);
				forceOut.normalize();
				return true;
			}
		}
		return false;
	}

	void init(int tbits) {
		// Vertex coordinates are stored shifted right by m_sbits, and the position scale set in
		// populate restores them.
		int sbits = tbits - 10;
		m_sbits = sbits;
		m_mesh.setRenderingEnable(false);
		m_once = false;
	}

	static int[] m_xy;

	void populate(Tsquare t) {
		int k = 0;
		int[] xy = m_xy;
		boolean once1 = m_once;
		int j = once1 ? 2 : 0;
		for (int i = 0; i < NTREES; i++) {
			int x = xy[k++];
			int y = xy[k++];
			// Heights are taken relative to the square's center height, minus a fixed offset.
			int h = t.heightMesh(x, y) - t.m_hcenter - 21845;
			if (once1) {
				// quads already built: only update the heights
				short sp = xI2s(h + TREEHEIGHT >> m_sbits);
				short sm = xI2s(h >> m_sbits);
				// j starts at 2, the z of the first vertex, and steps 3 per vertex; each quad's
				// four vertices alternate top and bottom, matching the setVertex order.
				for (int l = 0; l < 3; l++) {
					m_vertex[j] = sp;
					j += 3;
					m_vertex[j] = sm;
					j += 3;
					m_vertex[j] = sp;
					j += 3;
					m_vertex[j] = sm;
					j += 3;
				}
			} else {
				float a = xRanRange(0, 360);
				for (int l = 0; l < QT; l++) {
					int sy = xF2x(xSin(a));
					int sx = xF2x(xCos(a));
					int sdx = mul(sx, TREEWIDTH);
					int sdy = mul(sy, TREEWIDTH);
					setVertex(j++, x - sdx, y - sdy, h + TREEHEIGHT, 0, 0);
					setVertex(j++, x - sdx, y - sdy, h, 0, 1);
					setVertex(j++, x + sdx, y + sdy, h + TREEHEIGHT, 1, 0);
					setVertex(j++, x + sdx, y + sdy, h, 1, 1);
					// Three quads at a, a+60 and a+120 degrees from a random start.
					a += 60;
				}
			}
		}
		// Texture coordinates do not change between squares, so they are set only on the first
		// pass.
		if (!once1) {
			m_once = true;
			m_texCoords.set(0, m_vertexn, m_texturec);
			m_vb.setTexCoords(0, m_texCoords, TEXONE, null);
		}
		m_vertexva.set(0, m_vertexn, m_vertex);
		// A scale of 2^m_sbits undoes the right shift applied to the stored heights.
		m_vb.setPositions(m_vertexva, (1 << m_sbits) * I2F,
				t.m_bias);
	}

	public static final boolean TREEALPHA = true;

	public static Appearance m_ap;

	static final void treeXy() {
		int[] xy = new int[(NTREES << 1)];
		m_xy = xy;
		int k = 0;
		int y = TSPACEY >> 1;
		for (int i = 0; i < NTREES; i++) {
			int x = xRanRange(TREEWIDTH, TSIZE - TREEWIDTH);
			if (i > 0)
				if ((x & 0x3) == 0) {
					x = xy[k - 2] + xRanRange(TREEWIDTH >> 1, TREEWIDTH);
				}
			xy[k++] = x;
			xy[k++] = y;
			y += TSPACEY;
		}
	}

	public Trees() {
		xQuadsInit(QT * NTREES, tap(), m_tsaStatic);
		// The first instance's strip array is kept in the static, and later instances pass it to
		// xQuadsInit.
		m_tsaStatic = m_tsa;
	}

}
