/*
 * Turns fixed-point x/y offsets from an origin latitude and longitude into heights from cached
 * elevation tiles. init sets the origin, an x-to-longitude factor scaled by the cosine of the
 * latitude, and the height scale. getHeightLonLat finds or loads the tile that holds a point and
 * stores it in m_dem, which getHeight4 and getHeightI then read. It blends a 4×4 sample block with
 * cubic curves, first along x for each row, then along y.
 */
package terrain;

public class Theight extends T {

	static final long D360 = 61847529062400L;
	static final int ECMLON = 40075020;
	static final int ECMLAT = 40007860;
	static final int DEMLEVEL = 8;
	static final int PIXPERDEG = 3145728;
	static final int DEMSIZEDEG = 204800;
	static final long MFTOLAT = 1545884L;
	static final long MFTOLON = 1543293L;
	static final int DEMDIM = 150;

	Tdem m_dems;
	Tdem m_dem;

	int m_lon0;
	int m_lat0;

	int m_yToLat;
	long m_xToLon;

	int m_zscale;

	int getHeight(int x, int y) {
		// The factors are 32.32 multipliers whose products keep their high 32 bits; x uses the
		// latitude-corrected factor and y a constant one.
		return getHeightLonLat(m_lon0 + (int) ((m_xToLon * x) >> 32),
				m_lat0 + (int) ((MFTOLAT * y) >> 32));
	}

	final int getHeight4(int fx, int x, int y) {
		short[] de = m_dem.m_elev;
		// Rows outside the tile are clamped to the edge row, and at the left or right edge a
		// missing neighbour repeats the nearest sample.
		if (y < 0)
			y = 0;
		else if (y >= DEMDIM)
			y = DEMDIM - 1;
		int idy = (DEMDIM - 1 - y) * DEMDIM + x;
		int zs = m_zscale;
		int z1 = de[idy] * zs;
		int z0, z2, z3;
		if (x <= 0)
			z0 = z1;
		else
			z0 = de[idy - 1] * zs;
		if (x >= DEMDIM - 1)
			z2 = z1;
		else
			z2 = de[idy + 1] * zs;
		if (x >= DEMDIM - 2)
			z3 = z2;
		else
			z3 = de[idy + 2] * zs;
		return getHeightHermite4(fx, z0, z1, z2, z3);
	}

	int getHeightI(int x, int y) {
		if (x < 0)
			x = 0;
		else if (x >= DEMDIM)
			x = DEMDIM - 1;
		if (y < 0)
			y = 0;
		else if (y >= DEMDIM)
			y = DEMDIM - 1;

		short[] de = m_dem.m_elev;

		int idy = (DEMDIM - 1 - y) * DEMDIM + x;
		int zs = m_zscale;
		return de[idy] * zs;
	}

	int getHeightLonLat(int x, int y) {
		int ix, iy;
		// Shifting by 180 and 90 degrees makes the values non-negative, so integer division yields
		// tile indices.
		ix = x + D * 180;
		ix = ix / DEMSIZEDEG;
		iy = y + D * 90;
		iy = iy / DEMSIZEDEG;
		Tdem d = m_dems;
		while (d != null) {
			if (d.m_x == ix &&
					d.m_y == iy)
				break;
			d = d.m_next;
		}
		if (d == null) {
			d = new Tdem();
			d.loadRes(ix, iy);
			d.m_next = m_dems;
			m_dems = d;
		}
		m_dem = d;
		x -= d.m_lon;
		y -= d.m_lat;
		x = mul(x, PIXPERDEG);
		y = mul(y, PIXPERDEG);
		// The high bits give the sample index and the low 16 bits the fraction passed to the
		// interpolation.
		ix = x >> 16;
		iy = y >> 16;
		// interpolate along y over four rows, each interpolated along x
		return getHeightHermite4(y & 0xffff,
				getHeight4(x & 0xffff, ix, iy - 1),
				getHeight4(x & 0xffff, ix, iy),
				getHeight4(x & 0xffff, ix, iy + 1),
				getHeight4(x & 0xffff, ix, iy + 2));
	}

	public void init(float lat, float lon, float maxheight) {
		m_lon0 = (int) (lon * D);
		m_lat0 = (int) (lat * D);
		m_xToLon = (long) (MFTOLON * Math
				.cos(lat * Math.PI / 180.0));
		m_zscale = xF2x(maxheight);
	}

	public void print(float a, float b, float c) {
	}

	/**
	 * interpolates position from four equidistant values
	 */
	private final static int getHeightHermite4(int p, int p0, int p1, int p2,
			int p3) {
		// Cubic Hermite curve in fixed point with tangents of half the neighbour differences; p is
		// the 16-bit fraction from p1 to p2, so p = 0 returns p1 and p = 65536 returns p2.
		long p9 = p;
		int a = (p2 - p0) >> 1;
		int b = p1 - p2;
		int c = a + b;
		int d = (p3 - p1) >> 1;
		int e = b + c + d;
		return (int) (((((e * p9 >> 16) - (c + e)) * p9 >> 16) + a) * p9 >> 16) + p1;
	}
}
