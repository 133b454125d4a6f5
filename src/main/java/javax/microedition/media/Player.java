package javax.microedition.media;

import x.X;

/**
 * A sound on the device: m_object is the device's own player (a MediaPlayer on Android), which
 * X.m_sys starts, stops and releases. The device reports the end of a sound to the Xsound that
 * owns the player, so no listener is kept here.
 */
public class Player {
	public Object m_object;

	public Player() {
	}

	public void start() {
		X.m_sys.xAudioStart(this);
	}

	public void stop() {
		X.m_sys.xAudioStop(this);
	}

	public void close() {
		X.m_sys.xAudioClose(this);
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}
