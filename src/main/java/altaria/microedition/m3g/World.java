/*
 * Scene-graph group that also stores a background and an active camera through plain getter and
 * setter pairs.
 */
package altaria.microedition.m3g;

public class World extends Group {
	Background m_background;
	Camera m_camera;

	public Camera getActiveCamera() {
		return this.m_camera;
	}

	public Background getBackground() {
		return this.m_background;
	}

	public void setBackground(Background background) {
		this.m_background = background;
	}

	public void setActiveCamera(Camera camera) {
		this.m_camera = camera;
	}
}
