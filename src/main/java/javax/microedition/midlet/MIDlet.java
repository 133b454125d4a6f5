package javax.microedition.midlet;

/**
 * The application's life cycle, driven on Android by AppView: start (also on resume), pause and
 * destroy.
 */
public abstract class MIDlet {
	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);
}
