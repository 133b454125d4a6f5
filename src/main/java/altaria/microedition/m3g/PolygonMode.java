package altaria.microedition.m3g;

/**
 * Culling (back, 160, by default) and shading (smooth, 165, by default), as AppView applies them.
 */
public class PolygonMode extends Object3D {
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;

	int m_culling = 160;
	int m_shading = 165;

	public void setCulling(int mode) {
		m_culling = mode;
	}

	public void setShading(int mode) {
		m_shading = mode;
	}

	public void setWinding(int mode) {
	}

	public void setTwoSidedLightingEnable(boolean enable) {
	}

	public void setLocalCameraLightingEnable(boolean enable) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
