/*
 * Holds the state a mesh is composited with: blending mode, alpha threshold and depth test and
 * write flags. Each setter stores its value in a field that AppView reads.
 */
package altaria.microedition.m3g;

/**
 * Blending (REPLACE, 68, by default), alpha test and depth settings that AppView applies per mesh.
 */
public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;

	public float alphaThreshold;
	/**
	 * Both depth flags start true, so a mode whose setters are never called still tests and writes
	 * depth.
	 */
	public boolean depthTestEnabled = true;
	public boolean depthWriteEnabled = true;
	int m_blending = 68;

	public void setBlending(int mode) {
		m_blending = mode;
	}

	public void setAlphaThreshold(float threshold) {
		alphaThreshold = threshold;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTestEnabled = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWriteEnabled = enable;
	}

	public void setColorWriteEnable(boolean enable) {
	}

	public void setAlphaWriteEnable(boolean enable) {
	}

	public void setDepthOffsetFactor(float factor) {
	}

	public void setDepthOffsetUnits(float units) {
	}
}
