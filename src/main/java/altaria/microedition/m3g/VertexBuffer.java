/*
 * Holds a mesh's position, normal, color and texture-coordinate arrays, the scale and bias for
 * positions and texture coordinates, and a default color as four floats from 0 to 1. The setters
 * only store the references they are given, and dupe builds a new buffer that shares the same
 * arrays and bias arrays. shortToFloat folds scale and bias into a float copy of short positions.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;

public class VertexBuffer extends Object3D {
	public VertexArray m_verts;
	public float m_vscale;
	public float[] m_vbias;
	VertexArray m_normals;
	VertexArray m_colors;
	VertexArray m_tcoords;
	float m_tscale;
	float[] m_tbias;

	public VertexBuffer dupe() {
		VertexBuffer copy = new VertexBuffer();
		copy.m_colors = m_colors;
		copy.m_normals = m_normals;
		copy.m_tcoords = m_tcoords;
		copy.m_tscale = m_tscale;
		copy.m_tbias = m_tbias;
		copy.m_verts = m_verts;
		copy.m_vscale = m_vscale;
		copy.m_vbias = m_vbias;
		return copy;
	}

	public VertexArray getNormals() {
		return m_normals;
	}

	public VertexArray getPositions(float[] scaleBias) {
		return m_verts;
	}

	float m_a = 1, m_r = 1, m_g = 1, m_b = 1;

	public void setDefaultColor(int argb) {
		// Each byte is divided by 255, e.g. argb 0x80FF0000 gives a ≈ 0.502, r = 1, g = 0 and b =
		// 0.
		m_a = ((argb >> 24) & 255) / 255f;
		m_r = ((argb >> 16) & 255) / 255f;
		m_g = ((argb >> 8) & 255) / 255f;
		m_b = ((argb >> 0) & 255) / 255f;
	}

	public void setColors(VertexArray colors) {
		m_colors = colors;
	}

	public void setNormals(VertexArray normals) {
		m_normals = normals;
	}

	public void setPositions(VertexArray verts, float scale, float[] bias) {
		m_verts = verts;
		m_vscale = scale;
		m_vbias = bias;
	}

	public void setTexCoords(int unit, VertexArray texCoords, float scale,
			float[] bias) {
		m_tcoords = texCoords;
		m_tscale = scale;
		m_tbias = bias;
	}

	public void shortToFloat() {
		VertexArray va = m_verts;
		float[] b = m_vbias;
		float s = m_vscale;
		short[] d = va.m_short;
		int n = d.length;
		float[] ff = new float[n];
		// Positions are read as x,y,z triples, so the short array length must be a multiple of 3
		// and the bias must hold three values; each component becomes bias + value × scale, e.g.
		// bias 1, scale 0.5 and value 4 give 3.
		for (int i = 0; i < n; i += 3) {
			ff[i] = b[0] + d[i] * s;
			ff[i + 1] = b[1] + d[i + 1] * s;
			ff[i + 2] = b[2] + d[i + 2] * s;
		}
		va.m_float = FloatBuffer.wrap(ff);
		// Scale and bias now live inside the float data, so they are reset to keep them from being
		// applied a second time.
		m_vscale = 1;
		m_vbias = null;

	}
}
