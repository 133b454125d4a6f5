package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Vertex data of 1-byte (m_byte) or 2-byte (m_short, wrapped by m_sb for upload) components;
 * m_float holds positions baked to floats. Every change sets m_update for AppView.
 */
public class VertexArray extends Object3D {
	public byte[] m_byte;
	public short[] m_short;
	public FloatBuffer m_float;
	ShortBuffer m_sb;
	int m_components;

	VertexArray() {
	}

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		create(numVertices, numComponents, componentSize);
	}

	void create(int numVertices, int numComponents, int componentSize) {
		m_components = numComponents;
		if (componentSize == 1) {
			m_byte = new byte[numVertices * numComponents];
		} else {
			m_short = new short[numVertices * numComponents];
			m_sb = ShortBuffer.wrap(m_short);
		}
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, m_byte, firstVertex * m_components, numVertices * m_components);
		m_update = true;
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, m_short, firstVertex * m_components, numVertices * m_components);
		m_update = true;
	}
}
