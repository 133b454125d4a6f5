/*
 * Keeps a 5×5 ring of terrain squares and their tree sets around the viewer, all children of one
 * group. Squares map to slots by grid coordinate modulo 5, so a slot is reused once the viewer
 * moves five squares away. load rebuilds a slot only when its stored corner differs from the
 * requested one. moveTo checks the 25 squares around the viewer, loading the visible ones and
 * hiding the rest. init must run after construction and before any load.
 */
package terrain;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Texture2D;

import x.X;
import x.Xapp;

public class Terrain extends X {

	static final int TN = 25;
	public static final int TD = 5;
	static final int TDI = 2;

	public int m_treeDistance;

	/**
	 * Uses the same slot mapping as load, with negative remainders wrapped into 0..4, e.g. x >> m
	 * = -1 gives -1 % 5 = -1, plus 5 = slot 4.
	 */
	private final int getSquareIndex(int x, int y) {
		int x25 = ((x >> m_tbits) % TD);
		if (x25 < 0)
			x25 += TD;
		int y25 = (y >> m_tbits) % TD;
		if (y25 < 0)
			y25 += TD;
		return x25 + y25 * TD;
	}

	public float heightBicubic(float x, float y) {
		// Samples the height source directly, without loading or building a square.
		return m_theight.getHeight((int) (x * I),
				(int) (y * I))
				* I2F;
	}

	public float heightMesh(float x, float y) {
		int xm = (int) (x * I), ym = (int) (y * I);
		// Loads the square covering the point, or reuses it, then reads the height from that
		// square's mesh.
		return load(xm, ym).heightMesh(xm, ym) * I2F;
	}

	public int heightMeshI(int x, int y) {
		return load(x, y).heightMesh(x, y);
	}

	static final int TBITS = 23;
	static final int TSIZE = 1 << TBITS;

	public Theight m_theight = new Theight();
	Tsquare[] m_t = new Tsquare[TN];
	Trees[] m_trees = new Trees[TN];
	int m_tbits;
	public Group m_group = new Group();
	public int m_size;

	public void init(Texture2D tt, Texture2D tx, int n) {
		m_tbits = n;
		m_size = 1 << n;
		// With a tree texture, trees reach two square widths from the viewer; without one, the
		// limit is 0.
		m_treeDistance = tx == null ? 0 : (m_size << 1);
		Tsquare.m_ap.setTexture(0, tt);
		Trees.m_ap.setTexture(0, tx);
		for (int i = 0; i < TN; i++) {
			m_t[i].init(n, m_theight);
			m_trees[i].init(n);
		}
	}

	public Tsquare load(int x, int y) {
		int m = m_tbits;
		int xdiv = x >> m;
		int ydiv = y >> m;
		int x1 = xdiv << m;
		int y1 = ydiv << m;
		int x25 = (xdiv % TD);
		if (x25 < 0)
			x25 += TD;
		int y25 = (ydiv % TD);
		if (y25 < 0)
			y25 += TD;
		int xy = x25 + y25 * TD;
		Tsquare ts = m_t[xy];
		// A slot holds whichever square last used it, so mesh and trees are rebuilt only when the
		// cached corner differs, e.g. after the viewer moves five squares.
		if (ts.m_x != x1 || ts.m_y != y1) {
			ts.makeMesh(x1, y1);
			m_trees[xy].populate(ts);
		}
		setSquareVisible(xy, true);
		return ts;
	}

	private final void setSquareVisible(int xy, boolean visible) {
		Tsquare ts = m_t[xy];
		ts.m_mesh.setRenderingEnable(visible);
		if (visible) {
			// Distance is the larger of |dx| and |dy| from the square's center to the viewer, and
			// it is compared with m_treeDistance.
			int rad = ts.m_sized >> 1;
			int dx = ts.m_x + rad - m_xc;
			int m;
			if (dx < 0) {
				m = -dx;
			} else {
				m = dx;
			}
			int dy = ts.m_y + rad - m_yc;
			if (dy < 0) {
				dy = -dy;
			}
			if (m < dy) {
				m = dy;
			}
			// trees only shown on squares near the viewer
			visible = m <= m_treeDistance;
		}
		m_trees[xy].m_mesh.setRenderingEnable(visible);
	}

	int m_xc;
	int m_yc;

	public void moveTo(float x, float y, float height, Xapp xapp) {
		int xm = (int) (x * I), ym = (int) (y * I);
		m_xc = xm;
		m_yc = ym;
		int m = m_tbits;
		int size = m_size;
		int xstart0 = (xm >> m) << m;
		int ystart0 = (ym >> m) << m;
		// Starting two squares back on each axis centres the 5×5 loop on the viewer's square.
		int offset = 2 * size;
		ystart0 -= offset;
		xstart0 -= offset;
		float sized = size * I2F;
		float y0 = ystart0 * I2F + 0.5f * sized;
		float x0 = xstart0 * I2F + 0.5f * sized;
		// Half the square's diagonal, used as a bounding radius for the visibility test.
		float r = 1.41f * (0.5f * sized);
		float yf = y0;
		for (int y2 = -2, ystart = ystart0; y2 <= 2; y2++, ystart += size, yf += sized) {
			float xf = x0;
			for (int x2 = -2, xstart = xstart0; x2 <= 2; x2++, xstart += size, xf += sized) {
				boolean v = xapp.xVisible(xf, yf, height, r);
				if (v) {
					load(xstart, ystart);
				} else {
					setSquareVisible(getSquareIndex(xstart, ystart), false);
				}
			}
		}
	}

	public Terrain() {
		// Tsquare's statics are cleared before the squares below are constructed.
		Tsquare.m_ap = null;
		Tsquare.m_tsa = null;
		Tsquare.m_texCoords = null;
		for (int i = 0; i < TN; i++) {
			Tsquare t = new Tsquare();
			m_t[i] = t;
			m_group.addChild(t.m_mesh);
		}
		for (int i = 0; i < TN; i++) {
			Trees t = new Trees();
			// Each square is linked to the tree set in the same slot.
			m_t[i].m_trees = t;
			m_trees[i] = t;
			m_group.addChild(t.m_mesh);
		}
	}

}
