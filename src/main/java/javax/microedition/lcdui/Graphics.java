package javax.microedition.lcdui;

/**
 * The 2D target that Graphics3D.bindTarget takes. On Android GL draws the whole screen, so it
 * keeps the colour and paints nothing of its own.
 */
public class Graphics {
	int m_color;

	public void setColor(int rgb) {
		m_color = rgb;
	}

	public void fillRect(int x, int y, int width, int height) {
	}
}
