package altaria.microedition.m3g;

/**
 * Translation T, orientation R (a unit quaternion), scale S and the general matrix M (m_tr), which
 * compose to T·R·S·M.
 */
public class Transformable extends Object3D {
	float m_tx, m_ty, m_tz;
	float m_sx = 1, m_sy = 1, m_sz = 1;
	float m_qx, m_qy, m_qz, m_qw = 1;
	Transform m_tr;

	public void setTranslation(float tx, float ty, float tz) {
		m_tx = tx;
		m_ty = ty;
		m_tz = tz;
	}

	public void setScale(float sx, float sy, float sz) {
		m_sx = sx;
		m_sy = sy;
		m_sz = sz;
	}

	/**
	 * angle in degrees about the axis (ax, ay, az); a zero angle or axis is no rotation.
	 */
	public void setOrientation(float angle, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax*ax + ay*ay + az*az);
		if (angle == 0 || len == 0) {
			setOrientationQuat(0, 0, 0, 1);
			return;
		}
		double half = angle * Math.PI / 360;
		float s = (float) Math.sin(half) / len;
		setOrientationQuat(ax*s, ay*s, az*s, (float) Math.cos(half));
	}

	/**
	 * Quaternion in the order of M3G orientation keyframes (x, y, z, w); it is normalised, as
	 * interpolated keys are not unit length.
	 */
	void setOrientationQuat(float qx, float qy, float qz, float qw) {
		float len = (float) Math.sqrt(qx*qx + qy*qy + qz*qz + qw*qw);
		if (len == 0) {
			qw = len = 1;
		}
		m_qx = qx / len;
		m_qy = qy / len;
		m_qz = qz / len;
		m_qw = qw / len;
	}

	/**
	 * Copies the matrix, so later changes to transform do not show here.
	 */
	public void setTransform(Transform transform) {
		if (transform == null) {
			m_tr = null;
			return;
		}
		if (m_tr == null)
			m_tr = new Transform();
		m_tr.set(transform);
	}

	public void getTransform(Transform transform) {
		if (m_tr == null)
			transform.setIdentity();
		else
			transform.set(m_tr);
	}

	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		catCompositeTransform(transform);
	}

	/**
	 * t becomes t·T·R·S·M.
	 */
	void catCompositeTransform(Transform t) {
		t.postTranslate(m_tx, m_ty, m_tz);
		float x = m_qx, y = m_qy, z = m_qz, w = m_qw;
		if (w != 1) {
			Transform r = new Transform();
			float[] a = r.m;
			a[0] = 1 - 2*(y*y + z*z); a[1] = 2*(x*y - z*w); a[2] = 2*(x*z + y*w);
			a[4] = 2*(x*y + z*w); a[5] = 1 - 2*(x*x + z*z); a[6] = 2*(y*z - x*w);
			a[8] = 2*(x*z - y*w); a[9] = 2*(y*z + x*w); a[10] = 1 - 2*(x*x + y*y);
			t.postMultiply(r);
		}
		t.postScale(m_sx, m_sy, m_sz);
		if (m_tr != null)
			t.postMultiply(m_tr);
	}
}
