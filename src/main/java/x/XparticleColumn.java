package x;

import altaria.microedition.m3g.Appearance;

/*
 * XparticleColumn is a Xquads programmed to scroll in the Z axis.
 */
public class XparticleColumn extends Xquads
{
	static final int P_X = 0;
	static final int P_Y = 1;
	static final int P_Z = 2;
	static final int P_N = 3;

	int[] m_xyz;

	int m_radius;           // image radius
	int m_dz;               // column z speed
	public int m_x, m_y, m_z;

	float m_scale;

	int m_n;
	int m_radiusxy;
	int m_heightz;

	void initRan(int dz)
	{
		m_dz = dz;

		int[] c = m_xyz;

		// Particles sit P_N ints apart. Each starts inside the square of half-width m_radiusxy,
		// between 0 and m_heightz in z.
		for (int i = (m_n - 1) * P_N; i >= 0; i -= P_N) {
			c[i + P_X] = xRanRange(-m_radiusxy, m_radiusxy);
			c[i + P_Y] = xRanRange(-m_radiusxy, m_radiusxy);
			c[i + P_Z] = xRanRange(0, m_heightz);
		}
	}

	void initTex()
	{
		short[] t = m_texturec;

		int i = 0;

		for (int n = m_n; n-- > 0; ) {
			t[i++] = 0;     t[i++] = 0;             // a, b
			t[i++] = 0;     t[i++] = 1;             // c, d
			t[i++] = 1;     t[i++] = 0;             // e, f
			t[i++] = 1;     t[i++] = 1;             // g, h
		}

		m_texCoords.set(0, m_vertexn, m_texturec);
		m_vb.setTexCoords(0, m_texCoords, 1, null);
	}


	// peek and poke

	public void reset() { m_z = 0; }

	// runtime

	@Override
	public void update(float tsec)
	{
		updateI(tsec, 0, 0, 0);
	}

	public void update(float tsec, float x, float y, float z)
	{
		int i0 = xF2x(x);
		int j0 = xF2x(y);
		int k0 = xF2x(z);

		// Deltas are old origin minus new, so shifting the particles by them cancels the mesh
		// translation and they keep their world place.
		int di = m_x - i0;
		int dj = m_y - j0;
		int dk = m_z - k0;

		// m_z is 0 after reset(), when there is no previous origin, so no shift is applied. A z
		// that converts to 0 also skips the next shift.
		if (m_z == 0) {
			di = 0;
			dj = 0;
			dk = 0;
		}

		m_x = i0;
		m_y = j0;
		m_z = k0;

		setXyz(x, y, z);
		updateI(tsec, di, dj, dk);
	}

	void updateI(float tsec, int di, int dj, int dk)
	{
		int sbits = m_sbits;

		int g = m_radius;
		// Each quad spans (x-dx, y-dy) to (x+dx, y+dy), turned by the camera angle, and is 2g tall
		// in z.
		int dx = (int)(m_camCos * g);
		int dy = (int)(m_camSin * g);

		short[] s = m_vertex;
		int[] c = m_xyz;

		int radiusxy = m_radiusxy;

		int heightz = m_heightz;

		int h = mul(xF2x(tsec), m_dz);

		int si = 0;
		int ci = (m_n - 1) * P_N;

		for (; ci >= 0; ci -= P_N) {
			int x = c[ci + P_X] + di;
			int y = c[ci + P_Y] + dj;
			int z2 = c[ci + P_Z] + dk + h;

			// a particle that leaves the column wraps around and is hidden for this frame
			boolean visible = false;

			// Only one axis is corrected per frame; any other axis still out of range is fixed on
			// later frames while the particle stays hidden. For radiusxy 100, an x of -105 becomes
			// 95.
			if (x < -radiusxy) {
				x += radiusxy<<1;
			} else if (x > radiusxy) {
				x -= radiusxy<<1;
			} else if (y < -radiusxy) {
				y += radiusxy<<1;
			} else if (y > radiusxy) {
				y -= radiusxy<<1;
			} else if (z2 < 0) {
				z2 += heightz;
			} else if (z2 > heightz) {
				z2 -= heightz;
			} else {
				visible = true;
			}

			c[ci + P_X] = x;
			c[ci + P_Y] = y;
			c[ci + P_Z] = z2;

			// invisible
			if (!visible) {
				// Zeroing all 12 shorts collapses the four vertices to one point, so the quad
				// draws nothing.
				for (int i = 3*2*2; i-- > 0; s[si++] = 0);
				continue;
			}

			short ux = (short)((x-dx)>>sbits);
			short uy = (short)((y-dy)>>sbits);
			short uz1 = (short)(((z2+g))>>sbits);
			short uz2 = (short)(((z2-g))>>sbits);

			s[si++] = ux;     s[si++] = uy;     s[si++] = uz1;             // a, b, c
			s[si++] = ux;     s[si++] = uy;     s[si++] = uz2;             // d, e, f

			ux = (short)((x+dx)>>sbits);
			uy = (short)((y+dy)>>sbits);

			s[si++] = ux;     s[si++] = uy;     s[si++] = uz1;             // g, h, i
			s[si++] = ux;     s[si++] = uy;     s[si++] = uz2;             // j, k, l
		}

		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, m_scale, null);
		m_mesh.setRenderingEnable(true);
	}

	// constructor/init

	public XparticleColumn(int n, Appearance a, int sbits, int r, int radiusxy, int heightz, int dz)
	{
		xQuadsInit(n, a, null);

		m_n = n;
		m_radius = r;
		m_sbits = sbits;

		// Vertices are 16.16 values shifted by sbits to fit a short, and this scale undoes the
		// shift. For sbits 8, 65536 becomes 256, and 256 times 1/256 gives 1.0.
		m_scale = (1<<sbits) / 65536f;

		m_xyz = new int[n * P_N];

		m_radiusxy = radiusxy;
		m_heightz = heightz;

		initRan(dz);
		initTex();
	}
}
