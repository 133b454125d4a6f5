/*
 * Keeps one 4x4 matrix and changes it in place. Each post operation multiplies a translation,
 * rotation, scale or other matrix on the right, so the last one applied acts first on a point.
 * transform then applies the result to vectors. invert and mul build their result in the shared
 * scratch array and copy it back, so m is never overwritten while it is still being read.
 */
package altaria.microedition.m3g;

/**
 * 4x4 matrix of 16 floats in row-major order, m[row*4+col], applied to column vectors: a point p
 * becomes M·p, and postMultiply(T) makes this M·T.
 */
public class Transform {
	public float[] m = new float[16];
	/**
	 * Scratch space for invert and mul. The result is built here while m is still read, then
	 * copied over m.
	 */
	private final float[] m_tmp = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		float[] a = m;
		// Indices 0, 5, 10 and 15 are the diagonal (i % 5 == 0), so only those become 1.
		for (int i = 0; i < 16; i++)
			a[i] = (i % 5) == 0 ? 1 : 0;
	}

	public void set(float[] matrix) {
		// Copies 16 floats, so later changes to the caller's array do not reach m. matrix needs at
		// least 16 entries.
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void set(Transform transform) {
		set(transform.m);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/**
	 * General inverse by cofactors; a singular matrix throws ArithmeticException.
	 */
	public void invert() {
		float[] a = m, r = m_tmp;
		// Each r[i] is the cofactor of a at the transposed position, so r ends up as the adjugate
		// of a.
		r[0] = a[5]*a[10]*a[15] - a[5]*a[11]*a[14] - a[9]*a[6]*a[15] + a[9]*a[7]*a[14] + a[13]*a[6]*a[11] - a[13]*a[7]*a[10];
		r[4] = -a[4]*a[10]*a[15] + a[4]*a[11]*a[14] + a[8]*a[6]*a[15] - a[8]*a[7]*a[14] - a[12]*a[6]*a[11] + a[12]*a[7]*a[10];
		r[8] = a[4]*a[9]*a[15] - a[4]*a[11]*a[13] - a[8]*a[5]*a[15] + a[8]*a[7]*a[13] + a[12]*a[5]*a[11] - a[12]*a[7]*a[9];
		r[12] = -a[4]*a[9]*a[14] + a[4]*a[10]*a[13] + a[8]*a[5]*a[14] - a[8]*a[6]*a[13] - a[12]*a[5]*a[10] + a[12]*a[6]*a[9];
		r[1] = -a[1]*a[10]*a[15] + a[1]*a[11]*a[14] + a[9]*a[2]*a[15] - a[9]*a[3]*a[14] - a[13]*a[2]*a[11] + a[13]*a[3]*a[10];
		r[5] = a[0]*a[10]*a[15] - a[0]*a[11]*a[14] - a[8]*a[2]*a[15] + a[8]*a[3]*a[14] + a[12]*a[2]*a[11] - a[12]*a[3]*a[10];
		r[9] = -a[0]*a[9]*a[15] + a[0]*a[11]*a[13] + a[8]*a[1]*a[15] - a[8]*a[3]*a[13] - a[12]*a[1]*a[11] + a[12]*a[3]*a[9];
		r[13] = a[0]*a[9]*a[14] - a[0]*a[10]*a[13] - a[8]*a[1]*a[14] + a[8]*a[2]*a[13] + a[12]*a[1]*a[10] - a[12]*a[2]*a[9];
		r[2] = a[1]*a[6]*a[15] - a[1]*a[7]*a[14] - a[5]*a[2]*a[15] + a[5]*a[3]*a[14] + a[13]*a[2]*a[7] - a[13]*a[3]*a[6];
		r[6] = -a[0]*a[6]*a[15] + a[0]*a[7]*a[14] + a[4]*a[2]*a[15] - a[4]*a[3]*a[14] - a[12]*a[2]*a[7] + a[12]*a[3]*a[6];
		r[10] = a[0]*a[5]*a[15] - a[0]*a[7]*a[13] - a[4]*a[1]*a[15] + a[4]*a[3]*a[13] + a[12]*a[1]*a[7] - a[12]*a[3]*a[5];
		r[14] = -a[0]*a[5]*a[14] + a[0]*a[6]*a[13] + a[4]*a[1]*a[14] - a[4]*a[2]*a[13] - a[12]*a[1]*a[6] + a[12]*a[2]*a[5];
		r[3] = -a[1]*a[6]*a[11] + a[1]*a[7]*a[10] + a[5]*a[2]*a[11] - a[5]*a[3]*a[10] - a[9]*a[2]*a[7] + a[9]*a[3]*a[6];
		r[7] = a[0]*a[6]*a[11] - a[0]*a[7]*a[10] - a[4]*a[2]*a[11] + a[4]*a[3]*a[10] + a[8]*a[2]*a[7] - a[8]*a[3]*a[6];
		r[11] = -a[0]*a[5]*a[11] + a[0]*a[7]*a[9] + a[4]*a[1]*a[11] - a[4]*a[3]*a[9] - a[8]*a[1]*a[7] + a[8]*a[3]*a[5];
		r[15] = a[0]*a[5]*a[10] - a[0]*a[6]*a[9] - a[4]*a[1]*a[10] + a[4]*a[2]*a[9] + a[8]*a[1]*a[6] - a[8]*a[2]*a[5];
		// Determinant by expansion along row 0 of a, using the cofactors of that row already
		// stored in r[0], r[4], r[8] and r[12].
		float det = a[0]*r[0] + a[1]*r[4] + a[2]*r[8] + a[3]*r[12];
		// Only an exact zero is caught. A nearly singular matrix is still inverted and gets very
		// large entries.
		if (det == 0)
			throw new ArithmeticException("singular matrix");
		// m is overwritten only after the determinant check, so a throw leaves the matrix as it
		// was.
		det = 1 / det;
		for (int i = 0; i < 16; i++)
			a[i] = r[i] * det;
	}

	/**
	 * Inverse of a rotation and translation only: the rotation is transposed and the translation
	 * turned back through it.
	 */
	public void invertFast() {
		float[] a = m;
		float t;
		// Swapping these three off-diagonal pairs transposes the 3x3 block, which is its inverse
		// when the block is a pure rotation.
		t = a[1]; a[1] = a[4]; a[4] = t;
		t = a[2]; a[2] = a[8]; a[8] = t;
		t = a[6]; a[6] = a[9]; a[9] = t;
		// The old translation t. The new one is −Rᵀ·t, built from the transposed rows written just
		// above. For example, with no rotation, t = (5, −1, 2) becomes (−5, 1, −2).
		float x = a[3], y = a[7], z = a[11];
		a[3] = -(a[0]*x + a[1]*y + a[2]*z);
		a[7] = -(a[4]*x + a[5]*y + a[6]*z);
		a[11] = -(a[8]*x + a[9]*y + a[10]*z);
	}

	public void transpose() {
		float[] a = m;
		// Visits only cells above the diagonal (c > r), so each pair is swapped once and not
		// swapped back.
		for (int r = 0; r < 4; r++)
			for (int c = r + 1; c < 4; c++) {
				float t = a[r*4 + c];
				a[r*4 + c] = a[c*4 + r];
				a[c*4 + r] = t;
			}
	}

	public void postMultiply(Transform transform) {
		mul(transform.m);
	}

	public void postTranslate(float tx, float ty, float tz) {
		float[] a = m;
		// Translating on the right adds M·(tx, ty, tz, 0) to column 3. On the identity, this just
		// sets that column to (tx, ty, tz).
		for (int r = 0; r < 16; r += 4)
			a[r + 3] += a[r]*tx + a[r + 1]*ty + a[r + 2]*tz;
	}

	/**
	 * Rotates by angle degrees about the axis (ax, ay, az); a zero angle or axis does nothing.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax*ax + ay*ay + az*az);
		if (angle == 0 || len == 0)
			return;
		// The axis is normalised, so (0, 0, 2) turns exactly like (0, 0, 1).
		ax /= len; ay /= len; az /= len;
		double rad = angle * Math.PI / 180;
		// k = 1 − c weights the axis outer-product term of the axis–angle rotation matrix built
		// below.
		float c = (float) Math.cos(rad), s = (float) Math.sin(rad), k = 1 - c;
		float[] r = {
			ax*ax*k + c, ax*ay*k - az*s, ax*az*k + ay*s, 0,
			ay*ax*k + az*s, ay*ay*k + c, ay*az*k - ax*s, 0,
			az*ax*k - ay*s, az*ay*k + ax*s, az*az*k + c, 0,
			0, 0, 0, 1 };
		mul(r);
	}

	public void postScale(float sx, float sy, float sz) {
		float[] a = m;
		// Scaling on the right multiplies columns 0, 1 and 2 by sx, sy and sz, and leaves column
		// 3, the translation, unchanged.
		for (int r = 0; r < 16; r += 4) {
			a[r] *= sx;
			a[r + 1] *= sy;
			a[r + 2] *= sz;
		}
	}

	/**
	 * Transforms each 4-float vector of v in place.
	 */
	public void transform(float[] v) {
		float[] a = m;
		// A trailing group of fewer than four floats is left untouched.
		for (int i = 0; i + 3 < v.length; i += 4) {
			// All four inputs are read before any result is written, because the results go back
			// into v.
			float x = v[i], y = v[i + 1], z = v[i + 2], w = v[i + 3];
			v[i] = a[0]*x + a[1]*y + a[2]*z + a[3]*w;
			v[i + 1] = a[4]*x + a[5]*y + a[6]*z + a[7]*w;
			v[i + 2] = a[8]*x + a[9]*y + a[10]*z + a[11]*w;
			v[i + 3] = a[12]*x + a[13]*y + a[14]*z + a[15]*w;
		}
	}

	private void mul(float[] b) {
		float[] a = m, r = m_tmp;
		// r = a·b, rows of a against columns of b, so b acts on a column vector before a does.
		for (int i = 0; i < 16; i += 4)
			for (int j = 0; j < 4; j++)
				r[i + j] = a[i]*b[j] + a[i + 1]*b[4 + j] + a[i + 2]*b[8 + j] + a[i + 3]*b[12 + j];
		System.arraycopy(r, 0, a, 0, 16);
	}
}
