package javax.microedition.lcdui;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the screen a MIDlet shows; on Android the AppView surface draws it.
 */
public class Display {
	static Display m_display;
	GameCanvas m_current;

	public static Display getDisplay(MIDlet midlet) {
		if (m_display == null)
			m_display = new Display();
		return m_display;
	}

	public void setCurrent(GameCanvas current) {
		m_current = current;
	}
}
