package altaria.microedition.m3g;

/**
 * One strip is kept as a strip. Several strips become a triangle list, every other triangle turned
 * so the winding holds, so that they are not drawn joined.
 */
public class TriangleStripArray extends IndexBuffer {

	TriangleStripArray() {
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		create((short) 0, indices, stripLengths);
	}

	/**
	 * Without explicit indices the strips run on from firstIndex.
	 */
	void create(short firstIndex, int[] indices, int[] stripLengths) {
		int n = 0, tris = 0;
		for (int len : stripLengths) {
			n += len;
			tris += len > 2 ? len - 2 : 0;
		}
		int[] ix = indices;
		if (ix == null) {
			ix = new int[n];
			for (int i = 0; i < n; i++)
				ix[i] = firstIndex + i;
		}
		short[] s;
		if (stripLengths.length == 1) {
			s = new short[n];
			for (int i = 0; i < n; i++)
				s[i] = (short) ix[i];
		} else {
			s = new short[tris * 3];
			int k = 0, first = 0;
			for (int len : stripLengths) {
				for (int j = 0; j + 2 < len; j++) {
					int a = first + j;
					s[k++] = (short) ix[(j & 1) == 0 ? a : a + 1];
					s[k++] = (short) ix[(j & 1) == 0 ? a + 1 : a];
					s[k++] = (short) ix[a + 2];
				}
				first += len;
			}
			m_triangles = true;
		}
		m_short = s;
		m_update = true;
	}
}
