package altaria.microedition.m3g;

import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * A Mesh whose vertices follow the bones of m_skeleton. Each vertex's bind-pose position goes
 * through the weighted matrices of its bones into the float positions that AppView draws.
 */
public class SkinnedMesh extends Mesh {
	Group m_skeleton;

	Node[] m_bone = new Node[0];
	int[] m_weight, m_first, m_count;
	float[] m_bind;

	void addTransform(Node bone, int weight, int firstVertex, int vertexCount) {
		int n = m_bone.length;
		m_bone = Arrays.copyOf(m_bone, n + 1);
		m_weight = grow(m_weight, n, weight);
		m_first = grow(m_first, n, firstVertex);
		m_count = grow(m_count, n, vertexCount);
		m_bone[n] = bone;
	}

	private static int[] grow(int[] a, int n, int v) {
		a = a == null ? new int[1] : Arrays.copyOf(a, n + 1);
		a[n] = v;
		return a;
	}

	/**
	 * Animates the mesh and its skeleton and skins it, so the new pose shows at the next frame.
	 */
	@Override
	public void animate(int time) {
		super.animate(time);
		m_skeleton.animate(time);
		bones();
	}

	/**
	 * Poses the skeleton (bone matrices times their bind-pose inverses) and skins the mesh.
	 */
	public void bones() {
		VertexArray va = m_vb.m_verts;
		if (m_bind == null) {
			if (va.m_float == null)
				m_vb.shortToFloat();
			m_bind = va.m_float.array().clone();
		}
		Group g = m_skeleton;
		g.bonify(g.cat(null));

		float[] p = m_bind, out = new float[p.length], sum = new float[p.length / 3];
		float[] v = new float[4];
		for (int b = 0; b < m_bone.length; b++) {
			Transform t = m_bone[b].m_t;
			float w = m_weight[b];
			for (int i = m_first[b], end = i + m_count[b]; i < end; i++) {
				int j = i * 3;
				v[0] = p[j]; v[1] = p[j + 1]; v[2] = p[j + 2]; v[3] = 1;
				t.transform(v);
				out[j] += w * v[0];
				out[j + 1] += w * v[1];
				out[j + 2] += w * v[2];
				sum[i] += w;
			}
		}
		for (int i = 0, j = 0; i < sum.length; i++, j += 3) {
			float w = sum[i];
			if (w == 0) {
				out[j] = p[j]; out[j + 1] = p[j + 1]; out[j + 2] = p[j + 2];
			} else {
				out[j] /= w; out[j + 1] /= w; out[j + 2] /= w;
			}
		}
		va.m_float = FloatBuffer.wrap(out);
		va.m_update = true;
	}
}
