/*
 * Starts a run through the menus and the goal box, then holds arrow keys and checks that the
 * skier's height, heading, camera heading and speed respond. After the game stops, it calls the
 * skier's own methods directly to check braking and sliding.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.telbevex.bcski.HostRunner;
import x.X;

/** Job 7: Go shows the goal, then up pushes the skier downhill, left turns, down brakes. */
@RunWith(HostRunner.class)
public class SkiTest {
	/**
	 * The other tests also use this to reach skiing; pressUntil repeats fire because early presses
	 * on the goal box are passed over.
	 */
	static Skier go(Play p) {
		p.menu(78, 83, 72, 65, 69);
		p.press("fire");
		p.menu(71, 0x50, 84, 77, 66, 0x51);
		p.press("fire");
		p.await("Follow smoke / to camp", () -> p.box(80) != null);
		p.pressUntil("skiing", "fire", () -> p.box(80) == null);
		return p.app.m_player;
	}

	@Test
	public void skiDownhillTurnAndBrake() {
		Play p = Play.start();
		Skier s = go(p);
		float z0 = s.m_z;
		p.hold(KeyEvent.KEYCODE_DPAD_UP, 1500);
		p.await("moves downhill", () -> s.m_z < z0 && Math.hypot(s.m_x, s.m_y) > 2);
		assertTrue("health drains", s.m_health < 0x10000);
		float heading = s.m_heading, cam = X.m_camHeading;
		p.hold(KeyEvent.KEYCODE_DPAD_LEFT, 400);
		assertTrue("turns left", s.m_heading > heading && X.m_camHeading != cam);
		p.hold(KeyEvent.KEYCODE_DPAD_UP, 500);
		float speed = s.m_speed;
		p.hold(KeyEvent.KEYCODE_DPAD_DOWN, 500);
		assertTrue("brakes: " + speed + " to " + s.m_speed, s.m_speed < speed);
		p.game.stop();

		// With the game stopped, the loop no longer moves the skier, so each change from here on
		// comes only from these direct calls.
		s.m_z = s.m_elev;
		s.m_vel.set(0, .5f, 0);
		s.speedAdd(-4);
		assertEquals("a brake past standing still stops", 0, s.m_vel.magnitude(), 0);

		// skis at 0, sliding at 30: a long frame turns the sliding toward the skis, not away
		s.headingSet(0);
		s.m_z = -1000;
		s.m_speed = 10;
		s.m_vel.set(-5, 8.66f, -1);
		s.step(.5f);
		double slide = Math.toDegrees(Math.atan2(-s.m_vel.m_x, s.m_vel.m_y));
		assertTrue("sliding at " + slide, slide < 30);
	}
}
