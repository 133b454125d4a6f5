package x;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Xmidlet has the basic MIDlet functions to launch the app thread and manage sounds.
 *
 * On the first start it creates the Xcanvas and starts its app thread;
 * afterwards start and pause are forwarded to the canvas pause().
 *
 * In destroyApp(), Xmidlet turns the sound off and disposes it with:
 *      xSoundOff = true;
 *      Xsound.dispose();
 * and then stops the app thread.
 *
 */
public class Xmidlet extends MIDlet
{
        public Xcanvas m_canvas;

        @Override
        public void startApp()
        {
                // startApp also runs on every resume, so a null canvas marks the first start; the
                // canvas and app thread are created only then.
                if (m_canvas == null) {
                        m_canvas = new Xcanvas(this);
                        Display.getDisplay(this).setCurrent(m_canvas);

                        (new Thread(m_canvas.m_app)).start();
                }
                else m_canvas.pause(false);
        }

        @Override
        public void pauseApp()
        {
                // Relies on startApp having created the canvas.
                m_canvas.pause(true);
        }

        @Override
        public void destroyApp(boolean unconditional)
        {
                X.xSoundOff = true;
                Xsound.dispose();

                m_canvas.m_app.m_stop = true;
                m_canvas.pause(false);
        }
}
