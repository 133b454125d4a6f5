/*
 * Leaves skiing with back and checks that the menu lifts the camera. It holds right to turn the
 * camera heading by more than a degree, then fire returns to skiing with the camera back at
 * App.CAMDIST.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 9: back lifts the camera high, then the main menu with View turns the view. */
@RunWith(HostRunner.class)
public class ViewTest {
	@Test
	public void highViewTurnsAndReturns() {
		Play p = Play.start();
		SkiTest.go(p);
		p.press("back");
		p.menu(78, 67, 86, 83, 72, 65, 69);
		assertTrue("high", p.app.m_high && p.app.m_camdist > 125);
		float heading = X.m_camHeading;
		p.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 1000);
		assertTrue("view turns: " + heading + " to " + X.m_camHeading, Math.abs(X.m_camHeading - heading) > 1);
		p.press("fire");
		p.await("skiing again", () -> p.menu() == null && !p.app.m_high && p.app.m_camdist == App.CAMDIST);
		p.game.stop();
	}
}
