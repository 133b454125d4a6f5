package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. AppView.surfaceChanged sets m_width and m_height; GL draws and swaps, so
 * flushGraphics has nothing left to do.
 */
public class GameCanvas {
	public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

	public int m_width, m_height;
	Graphics m_graphics = new Graphics();

	protected GameCanvas(boolean suppressKeyEvents) {
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	protected Graphics getGraphics() {
		return m_graphics;
	}

	public void flushGraphics() {
	}

	public void setFullScreenMode(boolean mode) {
	}

	/**
	 * The game action of a device key code: -1 to -5 are up, down, left, right and fire; any
	 * other key has none (0).
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case -1:
			return UP;
		case -2:
			return DOWN;
		case -3:
			return LEFT;
		case -4:
			return RIGHT;
		case -5:
			return FIRE;
		}
		return 0;
	}
}
