package javax.microedition.media;

import x.X;

public class Manager {
	/**
	 * The device makes the player from the resource name; null when it has no such sound. The
	 * content type is the device's to tell from the resource.
	 */
	public static Player createPlayer(String name, String type) {
		return X.m_sys.xAudioCreate(name);
	}
}
