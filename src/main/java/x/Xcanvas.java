/*
 * Hosts the application on a MIDP GameCanvas. The constructor creates the App, links it back to
 * this canvas, records the screen size, chooses full-screen mode, records the M3G version and sets
 * up the event queue. Key and pointer callbacks turn device input into Xevent entries, with
 * coordinates made relative to the screen origin. Hide and show notifications pause and resume the
 * app and its sound, and size changes raise the app's resize flag.
 */
package x;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public class Xcanvas extends GameCanvas {
public MIDlet m_midlet;
public Xapp m_app;
public int m_width1, m_height1;
String m_platform, m_debug;
int m_dragx, m_dragy;
boolean m_nokia, m_pauseSound;

public Graphics getGraphics() {
    return super.getGraphics();
}

public int getHeight() {
    return super.getHeight();
}

public int getWidth() {
    return super.getWidth();
}

protected void hideNotify() {
    pause(true);
}

/**
 * Negative codes are device keys translated by getGameAction. On Nokia, -10 and -12 return 0,
 * which callers drop. Unmapped ones become KEY_B, and FIRE becomes KEY_A. Positive codes such as
 * digits pass through unchanged.
 */
private final int keyMap(int key) {
    if (key < 0) {
        if (m_nokia
                && (key == -10
                || key == -12)) {
            return 0;
        }
        try {
            key = getGameAction(key);
        } catch (Exception e) {
        }
        if (key <= 0) {
            return X.KEY_B;
        }
    }
    switch (key) {
        case UP:
            return X.KEY_UP;
        case LEFT:
            return X.KEY_LEFT;
        case RIGHT:
            return X.KEY_RIGHT;
        case DOWN:
            return X.KEY_DOWN;
        case FIRE:
            return X.KEY_A;
    }
    return key;
}

protected void keyPressed(int keyCode) {
    int key = keyMap(keyCode);
    if (key != 0) {
        Xevent.xEventAdd(key, true, 0, 0, 0, 0);
    }
}

protected void keyReleased(int keyCode) {
    int key = keyMap(keyCode);
    if (key != 0) {
        Xevent.xEventAdd(key, false, 0, 0, 0, 0);
    }
}

/**
 * Pausing stops all sounds and forces sound off, saving the previous setting. Resuming restores
 * that setting and rebuilds the event queue, dropping input queued while hidden. A call that
 * changes nothing, or any call after a stop, is ignored.
 */
public void pause(boolean b) {
    if (b != m_app.m_pause // avoid re-entrance in ME emulator
            && !m_app.m_stop) {
        if (b) {
            Xsound.stopAll();
            m_pauseSound = X.xSoundOff;
            X.xSoundOff = true;
        } else {
            Xevent.init();
            X.xSoundOff = m_pauseSound;
        }
        m_app.m_pause = b;
    }
}

protected void pointerDragged(int x, int y) {
    // dx and dy are the previous point minus the current one, so moving the pointer up gives a
    // positive dy.
    Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, m_dragx - x, m_dragy - y);
    m_dragx = x;
    m_dragy = y;
    try {
        Thread.sleep(16); // throttle drag events
    } catch (InterruptedException e) {
    }
}

protected void pointerPressed(int x, int y) {
    m_dragx = x;
    m_dragy = y;
    Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, 0, 0);
}

protected void pointerReleased(int x, int y) {
    Xevent.xEventAdd(X.KEY_TOUCH, false, x, y, 0, 0);
}

protected void showNotify() {
    pause(false);
}

public void sizeChanged(int w, int h) {
    if (m_app != null) {
        // The flag is raised only when the size differs from the recorded screen size.
        if (w != X.xScreenWidth || h != X.xScreenHeight) {
            m_app.m_sizeChanged = true;
        }
    }
}

public Xcanvas() {
    super(false);
}

public Xcanvas(MIDlet midlet) {
    super(false);
    m_midlet = midlet;
    m_app = new App();
    m_app.m_canvas = this;
    X.xScreenWidth = getWidth();
    X.xScreenHeight = getHeight();
    m_platform = System.getProperty("microedition.platform");
    if (m_platform == null) {
        m_platform = "";
    } else {
        m_nokia = m_platform.startsWith("Nokia");
    }
    // Full-screen mode is skipped only on platforms whose name starts with that prefix.
    if (!m_platform.startsWith("SonyEricssonP9")) {
        setFullScreenMode(true);
    }
    String version = System.getProperty("microedition.m3g.version");
    // Version 1.0 is stored as 100 and any other reported version as 101. If the property is
    // absent the value stays 0.
    if (version != null) {
        if (version.equals("1.0")) {
            m_app.m_m3gVersion = 100;
        } else {
            m_app.m_m3gVersion = 101;
        }
    }
    Xevent.init();
    X.xTouch = true;
}
}
