/*
 * One tile of 150×150 signed 16-bit elevations, chained into a list through m_next. loadRes stores
 * the tile's grid indices and its lowest longitude and latitude in D units. It then loads the
 * resource named 'a' + four-digit y + '_' + four-digit x. A missing resource leaves a flat tile of
 * zeros.
 */
package terrain;

import java.io.IOException;
import java.io.InputStream;

public class Tdem extends T {

	static final int DIMB = 150;

	Tdem m_next;

	int m_lon;
	int m_lat;
	int m_x;
	int m_y;
	short[] m_elev = new short[DIMB * DIMB];

	StringBuffer m_sb = new StringBuffer();

	/**
	 * Writes i as four decimal digits, e.g. 42 gives 0042.
	 */
	void append4(int i) {
		m_sb.append(i / 1000);
		m_sb.append((i / 100) % 10);
		m_sb.append((i / 10) % 10);
		m_sb.append(i % 10);
	}

	int getHeight(int x, int y) {
		if (x >= DIMB || y < 0 || y >= DIMB)
			xTrace("Tdem getHeight range error");
		// Rows are stored top-down, so y counts up from the last row; the sample is shifted left
		// 16 bits.
		return m_elev[x + (DIMB - 1 - y) * DIMB] << 16;
	}

	void load(InputStream is) {
		try {
			if (is == null) {
				short[] d = m_elev;
				for (int i = 0; i < DIMB * DIMB; i++)
					d[i] = 0;
				return;
			}
			byte[] b = new byte[ DIMB * 2 ];
			int k = 0;
			for (int i = 0; i < DIMB; i++) {
				xReadFully(is, b, 0, b.length);
				// little-endian 16-bit elevations, one row per read
				for (int j = 0, l = 0; j < DIMB; j++) {
					m_elev[k++] = (short) ((b[l++] & 0xff) + (b[l++] << 8));
				}
			}
			is.close();
		} catch (IOException ioe) {
		}
	}

	void loadRes(int x, int y) {
		m_x = x;
		m_y = y;
		// Subtracting 180 and 90 degrees turns tile indices back into signed longitude and
		// latitude.
		m_lon = x * Theight.DEMSIZEDEG - D * 180;
		m_lat = y * Theight.DEMSIZEDEG - D * 90;
		StringBuffer sb = m_sb;

		sb.setLength(0);
		sb.append('a');
		append4(y);
		sb.append('_');
		append4(x);
		InputStream is = xResOpen(sb);
		load(is);
	}

	Tdem() {
	}
}
