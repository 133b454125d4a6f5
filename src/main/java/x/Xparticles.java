package x;

import altaria.microedition.m3g.Appearance;

public class Xparticles extends Xquads
{
	/**
	 * Each particle holds its position, then its velocity, P_N ints apart.
	 */
	final static int P_X = 0;
	final static int P_Y = 1;
	final static int P_Z = 2;
	final static int P_DX = 3;
	final static int P_DY = 4;
	final static int P_DZ = 5;
	final static int P_N = 6;

	int m_x, m_y, m_z;              // current site

	float m_scale;
	int m_radius;           // image radius
	int m_velz;             // z velocity

	public int m_i;
	public int m_n;
	int[] m_xyz;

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

	public void set(int i, int x, int y, int z, int dx, int dy, int dz)
	{
		i *= P_N;

		int[] a = m_xyz;

		a[i + P_X] = x;
		a[i + P_Y] = y;
		a[i + P_Z] = z;

		a[i + P_DX] = dx;
		a[i + P_DY] = dy;
		a[i + P_DZ] = dz;
	}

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

		// As in XparticleColumn, old-minus-new deltas keep particles in place while the mesh
		// moves, and an m_z of 0 skips the shift.
		int di = m_x - i0;
		int dj = m_y - j0;
		int dk = m_z - k0;

		if (m_z == 0) {
			di = 0;
			dj = 0;
			dk = 0;
		}

		m_x = i0;
		m_y = j0;
		m_z = k0;

		m_mesh.setTranslation(x, y, z);

		updateI(tsec, di, dj, dk);
	}

	void updateI(float tsec, int di, int dj, int dk)
	{
		int sbits = m_sbits;

		int g = m_radius;
		int dx = (int)(m_camCos * g);
		int dy = (int)(m_camSin * g);

		short[] s = m_vertex;
		int[] c = m_xyz;

		// tsec becomes 16.16 fixed point. Adding mul(z, m_velz) to each P_DZ every frame makes
		// m_velz act as a z acceleration.
		int z = (int)(tsec * I);

		z = mul(z, m_velz);

		int ci = (m_n - 1) * P_N;

		int si = 0;

		for (; ci >= 0; ci -= P_N) {
			int dz = c[ci + P_DZ] + z;

			int z2 = c[ci + P_Z] + mul((int)(tsec * I), dz) + dk;
			// Particles below -100 in z stop updating. Their state is not written back, and their
			// four vertices keep the values last written, which is zero if they were never drawn.
			if (z2 < -100*I) {
				si += 2*2*3;
				continue;
			}

			c[ci + P_DZ] = dz;

			// The product is formed in 32 bits before the shift, so P_DX times tsec*I must stay
			// below 2^31. For example, 16384 (0.25) at tsec 0.5 gives 2^29, which shifts to 8192
			// (0.125).
			int x = c[ci + P_X] + ((c[ci + P_DX] * (int)(tsec * I)) >> 16) + di;
			int y = c[ci + P_Y] + ((c[ci + P_DY] * (int)(tsec * I)) >> 16) + dj;

			c[ci + P_X] = x;                // set back
			c[ci + P_Y] = y;
			c[ci + P_Z] = z2;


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

	public Xparticles(int n, Appearance a, int sbits, int r, int velz)
	{
		xQuadsInit(n, a, null);

		m_n = n;
		m_radius = r;
		m_sbits = sbits;

		m_scale = (1<<sbits) / 65536f;

		m_xyz = new int[n * P_N];

		m_velz = velz;
		initTex();
	}
}
